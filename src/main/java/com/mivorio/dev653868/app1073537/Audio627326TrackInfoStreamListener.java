/*
 * InfoLoadedCallback for a stream lookup. Loaded info goes to displayStreamDetails on Audio627326
 * together with the item, and selected download errors leave their HTML in lastBadHtml.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627326TrackInfoStreamListener implements Callbacks.InfoLoadedCallback {
	final Audio627326 owner;
	final AudioItem item;

	Audio627326TrackInfoStreamListener(Audio627326 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	@Override
	public final void onInfoLoaded(TrackInfo2 trackInfo) {
		owner.displayStreamDetails(item, trackInfo);
	}
	@Override
	public final void onDownloadError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
		if ((errorCode == -3) || (errorCode == -1)) owner.lastBadHtml = html;

	}
}
