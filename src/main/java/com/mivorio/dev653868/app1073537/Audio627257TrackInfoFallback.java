/*
 * Runnable that shows a track's details from the item alone: it closes dialog 3 and the Icecast
 * dialog, copies the item's title and description into the activity's track info fields, empties
 * the other fields, and opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627257TrackInfoFallback implements Runnable {
	final Audio627257 activity;
	final AudioItem item;

	Audio627257TrackInfoFallback(Audio627257 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.removeIcecastDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.removeSavedDialogData();
		activity.showingTrackInfo = true;
		activity.fillInTrackInfoDialog();
		activity.showDialog(2);
	}
}
