package com.mivorio.dev653868.app1073537;

/**
 * Receives download results for one AudioItem and hands track info to the owner.
 */
final class Audio627248$16 implements Callbacks.DownloadListener2
{
    final Audio627248 owner;
    final AudioItem item;

    Audio627248$16(final Audio627248 audio627248, final AudioItem item) {
        this.owner = audio627248;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 outTrackInfo) {
        Audio627248.access$3300(this.owner, this.item, outTrackInfo);
    }

    @Override
    public final void onCallbackError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 record the returned HTML on the owner. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
