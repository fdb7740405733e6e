/*
 * Runnable that shows track info dialog 2 using only the item's own title and description. It
 * first closes loading dialog 3 and cancels the song-change timer, then blanks the artist, album,
 * year and shoutcast fields before the dialog is prepared.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoFallback implements Runnable
{
	final Audio627240 audio;
	final AudioItem item;

	TrackInfoFallback(Audio627240 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Close the loading dialog
		audio.removeDialog(3);

		audio.cancelSongChangeTimer();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.removeTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();

		// Show the track info dialog
		audio.showDialog(2);
	}
}
