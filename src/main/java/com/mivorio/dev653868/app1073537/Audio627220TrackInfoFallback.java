/*
 * Removes dialog 3, then fills the owner's track-info fields from the item's title and description
 * alone, with the other four set blank. Finally it opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627220TrackInfoFallback implements Runnable {
    final Audio627220 owner;
    final AudioItem item;
    Audio627220TrackInfoFallback(final Audio627220 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
	@Override
	public void run() {
		owner.removeDialog(3);
        owner.clearLoadingState();
		owner.trackInfoTitle = item.title;
		// These fields are overwritten with empty strings, so values from a previous track never
		// carry over.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
 
		owner.applyTrackInfoFields();

		owner.showingTrackInfo = true;
        owner.refreshTrackInfoViews();

        owner.showDialog(2);
	}
}
