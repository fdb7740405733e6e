/*
 * Callback that receives the TrackInfo read for one file-backed AudioItem and shows it in dialog 2
 * of the Audio627317 activity. The item is fixed at construction, so one listener serves exactly
 * one request. Title and description always come from the item. Artist, album and year come from
 * the result and are blanked when it is null. The activity's access$ helpers run around these
 * writes, and showDialog(2) comes last.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627317TrackInfoFileListener implements TrackInfoCallback {
	final Audio627317 outer;
	final AudioItem item;

	Audio627317TrackInfoFileListener(Audio627317 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dismisses dialog 3 before showing dialog 2, the track info dialog.
		this.outer.removeDialog(3);
		Audio627317.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Always cleared here, so a previous track's value never shows in this dialog.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio627317.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		// On this path access$5500 runs after the fields are filled and showingTrackInfo is set,
		// whereas the fallback runnable calls it before the fields are written.
		Audio627317.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
