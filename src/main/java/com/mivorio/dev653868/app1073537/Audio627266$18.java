package com.mivorio.dev653868.app1073537;

/**
 * Fallback that shows dialog 2 with only the item path and name, all metadata fields left empty.
 */
final class Audio627266$18 implements Runnable {

	final Audio627266 activity;
	final AudioItem audioItem;
	
	Audio627266$18(Audio627266 activity, AudioItem item) {
		this.activity = activity;
		audioItem = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio627266.clearTrackState(activity);
		// Display is refreshed before the new fields are set, so it shows the cleared state.
		Audio627266.updateTrackDisplay(activity);
		activity.trackPath = audioItem.path;
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackComment = "";
		activity.trackName = audioItem.name;
		Audio627266.resetTrackViews(activity);
		activity.trackLoaded = true;
		activity.showDialog(2);
	}
	
}
