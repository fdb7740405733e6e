/*
 * Runnable that fills the activity's track info from the item's title and description alone, with
 * artist, album, year and Shoutcast blank, after removing dialog 3 and calling
 * finishTrackInfoRequest. It then updates, flags and prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627323TrackInfoFallback implements Runnable {
	final Audio627323 activity;

	final AudioItem item;

	Audio627323TrackInfoFallback(final Audio627323 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.finishTrackInfoRequest();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoDialog();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
