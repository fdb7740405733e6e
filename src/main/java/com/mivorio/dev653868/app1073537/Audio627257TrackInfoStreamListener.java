/*
 * Callback for a stream item's MetadataTask. It records an unusable info page under the activity's
 * lastBadHtml and passes every result, null or not, on to getTrackInfoFromHtml2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627257TrackInfoStreamListener implements MetadataTask.Callbacks {
	final Audio627257 activity;
	final AudioItem item;

	Audio627257TrackInfoStreamListener(Audio627257 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 metadata) {
		// A stream page that is not server information is reported as error -1.
		if (item.type.isLiveStream() && (metadata == null || !metadata.displayed)) {
			onDownloadError(item.uri, -1);
		}
		// This runs even after an error was recorded just above.
		activity.getTrackInfoFromHtml2(item, metadata);
	}

	public final void onDownloadError(String response, int code) {
		// Only error codes -3 and -1 keep the response text; other errors are dropped.
		if (code == -3 || code == -1) {
			activity.lastBadHtml = response;
		}
	}
}
