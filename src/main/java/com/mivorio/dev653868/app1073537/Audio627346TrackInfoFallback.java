/*
 * Posted as a Runnable to show track info without fetched data: it restarts the timer through
 * cancelTrackInfoTimer then updateTrackInfoTimer before any field is set, unlike the file
 * listener, which restarts it after.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Fallback that shows dialog 2 with only the item's own title and description, leaving the fetched
 * fields blank.
 */
final class Audio627346TrackInfoFallback implements Runnable {
	final Audio627346 owner;
	final AudioItem item;
	
	Audio627346TrackInfoFallback(Audio627346 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoTimer();
		owner.updateTrackInfoTimer();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after all six fields are assigned, so anything it reads already holds this item's
		// values.
		owner.addTrackInfoToHistory();
		owner.showingTrackInfo = true;
		owner.showDialog(2);	
	}
}
