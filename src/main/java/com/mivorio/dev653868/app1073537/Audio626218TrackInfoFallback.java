/*
 * Replaces the owner's track-info fields with only the item's title and description, blanking
 * artist, album, year and shoutcast, after dialog 3 is removed. Dialog 2 is shown last.
 */
package com.mivorio.dev653868.app1073537;

final class Audio626218TrackInfoFallback implements Runnable {
    final Audio626218 owner;
    final AudioItem item;
    Audio626218TrackInfoFallback(final Audio626218 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
	@Override
	public void run() {
		owner.removeDialog(3);
        owner.clearLoadingState();
		owner.trackInfoTitle = item.title;
		// Empty strings, not null, overwrite whatever an earlier lookup left in these fields.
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
