package com.mivorio.dev653868.app1073537;

final class Audio627253$16 implements Callbacks.Callback {
	final Audio627253 audio;
	final AudioItem item;

	Audio627253$16(Audio627253 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		audio.handleTrackInfoResult(item, info);
	}

	@Override
	public final void onMessage(String msg, int i) {
		// Only messages with codes -3 and -1 are stored for display; any other code is ignored.
		if (i == -3 || i == -1) {
			audio.trackInfoMessage = msg;
		}
	}
}
