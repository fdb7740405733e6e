/*
 * Callbacks.Callback bound to one AudioItem. A resolved result goes straight to showTrackInfo with
 * the item captured at construction. On error, other codes leave any earlier lastBadHtml text in
 * place.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Routes resolved track info to the activity and keeps the text of some failed results.
 */
final class AudioItemCallback627225 implements Callbacks.Callback {
    final AudioItem item;
    final Audio627225 audio;

    AudioItemCallback627225(Audio627225 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void onItemResolved(TrackInfo2 trackInfo2) {
        audio.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onResultError(String resultText, int errorCode) {
        // Only error codes -3 and -1 keep the result text; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = resultText;
        }
    }
}
