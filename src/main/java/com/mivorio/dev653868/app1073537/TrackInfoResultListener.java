/*
 * Fills the track info dialog from a finished metadata request. Like ShowDialogTask it closes
 * dialog 3, cancels the download and shows dialog 2, but it also takes artist, album and genre
 * from the result.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoResultListener
	implements MetadataTask.Callbacks {

	final Audio627316 outer;
	final AudioItem item;

	TrackInfoResultListener(final Audio627316 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * @see MetadataTask.Callbacks#onTrackInfoReady(TrackInfo2)
	 */
	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo) {
		this.outer.removeDialog(3);
		this.outer.cancelTrackInfoDownload();
		this.outer.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
			this.outer.trackGenre = trackInfo.genre;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";
		}
		this.outer.trackComment = "";
		this.outer.trackDescription = this.item.description;
		this.outer.refreshTrackInfoDialog();
		this.outer.trackInfoAvailable = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
