package com.mivorio.dev653868.app1073537;

final class Audio627254$16
    implements Callbacks.Callback
{
    final Audio627254 this$0;
    final AudioItem val$item;

    Audio627254$16(Audio627254 audio627254, AudioItem audioitem)
    {
        this$0 = audio627254;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        Audio627254.access$3300(this$0, val$item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the message; other codes are ignored.
        if(i == -3 || i == -1)
            this$0.trackInfoError = s;
    }
}
