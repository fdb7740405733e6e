package com.mivorio.dev653868.app1073537;

final class Audio627260$16 implements TrackInfoDownloader.DownloadListener2 {
    final Audio627260 this$0;
    final AudioItem val$a;

    Audio627260$16(Audio627260 audio627260, AudioItem audioItem)
    {
        this$0 = audio627260;
        val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        Audio627260.access$3300(this$0, val$a, trackinfo2);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 mark the URL as bad; other codes are ignored.
        if (code == -3 || code == -1)
            this$0.lastBadUrl = url;
    }
}
