/*
 * Fills the track-info fields of an Audio627225 from a TrackInfo result and the item's title and
 * description, then updates the text, marks the info as showing, cancels the request and shows
 * dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class AudioInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio627225 audio;

	AudioInfoCallback(Audio627225 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.dismissLoadingDialog();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// With no result, artist, album and year are blanked so values from an earlier track
			// do not remain.
			audio.trackInfoYear = audio.trackInfoAlbum = audio.trackInfoArtist = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoText();
		audio.showingTrackInfo = true;
		audio.cancelTrackInfoRequest();
		audio.showDialog(2);
	}
}
