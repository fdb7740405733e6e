/*
 * DownloadListener2 bound to one item. Each completed result, null or not, goes straight to
 * Audio627249.access$3300 together with the stored item, and onError can only update the owner's
 * trackInfoError field.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627249TrackInfoStreamListener implements Callbacks.DownloadListener2 {
	final Audio627249 owner;
	final AudioItem item;

	Audio627249TrackInfoStreamListener(Audio627249 context, AudioItem ai) {
		owner = context;
		item = ai;
	}

	@Override
	public final void onComplete(TrackInfo2 trackInfo) {
		Audio627249.access$3300(owner, item, trackInfo);
	}

	@Override
	public final void onError(String msg, int errorCode) {
		// Only error codes -3 and -1 store the message; any other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.trackInfoError = msg;
		}
	}
}
