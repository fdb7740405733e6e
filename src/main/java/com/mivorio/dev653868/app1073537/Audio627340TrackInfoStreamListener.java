/*
 * Callback for one AudioItem's stream lookup: item info is passed with the item to access$3300,
 * and a path result with code -3 or -1 overwrites the activity's lastBadHtml with the returned
 * html.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627340TrackInfoStreamListener
implements Callbacks.Callback
{
    Audio627340TrackInfoStreamListener(Audio627340 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }

    final Audio627340 audio;
    final AudioItem item;

    @Override
    public final void onItemInfo(ItemInfo info) {
        Audio627340.access$3300(this.audio, this.item, info);
    }

    @Override
    public final void onPathResult(String html, int code) {
        // Only codes -3 and -1 keep the HTML, as lastBadHtml. Every other code leaves the earlier
        // value in place.
        if ((code == -3) || (code == -1)) {
            this.audio.lastBadHtml = html;
        }
    }
}
