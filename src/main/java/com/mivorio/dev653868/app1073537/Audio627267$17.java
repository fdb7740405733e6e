package com.mivorio.dev653868.app1073537;

final class Audio627267$17 implements TrackInfoListener {
	final com.mivorio.dev653868.app1073537.Audio627267 owner;
	final AudioItem item;
	Audio627267$17(com.mivorio.dev653868.app1073537.Audio627267 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}	
	
	/**
	 * Fills the track info fields from the downloaded info, using empty strings when no info came
	 * back, and then swaps dialog 3 for dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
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
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Any pending track info load is cancelled once a result has been shown, so a later
		// callback does not replace these fields.
		owner.cancelTrackInfoLoad();
		owner.showDialog(2);			
	}	
}
