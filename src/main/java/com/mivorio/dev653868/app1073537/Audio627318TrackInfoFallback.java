package com.mivorio.dev653868.app1073537;

/** 
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio627318TrackInfoFallback implements Runnable
{

	final Audio627318 owner;
	final AudioItem item;
	
	Audio627318TrackInfoFallback(final Audio627318 owner, final AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Artist, album, year and Shoutcast are always left blank.
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		
	}
}
