/*
 * Callback that receives a finished metadata lookup for one AudioItem and shows it in
 * Audio627324's dialog 2. The constructor pairs the owning screen with the item. onTrackInfoReady
 * takes the title and description from the item, and the artist, album and genre from the result.
 * It then records the request and opens the dialog.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627324TrackInfoFileListener
    implements MetadataTask.Callbacks
{

    /**
     * Closes dialog 3, fills the info fields and shows dialog 2. A null result leaves artist,
     * album and genre empty instead of null.
     */
    @Override
    public final void onTrackInfoReady(TrackInfo2 trackinfo)
    {
        outer.removeDialog(3);
        outer.removeIcecastDialog();
        outer.infoTitle = item.title;
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment field is blanked whatever the result, since nothing from TrackInfo2 is
        // copied into it here.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.removeSavedDialogData();
        // Set before fillInTrackInfoDialog and showDialog so the request is already recorded when they run.
        outer.infoDialogRequested = true;
        outer.fillInTrackInfoDialog();
        outer.showDialog(2);
    }

    Audio627324TrackInfoFileListener(Audio627324 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio627324 outer;
    final AudioItem item;
}
