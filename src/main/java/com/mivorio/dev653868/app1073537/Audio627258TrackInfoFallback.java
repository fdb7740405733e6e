/*
 * Shows basic track info when a full lookup cannot run. Dialog 3 is removed and the owner's
 * track-info state is reset and refreshed. Title and URL come from the item and the other fields
 * are blanked. The dialog data is then updated, the info is marked available and dialog 2 opens.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627258TrackInfoFallback implements Runnable {
 	final Audio627258 owner; // bound to outer object
 	
 	final AudioItem item;
	
	Audio627258TrackInfoFallback(Audio627258 parent, AudioItem ai) {
		owner = parent;
		item = ai;
	}
	
	@Override
	public final void run() {
		// Opens dialog 2 with only the item's title and URL, after removing dialog 3.
		owner.removeDialog(3);
		owner.resetTrackInfoDialog();
		owner.update();
		owner.trackInfoTitle = item.title; 
		owner.trackInfoAlbum = "";
		owner.trackInfoArtist = "";
		owner.trackInfoYear = "";
		owner.trackInfoComment =  "";
		owner.trackInfoUrl =  item.uri;
		owner.updateTrackInfoDialog();
		owner.trackInfoAvailable = true;
		owner.showDialog(2);
	}
}
