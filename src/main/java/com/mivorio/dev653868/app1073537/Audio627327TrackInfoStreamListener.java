/*
 * Callback for a stream info lookup on Audio627327. Results go to the static showTrackInfo
 * together with the item, and an error may leave its HTML in lastBadHtml.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627327TrackInfoStreamListener implements Callbacks.Callback {
	final Audio627327 owner;

    Audio627327TrackInfoStreamListener(Audio627327 owner, final AudioItem mAudioForLoading) {
		this.owner = owner;
		this.item = mAudioForLoading;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		Audio627327.showTrackInfo(owner, item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the owner; other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
	final AudioItem item;
}
