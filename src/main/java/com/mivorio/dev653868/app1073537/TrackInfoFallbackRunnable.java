/*
 * Replaces the track info on outer with only the item's title and description, blanks the artist,
 * album, year and shoutcast fields, and then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audio627321 outer;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio627321 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.resetTrackInfoState();

		// Set the track info data
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Create and show the track info dialog
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
