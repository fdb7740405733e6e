package com.mivorio.dev653868.app1073537;

/**
 * Receives the result of loading the track info of an item.
 */
final class ShowTrackInfoCallback implements TrackInfoLoader.DownloadListener2 {
    // fields
    final Audio627263 activity;
    final AudioItem item;

    // constructors
    ShowTrackInfoCallback(final Audio627263 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    // DownloadListener2 methods
    @Override
    public final void onTrackInfoLoaded(final TrackInfo2 trackInfo) {
        Audio627263.showTrackInfo(activity, item, trackInfo);
    }

    @Override
    public final void onError(final String trackUrl, final int callbackType) {
        // Only these two error types record the URL; any other error type is ignored.
        if ((callbackType == -3) || (callbackType == -1)) {
            activity.lastBadHtml = trackUrl;
        }
    }
}
