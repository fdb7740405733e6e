package com.mivorio.dev653868.app1073537;

/**
 * Receives track details for one audio item and reports them to the activity.
 */
final class Audio627266$16 implements Callbacks.Callback {

	final Audio627266 activity;
	final AudioItem audioItem;
	
	Audio627266$16(Audio627266 activity, AudioItem item) {
		this.activity = activity;
		audioItem = item;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails trackInfo) {
		Audio627266.onTrackInfo(activity, audioItem, trackInfo);
	}

	@Override
	public final void onError(String error, int errorType) {
		// Only error types -3 and -1 store the message; other types are ignored.
		if (errorType == -3 || errorType == -1) {
			activity.trackInfoError = error;
		}
	}

}
