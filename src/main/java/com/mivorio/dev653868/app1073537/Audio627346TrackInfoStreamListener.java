/*
 * Handles MetadataTask results for a streaming item. A live stream whose result is null or not
 * marked displayed first passes through onError with code -1. The result, even a null one, is then
 * always passed to updateAudioServiceTrackInfo.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Callback for a track-info lookup on a single item. Results are forwarded to the owner, and only
 * some error codes are recorded.
 */
final class Audio627346TrackInfoStreamListener implements MetadataTask.Callbacks {
	final Audio627346 owner;
	final AudioItem item;
	
	Audio627346TrackInfoStreamListener(Audio627346 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo2 result) {
		// A stream page that is not server information is reported as error -1.
		if (item.type.isLiveStream() && (result == null || !result.displayed)) {
			// The item's URI, not page text, is what ends up in lastBadHtml here.
			onError(item.uri, -1);
		}
		owner.updateAudioServiceTrackInfo(item,
				result);
	}

	public final void onError(String error, int errorCode) {
		// Only codes -3 and -1 store the error text as the last bad HTML; other errors are
		// ignored.
		if (errorCode == -3 ||
			errorCode == -1) {
			owner.lastBadHtml = error;
		}
	}
}
