/*
 * Runnable that opens track info dialog 2 on the Audio627317 activity using only the held
 * AudioItem's own title and description. It closes dialog 3 and calls the activity's access$
 * helpers, then fills the trackInfo fields and sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev653868.app1073537;

final class Audio627317TrackInfoFallback implements Runnable {
	final Audio627317 outer;
	final AudioItem item;

	Audio627317TrackInfoFallback(Audio627317 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the fallback path. It shows the item's own title and description and leaves the
		// other fields blank.
		this.outer.removeDialog(3);
		Audio627317.access$5300(this.outer);
		Audio627317.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio627317.access$5100(this.outer);
		// The flag is set only after every field is filled and just before the dialog is
		// requested.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
