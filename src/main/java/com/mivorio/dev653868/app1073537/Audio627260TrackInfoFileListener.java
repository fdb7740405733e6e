package com.mivorio.dev653868.app1073537;

final class Audio627260TrackInfoFileListener implements MetadataTask.Callbacks {
    final Audio627260 this$0;
    final AudioItem item;

    Audio627260TrackInfoFileListener(Audio627260 activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackinfo)
    {
        // Dialog 3 is removed before dialog 2, the track info dialog, is shown.
        this$0.removeDialog(3);
        this$0.removeIcecastDialog();
        this$0.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year and only the
        // item's title and description.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast info is always cleared, because this path handles per-item track info.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.removeSavedDialogData();
        this$0.showingTrackInfo = true;
        this$0.fillInTrackInfoDialog();
        this$0.showDialog(2);
    }
}
