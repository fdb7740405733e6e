/*
 * Metadata callback for a file or asset track. It copies artist, album and genre from the lookup
 * result into the Audio627253 activity's track info fields, keeps the item's own title and URI,
 * and opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627253TrackInfoFileListener implements MetadataTask.Callbacks {
	final Audio627253 audio;
	final AudioItem item;

	Audio627253TrackInfoFileListener(Audio627253 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 info) {
		// Dialog 3 is dismissed first, then dialog 2 is shown once every track info field has been
		// filled in.
		audio.removeDialog(3);
		Audio627253.onTrackInfoRequestFinished(audio);
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and genre and the item's
		// own title and location.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoGenre = info.genre;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
		}
		// The description is blanked on both branches, so text from an earlier track never remains
		// in it.
		audio.trackInfoDescription = "";
		audio.trackInfoLocation = item.uri;
		Audio627253.onTrackInfoChanged(audio);
		// The ready flag is set only after every field is filled, so the prepared dialog never
		// shows values left over from an earlier track.
		audio.trackInfoReady = true;
		Audio627253.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
