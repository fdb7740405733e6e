package com.mivorio.dev653868.app1073537;

final class Audio627238$16 implements Callbacks.Callback {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audio627238 this$0;

    Audio627238$16(Audio627238 audio627238, AudioItem audioItem) {
        this.this$0 = audio627238;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo) {
        final TrackInfo2 mi = trackinfo;
        Audio627238.access$3300(this$0, val$item, mi);
    }

    @Override
    public final void onError(String s, int i) {
        final String errorMessage = s;
        final int type = i;
        // Only error types -3 and -1 keep their message. Other errors are dropped.
        if (type == -3 || type == -1)
            this$0.trackInfoError = errorMessage;
    }

}
