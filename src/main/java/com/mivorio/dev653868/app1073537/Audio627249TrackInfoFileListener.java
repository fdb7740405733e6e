/*
 * TrackInfoCallback for one item that copies a lookup result into the Audio627249 owner's
 * trackTitle, trackArtist, trackAlbum, trackGenre, trackComment and trackUrl fields, sets
 * showingTrackInfo and opens dialog 2. Title and URL always come from the item, and the comment is
 * always cleared.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627249TrackInfoFileListener implements TrackInfoCallback {
	final Audio627249 owner;
	final AudioItem item;

	Audio627249TrackInfoFileListener(Audio627249 context, AudioItem ai) {
		owner = context;
		item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is closed before dialog 2 opens; with no TrackInfo, the artist, album and genre
		// become empty strings instead of null.
		owner.removeDialog(3);
		Audio627249.access$5300(owner);
		owner.trackTitle = item.title;
		if (ti != null) {
			owner.trackArtist = ti.artist;
			owner.trackAlbum = ti.album;
			owner.trackGenre = ti.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackUrl = item.url;
		Audio627249.access$5100(owner);
		owner.showingTrackInfo = true;
		// Here access$5500 runs after the fields are set and showingTrackInfo is true, a later
		// point than in the fallback.
		Audio627249.access$5500(owner);
		owner.showDialog(2);
	}
}
