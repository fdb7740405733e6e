/*
 * Runnable that ends a track-info lookup that has no result. It closes the owner's progress and
 * info dialogs, fills the track-info fields from the item alone, and shows dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627252TrackInfoFallback implements Runnable {
	final Audio627252 owner;
	final AudioItem item;
	
	Audio627252TrackInfoFallback(final Audio627252 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void run() {
		// Same as the info-received path, but with no lookup result, so only the item's own title
		// and description are shown.
		owner.removeDialog(3);
		owner.dismissTrackInfoDialog();
		owner.generateNewTimes();
		owner.trackInfoTitle = item.title;
			// Blank strings rather than null, so the dialog shows empty fields instead of stale
			// values.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoTimes();
		// Set before showDialog(2), so the flag is already true when the dialog opens.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
