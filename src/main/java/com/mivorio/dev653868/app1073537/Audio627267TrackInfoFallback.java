/*
 * Runnable that opens dialog 2 for one item without any lookup result. Title and description come
 * from the item and every other track info field is blanked.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627267TrackInfoFallback implements Runnable {
	final Audio627267 owner;
	final AudioItem item;	
	Audio627267TrackInfoFallback(Audio627267 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;	
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;			
		// The flag is set before showDialog(2), so it is already true when the dialog is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}	
}
