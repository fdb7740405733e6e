/*
 * Receives the result of a tag lookup for one item and turns it into dialog 2 on the owner. Dialog
 * 3 is removed and the loading state cleared first. Title and description always come from the
 * item, while artist, album and year come from the result.
 */
package com.mivorio.dev653868.app1073537;

final class Audio626218TrackInfoFileListener implements TrackInfoCallback {
    final Audio626218 owner;
    final AudioItem item;
    Audio626218TrackInfoFileListener(final Audio626218 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
	@Override
	public void onTrackInfoLoaded(TrackInfo ti) {
		owner.removeDialog(3);
        owner.clearLoadingState();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with those three fields blank.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.applyTrackInfoFields();

		owner.showingTrackInfo = true;

        // The views are refreshed after showingTrackInfo is set, and before dialog 2 is shown.
        owner.refreshTrackInfoViews();
		owner.showDialog(2);
	}
}
