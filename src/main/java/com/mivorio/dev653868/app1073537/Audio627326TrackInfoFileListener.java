/*
 * TrackInfoCallback that takes a finished metadata lookup for one AudioItem and shows it on
 * Audio627326. It combines the item's own title and description with the result's artist, album
 * and year, records the state and opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627326TrackInfoFileListener implements TrackInfoCallback {
	final Audio627326 owner;
	final AudioItem item;

	Audio627326TrackInfoFileListener(Audio627326 audio,
			AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3, which is then replaced by dialog 2 showing the track details.
		owner.removeDialog(3);
		owner.clearTrackInfoView();
		owner.trackInfoTitle = item.title;
		// With no track info the artist, album and year are cleared so values from an earlier
		// track are not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, since a file lookup carries no stream statistics.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Fields are set before the dialog opens so it shows the new values.
		owner.updateTrackInfoState();
		owner.showingTrackInfo = true;
		owner.setTrackInfoFields();
		owner.showDialog(2);
	}
}
