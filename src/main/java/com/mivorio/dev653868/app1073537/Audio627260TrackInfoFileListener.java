/*
 * Metadata callback for a non-stream item that turns a finished lookup into the track info dialog
 * on the given Audio627260. The title and description always come from the item, while artist,
 * album and year come from the lookup result. Every track field is assigned, saved dialog data is
 * dropped and showingTrackInfo is set before fillInTrackInfoDialog and showDialog(2) run, so the
 * dialog is built from this result only.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627260TrackInfoFileListener implements MetadataTask.Callbacks {
    final Audio627260 activity;
    final AudioItem item;

    Audio627260TrackInfoFileListener(Audio627260 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackinfo)
    {
        // Dialog 3 is removed before dialog 2, the track info dialog, is shown.
        activity.removeDialog(3);
        activity.removeIcecastDialog();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year and only the
        // item's title and description.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast info is always cleared, because this path handles per-item track info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.removeSavedDialogData();
        activity.showingTrackInfo = true;
        activity.fillInTrackInfoDialog();
        activity.showDialog(2);
    }
}
