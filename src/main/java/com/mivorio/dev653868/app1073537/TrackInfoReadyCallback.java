/*
 * Handles the metadata task's result for one item on the owner activity. It clears the old track
 * info and fills the shared fields from the item and the result. It then prepares the dialog, sets
 * the flag, resets state and shows dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoReadyCallback implements MetadataTask.Callbacks {

	final Audio627321 outer;
	final AudioItem item;

	TrackInfoReadyCallback(Audio627321 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo) {

		// Dialog 3 is closed before dialog 2 opens.
		outer.removeDialog(3);
		outer.clearTrackInfo();

		// Set the track info data
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping values from an earlier
		// track.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Create and show the track info dialog
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;
		// Here the state is reset after the dialog is prepared, whereas the fallback resets it
		// before filling the fields.
		outer.resetTrackInfoState();
		outer.showDialog(2);
	}
}
