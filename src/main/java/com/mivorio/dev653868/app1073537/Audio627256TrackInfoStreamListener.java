/*
 * Receives stream metadata for one AudioItem of Audio627256. Any loaded result, null included,
 * goes with the item to access$3300, and some failures store their message in trackInfoError.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627256TrackInfoStreamListener implements TrackInfo2Fetcher.Receiver
{
    final Audio627256 audio;
    final AudioItem item;

    Audio627256TrackInfoStreamListener(Audio627256 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo2 info)
    {
        Audio627256.access$3300(this.audio, this.item, info);
    }

    @Override
    public final void onFailed(String message, int code)
    {
        // Only codes -3 and -1 keep the message; any other failure code is ignored.
        if ((code == -3) || (code == -1))
            this.audio.trackInfoError = message;
    }
}
