/*
 * Metadata callback that closes dialog 3, stops track-info loading, fills the owner's track fields
 * from the item and the fetched info, then shows dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoLoadedCallback implements MetadataTask.Callbacks
{
	final Audio627236 owner;
	final AudioItem audioItem;

	TrackInfoLoadedCallback(Audio627236 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo)
	{
		owner.removeDialog(3);

		owner.stopTrackInfoLoading();

		owner.trackTitle = audioItem.title;
		// Without fetched info, artist, album and year become empty strings; comment is always
		// empty, and title and description always come from the item.
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			owner.trackArtist = owner.trackAlbum = owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackDescription = audioItem.description;

		owner.updateTrackInfo();

		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();

		owner.showDialog(2);
	}
}
