package com.mivorio.dev653868.app1073537;

final class Audio627229$16 implements TrackInfoRequest.Callback
{
    final Audio627229 outer;
    final AudioItem item;

    Audio627229$16(Audio627229 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        outer.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 are recorded; any other code is ignored.
        if (i == -3 || i == -1)
        {
            outer.lastError = s;
        }
    }
}
