/*
 * Metadata callback for a stream lookup. When a live stream gives no displayable result, the
 * item's URI is kept as the message. The item and the result, null included, always go on to the
 * activity's handleTrackInfoResult.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627253TrackInfoStreamListener implements MetadataTask.Callbacks {
	final Audio627253 audio;
	final AudioItem item;

	Audio627253TrackInfoStreamListener(Audio627253 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 info) {
		// A stream page that is not server information is reported as error -1.
		if (item.type.isLiveStream() && (info == null || !info.displayed)) {
			onMessage(item.uri, -1);
		}
		audio.handleTrackInfoResult(item, info);
	}

	public final void onMessage(String msg, int code) {
		// Only messages with codes -3 and -1 are stored for display; any other code is ignored.
		if (code == -3 || code == -1) {
			audio.trackInfoMessage = msg;
		}
	}
}
