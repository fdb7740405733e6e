/*
 * Metadata callback for non-stream items of Audio627258. When a lookup ends it replaces dialog 3
 * with dialog 2. Title and URL always come from the item. Album, artist and year come from the
 * result when there is one. The comment field is always cleared. The owner's dialog data is
 * updated before the available flag is set and the owner is refreshed just before the dialog
 * opens.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627258TrackInfoFileListener implements MetadataTask.Callbacks {
 	final Audio627258 owner; // bound to outer object
 	
 	final AudioItem item;
	
	Audio627258TrackInfoFileListener(Audio627258 parent, AudioItem ai) {
		owner = parent;
		item = ai;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fetched details.
		owner.removeDialog(3);
		owner.resetTrackInfoDialog();
		owner.trackInfoTitle = item.title; 
		// A null result still opens the dialog, with the title and URL taken from the item and the
		// other fields left blank.
		if (trackInfo != null) {
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoAlbum = "";
			owner.trackInfoArtist = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoComment =  "";
		owner.trackInfoUrl =  item.uri;
		owner.updateTrackInfoDialog();
		owner.trackInfoAvailable = true;
		owner.update();
		owner.showDialog(2);
	}
}
