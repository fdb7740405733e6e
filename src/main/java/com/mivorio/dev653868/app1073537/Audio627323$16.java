package com.mivorio.dev653868.app1073537;

/**
 * Callback for a track-info request about one item, forwarding results to the activity.
 */
final class Audio627323$16 implements Callbacks.Callback {
	final Audio627323 activity;

	final AudioItem item;

	Audio627323$16(final Audio627323 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		Audio627323.onTrackInfoLoaded(this.activity, this.item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int error) {
		// The HTML is kept only for error codes -3 and -1. Other errors leave lastBadHtml
		// unchanged.
		if (error == -3 || error == -1) {
			activity.lastBadHtml = html;
		}
	}
}
