/*
 * Runnable that closes dialog 3 and opens track info dialog 2 for an item, taking only its title
 * and description. It clears the view first and marks the info as showing.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627326TrackInfoFallback implements Runnable {
	final Audio627326 owner;
	final AudioItem item;

	Audio627326TrackInfoFallback(Audio627326 audio,
			AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoView();
		owner.trackInfoTitle = item.title;
		// This path has no track info, so the details are left empty.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoState();
		owner.showingTrackInfo = true;
		owner.setTrackInfoFields();
		owner.showDialog(2);
	}
}
