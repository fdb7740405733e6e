package com.mivorio.dev653868.app1073537;

final class Audio627317TrackInfoStreamListener implements Callbacks.Callback {
	final Audio627317 outer;
	final AudioItem item;

	Audio627317TrackInfoStreamListener(Audio627317 this$0, AudioItem paramAudioItem) {
		this.outer = this$0;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Audio627317.access$3300(this.outer, this.item, trackInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only error codes -3 and -1 record the message as lastBadHtml. Other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			this.outer.lastBadHtml = paramString;
	}
}
