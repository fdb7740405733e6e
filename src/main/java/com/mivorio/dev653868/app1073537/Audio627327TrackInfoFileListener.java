/*
 * TrackInfoCallback that shows a finished file lookup on Audio627327. It closes the progress
 * dialog and copies the item's title and description plus the result's artist, album and year into
 * the owner, then opens dialog 2. The owner's static helpers run in a set order:
 * resetTrackInfoView first, updateTrackInfoViews after the fields are set, and dismissTrackInfo
 * just before showDialog.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627327TrackInfoFileListener implements TrackInfoCallback {
	final Audio627327 owner;

    Audio627327TrackInfoFileListener(Audio627327 owner, final AudioItem mAudioForLoading) {
		this.owner = owner;
		this.item = mAudioForLoading;
	}

	// Fill in the track info (empty artist, album and year if none was found) and show it
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens with the new track info.
		owner.removeDialog(3);
		Audio627327.resetTrackInfoView(owner);
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked so values from an earlier track
		// are not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared because this callback has no stream data.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio627327.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio627327.dismissTrackInfo(owner);
		owner.showDialog(2);
	}
	final AudioItem item;
}
