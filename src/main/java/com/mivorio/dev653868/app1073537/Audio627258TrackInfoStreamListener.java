/*
 * Metadata callback for stream items of Audio627258. A live stream whose result is missing or not
 * marked displayed is first recorded through onError with code -1. The result, null included, is
 * then always passed to showInfo with the item, so the error path and the info display both run.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627258TrackInfoStreamListener implements MetadataTask.Callbacks {
 	final Audio627258 owner; // bound to outer object
 	
 	final AudioItem item;
	
	Audio627258TrackInfoStreamListener(Audio627258 parent, AudioItem ai) {
		owner = parent;
		item = ai;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo2 metadata) {
		// A stream page that is not server information is reported as error -1.
		if (item.type.isLiveStream() && (metadata == null || !metadata.displayed)) {
			onError(item.uri, -1);
		}
		owner.showInfo(item, metadata);
	}

	public final void onError(String url, int error) {
		// Only error codes -3 and -1 record the URL as failed; any other code is ignored.
		if (error == -3 || error == -1) {
			owner.failedUrl = url;
		}
	}
}
