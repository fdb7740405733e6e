/*
 * Runnable that fills the Audio627249 owner's track fields from one item alone, with trackUrl
 * taken from item.url, and opens dialog 2. Before the fields change, access$5300 and then
 * access$5500 run, and access$5100 runs after them.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627249TrackInfoFallback implements Runnable {
	final Audio627249 owner;
	final AudioItem item;

	Audio627249TrackInfoFallback(Audio627249 context, AudioItem ai) {
		owner = context;
		item = ai;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and URL, leaving the other fields empty.
		owner.removeDialog(3);
		Audio627249.access$5300(owner);
		Audio627249.access$5500(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackUrl = item.url;
		Audio627249.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
