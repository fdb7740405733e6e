/*
 * Receives the outcome of a stream metadata request for one AudioItem. A result, even a null one,
 * goes to the Audio627317 activity through access$3300 together with the held item. An error only
 * updates the activity's lastBadHtml.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627317TrackInfoStreamListener implements Callbacks.Callback {
	final Audio627317 outer;
	final AudioItem item;

	Audio627317TrackInfoStreamListener(Audio627317 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Audio627317.access$3300(this.outer, this.item, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only error codes -3 and -1 record the message as lastBadHtml. Other codes are ignored.
		if ((code == -3) || (code == -1))
			this.outer.lastBadHtml = message;
	}
}
