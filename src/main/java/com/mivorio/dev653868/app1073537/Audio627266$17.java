package com.mivorio.dev653868.app1073537;

/**
 * Fills the activity's track fields from the metadata for one item, then shows dialog 2.
 */
final class Audio627266$17 implements TrackInfoCallback {

	final Audio627266 activity;
	final AudioItem audioItem;
	
	Audio627266$17(Audio627266 activity, AudioItem item) {
		this.activity = activity;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio627266.clearTrackState(activity);
		activity.trackPath = audioItem.path;
		// With no metadata, title, artist and album become empty strings, so the fields are never
		// null.
		if (trackInfo != null) {
			activity.trackTitle = trackInfo.title;
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
		} else {
			activity.trackTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		activity.trackComment = "";
		activity.trackName = audioItem.name;
		Audio627266.resetTrackViews(activity);
		activity.trackLoaded = true;
		Audio627266.updateTrackDisplay(activity);
		activity.showDialog(2);
	}
	
}
