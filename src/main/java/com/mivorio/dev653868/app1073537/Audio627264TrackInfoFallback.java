package com.mivorio.dev653868.app1073537;

final class Audio627264TrackInfoFallback
    implements Runnable
{
    final Audio627264 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same display as the track-info callback but with all looked-up fields blank, using only
        // the item's own title and description.
        this$0.removeDialog(3);
        Audio627264.access$5300(this$0);
        Audio627264.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio627264.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio627264TrackInfoFallback(Audio627264 tmpthis, AudioItem item)
    {
        this$0 = tmpthis;
        this.item = item;
    }
}
