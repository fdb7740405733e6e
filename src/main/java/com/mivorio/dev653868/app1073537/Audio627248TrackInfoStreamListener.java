/*
 * For live streams, a missing or undisplayed result first goes to onCallbackError with code -1.
 * The result, null included, is then always passed to the owner's getTrackInfoFromHtml2 with the
 * stored item. Non-stream items skip the check and are forwarded directly.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Receives download results for one AudioItem and hands track info to the owner.
 */
final class Audio627248TrackInfoStreamListener implements MetadataTask.Callbacks
{
    final Audio627248 owner;
    final AudioItem item;

    Audio627248TrackInfoStreamListener(final Audio627248 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(final TrackInfo2 trackInfo) {
        // A stream page that is not server information is reported as error -1.
        if (this.item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed)) {
            // The item's URI is passed as the html argument, so with code -1 the owner's
            // lastBadHtml ends up holding the stream address.
            onCallbackError(this.item.uri, -1);
        }
        this.owner.getTrackInfoFromHtml2(this.item, trackInfo);
    }

    public final void onCallbackError(final String html, final int code) {
        // Only codes -3 and -1 record the returned HTML on the owner. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
