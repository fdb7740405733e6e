/*
 * Receives a file item's metadata result and turns it into the owner's track-info dialog. Both
 * dialogs are cleared first. Artist, album and year come from the result or are blanked, title and
 * description come from the item, and dialog 2 is shown last.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627252TrackInfoFileListener implements TrackInfoCallback {
	final Audio627252 owner;
	final AudioItem item;
	
	Audio627252TrackInfoFileListener(final Audio627252 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(final TrackInfo trackInfo) {
		// Dialog 3 is closed and any open track-info dialog dismissed before the fields are filled
		// and dialog 2 is shown.
		owner.removeDialog(3);
		owner.dismissTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Blank on both branches, whatever the result holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoTimes();
		owner.showingTrackInfo = true;
		owner.generateNewTimes();
		owner.showDialog(2);
	}
}
