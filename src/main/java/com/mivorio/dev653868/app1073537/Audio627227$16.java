package com.mivorio.dev653868.app1073537;

final class Audio627227$16 implements TrackInfoFetcher.Callback {
    final Audio627227 this$0;
    final AudioItem val$item;

    Audio627227$16(Audio627227 audio, AudioItem audioItem) {
        this$0 = audio;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Audio627227.access$3300(this$0, val$item, trackInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep a message; other failures leave trackInfoError as it
        // was.
        if (errorCode == -3 || errorCode == -1) {
            this$0.trackInfoError = message;
        }
    }
}
