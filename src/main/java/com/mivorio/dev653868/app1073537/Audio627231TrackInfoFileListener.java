/*
 * Metadata task callback that opens the activity's editor for an item once track info arrives.
 * Artist, album and genre come from the result, while title and file always come from the item and
 * the comment is always blank. The editing flag and the cleared pending state are both in place
 * before dialog 2 is shown.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627231TrackInfoFileListener implements MetadataTask.Callbacks
{

    final Audio627231 activity;
    final AudioItem item;

    Audio627231TrackInfoFileListener(Audio627231 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackinfo)
    {
        // Dialog 3 is cleared first so the edit dialog 2 opens without it; pending state is
        // cleared before the dialog shows.
        activity.removeDialog(3);
        activity.hideProgress();
        activity.editTitle = item.title;
        // A null result still opens the editor, prefilled with the item's title and file and empty
        // tag fields.
        if (trackinfo != null)
        {
            // A non-null result is copied as given, so a null artist, album or genre inside it
            // stays null and is not turned into an empty string.
            activity.editArtist = trackinfo.artist;
            activity.editAlbum = trackinfo.album;
            activity.editGenre = trackinfo.genre;
        } else
        {
            activity.editArtist = "";
            activity.editAlbum = "";
            activity.editGenre = "";
        }
        activity.editComment = "";
    	activity.editFile = item.uri;
        activity.updateFields();
        activity.editingTrackInfo = true;
        activity.clearPending();
        activity.showDialog(2);
    }
}
