/*
 * Callback for a stream-status lookup on one AudioItem. For a live stream, a null result or one
 * not marked displayed counts as a failure, and the item's URI is recorded through onError with
 * code -1. The result, null included, is then always passed on to onTrackInfoLoaded.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Callback for a track-info request about one item, forwarding results to the activity.
 */
final class Audio627323TrackInfoStreamListener implements MetadataTask.Callbacks {
	final Audio627323 activity;

	final AudioItem item;

	Audio627323TrackInfoStreamListener(final Audio627323 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo2 trackInfo) {
		// A stream page that is not server information is reported as error -1.
		if (this.item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed)) {
			onError(this.item.uri, -1);
		}
		this.activity.onTrackInfoLoaded(this.item, trackInfo);
	}

	public final void onError(final String html, final int error) {
		// The HTML is kept only for error codes -3 and -1. Other errors leave lastBadHtml
		// unchanged.
		if (error == -3 || error == -1) {
			activity.lastBadHtml = html;
		}
	}
}
