/*
 * Lookup callback for one audio item that always forwards the result, null included, to the
 * activity. For a live stream whose result is missing or not displayed, it first records the
 * item's uri as trackInfoError through onError.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Receives track details for one audio item and reports them to the activity.
 */
final class Audio627266TrackInfoStreamListener implements MetadataTask.Callbacks {

	final Audio627266 activity;
	final AudioItem audioItem;
	
	Audio627266TrackInfoStreamListener(Audio627266 activity, AudioItem item) {
		this.activity = activity;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo) {
		// A stream page that is not server information is reported as error -1.
		if (audioItem.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed)) {
			// onError runs before onTrackInfo, so trackInfoError already holds the item's uri when
			// the activity handles the result.
			onError(audioItem.uri, -1);
		}
		// Reached for every result, including null and failed stream lookups, so the activity
		// always gets an answer.
		activity.onTrackInfo(audioItem, trackInfo);
	}

	public final void onError(String error, int errorType) {
		// Only error types -3 and -1 store the message; other types are ignored.
		if (errorType == -3 || errorType == -1) {
			activity.trackInfoError = error;
		}
	}

}
