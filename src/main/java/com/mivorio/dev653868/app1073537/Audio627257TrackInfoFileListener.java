/*
 * Callback given to a MetadataTask for a non-stream item. When the task reports, it copies the
 * item's title and description, plus any artist, album and year in the result, into the activity's
 * fields and then shows dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627257TrackInfoFileListener implements MetadataTask.Callbacks {
	final Audio627257 activity;
	final AudioItem item;

	Audio627257TrackInfoFileListener(Audio627257 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 trackinfo) {
		// Closes dialog 3 before dialog 2 is shown with the received details.
		activity.removeDialog(3);
		activity.removeIcecastDialog();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// A file lookup never carries stream data, so the stream field is always cleared here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.removeSavedDialogData();
		activity.showingTrackInfo = true;
		activity.fillInTrackInfoDialog();
		activity.showDialog(2);
	}
}
