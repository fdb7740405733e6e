/*
 * Runnable that replaces dialog 3 and the progress dialog with the track info dialog (id 2),
 * blanking artist, album, year and shoutcast. The fields are set and the views refreshed before
 * prepareTrackInfoDialog and showDialog(2) use them.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627262TrackInfoFallback
		implements Runnable
{
	
	final AudioItem item;
	
	final Audio627262 owner;

	Audio627262TrackInfoFallback(Audio627262 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Only title and description come from the item.
		owner.removeDialog(3);
		Audio627262.hideProgressDialog(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio627262.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio627262.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
