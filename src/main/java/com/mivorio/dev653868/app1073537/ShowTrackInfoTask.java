/*
 * Runnable that closes dialog 3, stops track-info loading, sets the owner's title and description
 * from the item with artist, album, year and comment blank, then marks showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class ShowTrackInfoTask implements Runnable
{
	final Audio627236 owner;
	final AudioItem audioItem;

	ShowTrackInfoTask(Audio627236 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		owner.stopTrackInfoLoading();

		owner.refreshTrackInfoDialog();

		owner.trackTitle = audioItem.title;
		owner.trackArtist = owner.trackAlbum = owner.trackYear = owner.trackComment = "";
		owner.trackDescription = audioItem.description;

		owner.updateTrackInfo();

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
