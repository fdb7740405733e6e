/*
 * Fills an Audio627320's track-info fields from the item alone, blanking artist, album, year and
 * Shoutcast text. It then reformats titles, marks track info as showing and swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class NoTrackInfoRunnable implements Runnable {
	final Audio627320 audio;
	final AudioItem item;
	NoTrackInfoRunnable(Audio627320 _audio, AudioItem _item) {
		audio = _audio;
		item = _item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.cancelMonitorTrackInfoTimer();
		audio.showSleepTimerButton();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.reformatTitles();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
