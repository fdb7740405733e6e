/*
 * OnTrackInfoAvailable listener for a stream lookup on Audio627330. Whatever result arrives goes
 * to Audio627330.access$3300 with the item, and errors -3 and -1 keep their HTML on the owner.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627330TrackInfoStreamListener
        implements StreamInfoFetcher.OnTrackInfoAvailable {
    final Audio627330 outer;
    final AudioItem item;

    Audio627330TrackInfoStreamListener(Audio627330 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo trackinfo) {
        Audio627330.access$3300(outer, item, trackinfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other errors are dropped.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = html;
        }
    }
}
