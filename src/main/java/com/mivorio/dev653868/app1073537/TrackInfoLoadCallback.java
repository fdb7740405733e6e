/*
 * Handles loaded TrackInfo for one item. It closes loading dialog 3, cancels the song-change timer
 * and fills the activity's track-info fields before showing dialog 2. Artist, album and year come
 * from the result, while the title and description come from the item.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Audio627240 audio;
	final AudioItem item;

	TrackInfoLoadCallback(Audio627240 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Close the loading dialog
		audio.removeDialog(3);

		audio.cancelSongChangeTimer();

		audio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with the artist, album and year left empty.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.removeTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();

		// Show the track info dialog
		audio.showDialog(2);
	}
}
