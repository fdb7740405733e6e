/*
 * Receives the MetadataTask result for one Audio627263 item. For a live stream whose result is
 * null or not displayed, onTrackInfoReady first records the item URI in lastBadHtml by calling its
 * own onError with code -1. Either way, it then hands the item and the result to the activity's
 * showTrackInfo.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Receives the result of loading the track info of an item.
 */
final class Audio627263TrackInfoStreamListener implements MetadataTask.Callbacks {
    // fields
    final Audio627263 activity;
    final AudioItem item;

    // constructors
    Audio627263TrackInfoStreamListener(final Audio627263 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    // DownloadListener2 methods
    @Override
    public final void onTrackInfoReady(final TrackInfo2 trackInfo) {
        // A stream page that is not server information is reported as error -1.
        if (item.type.isLiveStream() && ((trackInfo == null) || !trackInfo.displayed)) {
            onError(item.uri, -1);
        }
        // This runs after onError, so for a failed stream lastBadHtml already holds the stream URI
        // when the activity handles the result. It runs for every result, including null.
        activity.showTrackInfo(item, trackInfo);
    }

    public final void onError(final String trackUrl, final int errorCode) {
        // Only these two error types record the URL; any other error type is ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            activity.lastBadHtml = trackUrl;
        }
    }
}
