/*
 * Listener for one file-backed AudioItem of the Audio627318 activity that turns a TrackInfo result
 * into dialog 2. The owner's helpers run in a fixed order. clearTrackInfoState comes first.
 * fillTrackInfoFields runs once the title, artist, album, year, Shoutcast and description fields
 * are written. prepareTrackInfoDialog runs just before showDialog(2). The item is fixed at
 * construction and supplies the title and description whatever the result holds.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Anonymous inner class for handling the retrieval of song details.
 */
final class Audio627318TrackInfoFileListener implements TrackInfoListener
{

	final Audio627318 owner;
	final AudioItem item;

	Audio627318TrackInfoFileListener(final Audio627318 owner, final AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Closes dialog 3 before dialog 2 is shown. When no details are returned, artist, album
		// and year are blanked rather than left from an earlier track.
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, because this path never supplies it.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);

	}
}
