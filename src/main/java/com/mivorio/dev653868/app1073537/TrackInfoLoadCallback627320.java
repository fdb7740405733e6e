/*
 * Bridges a TrackInfoFetcher result to the owner activity. A loaded result, possibly null, goes
 * straight to showTrackInfo; a failure only records its HTML for two codes.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoLoadCallback627320 implements TrackInfoFetcher.Callback {
	final Audio627320 audio;
	final AudioItem item;
	TrackInfoLoadCallback627320(Audio627320 _audio, AudioItem _item) {
		audio = _audio;
		item = _item;
	}
	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	@Override
	public final void onFailed(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML. Other failures are ignored here.
		if (code == -3 || code == -1) {
			audio.lastBadHtml = html;
		}
	}
}
