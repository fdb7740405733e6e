/*
 * Fills an Audio627320's track-info fields from a fetched TrackInfo, taking the title and
 * description from the item. It then reformats titles, shows the sleep timer button and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoResultCallback implements TrackInfoCallback {
	final Audio627320 audio;
	final AudioItem item;
	TrackInfoResultCallback(Audio627320 _audio, AudioItem _item) {
		audio = _audio;
		item = _item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.cancelMonitorTrackInfoTimer();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank, as
		// NoTrackInfoRunnable does.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.reformatTitles();
		audio.showingTrackInfo = true;
		audio.showSleepTimerButton();
		audio.showDialog(2);
	}
}
