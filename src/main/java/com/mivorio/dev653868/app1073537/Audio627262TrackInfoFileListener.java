/*
 * Callback for a finished file metadata lookup on Audio627262. It closes the waiting dialogs,
 * takes the title and description from the item and the artist, album and year from the result,
 * and always blanks the shoutcast field. It then refreshes the views, sets showingTrackInfo,
 * prepares the dialog and opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627262TrackInfoFileListener
		implements TrackInfoCallback
{
	
	final AudioItem item;
	
	final Audio627262 owner;

	Audio627262TrackInfoFileListener(Audio627262 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 and the progress dialog are closed before dialog 2 opens, so only the track
		// info shows.
		owner.removeDialog(3);
		Audio627262.hideProgressDialog(owner);
		owner.trackTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year rather than
		// leftover values.
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio627262.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio627262.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
