/*
 * Runnable that opens Audio627327's dialog 2 without any fetched metadata. Before that, it closes
 * dialog 3 and runs the static resetTrackInfoView and dismissTrackInfo helpers.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627327TrackInfoFallback implements Runnable {
	final Audio627327 owner;

    Audio627327TrackInfoFallback(Audio627327 owner, final AudioItem mAudioForLoading) {
		this.owner = owner;
		this.item = mAudioForLoading;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description with every other field blank.
		owner.removeDialog(3);
		Audio627327.resetTrackInfoView(owner);
		Audio627327.dismissTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// updateTrackInfoViews runs only after every field is assigned, so it runs with this
		// item's values in place.
		Audio627327.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

    final AudioItem item;
}
