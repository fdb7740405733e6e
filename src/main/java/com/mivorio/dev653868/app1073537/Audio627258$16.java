package com.mivorio.dev653868.app1073537;

final class Audio627258$16 implements Callbacks.Callback {
 	final Audio627258 owner; // bound to outer object
 	
 	final AudioItem item;
	
	Audio627258$16(Audio627258 parent, AudioItem ai) {
		owner = parent;
		item = ai;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		owner.showInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		// Only error codes -3 and -1 record the URL as failed; any other code is ignored.
		if (error == -3 || error == -1) {
			owner.failedUrl = url;
		}
	}
}
