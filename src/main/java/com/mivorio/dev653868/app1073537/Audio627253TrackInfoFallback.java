/*
 * Fills the audio screen's track info from the item alone, setting title and location and emptying
 * the other fields, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627253TrackInfoFallback implements Runnable {
	final Audio627253 audio;
	final AudioItem item;

	Audio627253TrackInfoFallback(Audio627253 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Removing dialog 3 rather than dismissing it means a later showDialog(3) builds it again
		// instead of reusing it.
		audio.removeDialog(3);
		Audio627253.onTrackInfoRequestFinished(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoGenre = "";
		audio.trackInfoDescription = "";
		audio.trackInfoLocation = item.uri;
		Audio627253.onTrackInfoChanged(audio);
		audio.trackInfoReady = true;
		Audio627253.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
