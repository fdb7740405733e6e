package com.mivorio.dev653868.app1073537;

final class Audio627340TrackInfoStreamListener
implements Callbacks.Callback
{
    Audio627340TrackInfoStreamListener(com.mivorio.dev653868.app1073537.Audio627340 audio, com.mivorio.dev653868.app1073537.AudioItem item) {
        this.audio = audio; this.item = item;
    }

    final com.mivorio.dev653868.app1073537.Audio627340 audio;
    final com.mivorio.dev653868.app1073537.AudioItem item;

    @Override
    public final void onItemInfo(ItemInfo info) {
        com.mivorio.dev653868.app1073537.Audio627340.access$3300(this.audio, this.item, info);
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
