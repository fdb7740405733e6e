/*
 * Lookup callback bound to one activity and one item. When the result arrives it fills the
 * activity's track info fields, clears the activity's record of the running lookup, and then
 * replaces dialog 3 with dialog 2. The order matters: the fields and the flags are all set before
 * showDialog(2) runs.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627267TrackInfoFileListener implements MetadataTask.Callbacks {
	final Audio627267 owner;
	final AudioItem item;
	Audio627267TrackInfoFileListener(Audio627267 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}	
	
	/**
	 * Fills the track info fields from the downloaded info, using empty strings when no info came
	 * back, and then swaps dialog 3 for dialog 2.
	 */
	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo) {
		owner.removeDialog(3);
		// The title always comes from the item, even when info was found; only artist, album and
		// year are taken from the result.
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.getArtist();
			owner.trackInfoAlbum = trackInfo.getAlbum();
			owner.trackInfoYear = trackInfo.getYear();
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always emptied by this listener, whatever the result holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		// The pending track info load is cleared once a result has been shown, so a restored
		// activity does not fetch it again.
		owner.currentTrackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.showDialog(2);			
	}	
}
