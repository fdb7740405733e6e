/*
 * Runnable that wipes the activity's track state, then fills it from one AudioItem's uri and title
 * with every metadata string blank, and finally marks the track loaded and opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Fallback that shows dialog 2 with only the item path and name, all metadata fields left empty.
 */
final class Audio627266TrackInfoFallback implements Runnable {

	final Audio627266 activity;
	final AudioItem audioItem;
	
	Audio627266TrackInfoFallback(Audio627266 activity, AudioItem item) {
		this.activity = activity;
		audioItem = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackState();
		// Display is refreshed before the new fields are set, so it shows the cleared state.
		activity.updateTrackDisplay();
		// The path comes from the item's uri, and the name from its title.
		activity.trackPath = audioItem.uri;
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackComment = "";
		activity.trackName = audioItem.title;
		activity.resetTrackViews();
		// The loaded flag is set only after all fields and views are reset, just before dialog 2
		// opens.
		activity.trackLoaded = true;
		activity.showDialog(2);
	}
	
}
