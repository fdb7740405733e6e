package com.mivorio.dev653868.app1073537;

final class Audio627264TrackInfoFileListener implements TrackInfoCallback
{
    final Audio627264 this$0;
    final AudioItem item;

    Audio627264TrackInfoFileListener(final Audio627264 activity, final AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed before dialog 2 is shown with the collected fields.
        this$0.removeDialog(3);
        Audio627264.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year, and the item's
        // title and description.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio627264.access$5100(this$0);
        // Set before showDialog so the dialog is built as the track-info view.
        this$0.showingTrackInfo = true;
        Audio627264.access$5500(this$0);
        this$0.showDialog(2);
    }
}
