/*
 * Turns the result of a file metadata task for one AudioItem into the track-info dialog. Title and
 * description always come from the item itself. Only artist, album and year come from the
 * TrackInfo2 result, and the shoutcast section is always emptied on this path. Every value goes
 * into the activity's shared fields, and updateTrackInfoDialog runs only after all of them are
 * written.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Handles the track-info result for one item and shows the info dialog built from it.
 */
final class Audio627323TrackInfoFileListener implements MetadataTask.Callbacks {
	final Audio627323 activity;

	final AudioItem item;

	Audio627323TrackInfoFileListener(final Audio627323 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo2 trackInfo) {
		// Dialog 3 is removed and the request marked finished before dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.finishTrackInfoRequest();
		// The item's title is used even when the tags carry one, because artist, album and year
		// are the only values read from the result.
		this.activity.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so the dialog never shows a previous
		// track's values.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoDialog();
		this.activity.showingTrackInfo = true;
		// Here the dialog is prepared after its fields are updated.
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
