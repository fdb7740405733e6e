/*
 * Receives a stream lookup result for one item and always passes it, null included, to the owner's
 * getTrackInfoFromHtml2. For a live stream with no usable result, onError runs first with the item
 * URI and status -1, which stores that URI in the owner's lastBadHtml.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627251TrackInfoStreamListener implements MetadataTask.Callbacks {

    final Audio627251 owner;
    final AudioItem item;

    Audio627251TrackInfoStreamListener(final Audio627251 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo2) {
        // A stream page that is not server information is reported as error -1.
        if (this.item.type.isLiveStream() && (trackInfo2 == null || !trackInfo2.displayed)) {
            onError(this.item.uri, -1);
        }
        // This also runs after the error path, so the owner sees every result, including a null
        // one.
        this.owner.getTrackInfoFromHtml2(this.item, trackInfo2);
    }

    public final void onError(String body, int status) {
        // For status -3 or -1, the response body is kept in lastBadHtml; other error statuses are
        // ignored.
        if (status == -3 || status == -1) {
            this.owner.lastBadHtml = body;
        }
    }
}
