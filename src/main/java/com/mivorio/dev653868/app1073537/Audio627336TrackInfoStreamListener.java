/*
 * Metadata callback for one stream item of an Audio627336 activity. It records failing stream URLs
 * in outer.failedDownload and passes every result, empty or not, to handleTrackInfo.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627336TrackInfoStreamListener implements MetadataTask.Callbacks {
	final Audio627336 outer;

	final AudioItem item;

	Audio627336TrackInfoStreamListener(final Audio627336 outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	public final void onError(String url, int code) {
		// Only these two error codes record the URL as a failed download; any other code is
		// ignored here.
		if (code == -3 ||
				code == -1) {
			// The field is overwritten each time, so it holds only the latest URL reported with
			// one of these codes.
			outer.failedDownload = url;
		}
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo) {
		// A stream page that is not server information is reported as error -1.
		if (item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed)) {
			onError(item.uri, -1);
		}
		// Track info is handed to the activity together with the item it was requested for.
		outer.handleTrackInfo(item, trackInfo);
	}
};
