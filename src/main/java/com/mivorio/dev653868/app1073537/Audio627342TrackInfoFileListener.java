package com.mivorio.dev653868.app1073537;

final class Audio627342TrackInfoFileListener
    implements TrackInfoCallback
{
    final Audio627342 this$0;
    final AudioItem item;

    Audio627342TrackInfoFileListener(Audio627342 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dismisses dialog 3 before dialog 2 shows the results.
        this$0.removeDialog(3);
        Audio627342.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        // A null info still opens the dialog, with empty artist, album and year.
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio627342.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio627342.access$5500(this$0);
        this$0.showDialog(2);
    }
}
