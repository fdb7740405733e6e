package com.mivorio.dev653868.app1073537;

final class Audio627242TrackInfoFallback
    implements Runnable
{
    final Audio627242 this$0;
    final AudioItem item;

    Audio627242TrackInfoFallback(Audio627242 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio627242.clearTrackInfoState(this$0);
        Audio627242.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio627242.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
