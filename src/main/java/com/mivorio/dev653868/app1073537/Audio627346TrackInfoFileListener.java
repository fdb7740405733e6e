/*
 * Receives a MetadataTask result for an item and turns it into the track-info dialog. Dialog 3 is
 * removed and the timer cancelled first. The timer is restarted only after the fields and history
 * are updated, just before dialog 2 opens.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Fills the owner's track-info fields and swaps dialog 3 for dialog 2, the same as Audio627346TrackInfoFallback
 * but using the fetched data.
 */
final class Audio627346TrackInfoFileListener implements MetadataTask.Callbacks {
	final Audio627346 owner;
	final AudioItem item;
	
	Audio627346TrackInfoFileListener(Audio627346 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo) {
		owner.removeDialog(3);
		owner.cancelTrackInfoTimer();
		owner.trackInfoTitle = item.title;
		// A null result counts as no metadata, not as failure, so the dialog still opens with the
		// item's own title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.addTrackInfoToHistory();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoTimer();
		owner.showDialog(2);
	}
}
