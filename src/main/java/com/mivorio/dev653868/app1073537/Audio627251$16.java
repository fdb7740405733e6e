package com.mivorio.dev653868.app1073537;

final class Audio627251$16 implements TrackInfo2Fetcher.Callback {

    final Audio627251 owner;
    final AudioItem item;

    Audio627251$16(final Audio627251 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        Audio627251.access$3300(this.owner, this.item, trackInfo2);
    }

    @Override
    public final void onError(String body, int status) {
        // For status -3 or -1, the response body is kept in lastBadHtml; other error statuses are
        // ignored.
        if (status == -3 || status == -1) {
            this.owner.lastBadHtml = body;
        }
    }
}
