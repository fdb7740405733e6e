/*
 * Receives the metadata lookup result for one audio item and copies it into fields of the owning
 * activity, which then redraws and opens dialog 2. The activity and the item are fixed at
 * construction, so each lookup needs its own listener. The steps run in a fixed order: clear the
 * old state, write the new values, reset the views, set the loaded flag, redraw, then show the
 * dialog.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Fills the activity's track fields from the metadata for one item, then shows dialog 2.
 */
final class Audio627266TrackInfoFileListener implements MetadataTask.Callbacks {

	final Audio627266 activity;
	final AudioItem audioItem;
	
	Audio627266TrackInfoFileListener(Audio627266 activity, AudioItem item) {
		this.activity = activity;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo) {
		activity.removeDialog(3);
		// The previous track state is cleared before any new value is written, so every field set
		// below is final for this callback.
		activity.clearTrackState();
		activity.trackPath = audioItem.uri;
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
		// trackName always comes from the item itself, even when the lookup returned metadata.
		activity.trackName = audioItem.title;
		activity.resetTrackViews();
		// trackLoaded is set after the views are reset and before updateTrackDisplay runs, so the
		// redraw sees the new flag.
		activity.trackLoaded = true;
		activity.updateTrackDisplay();
		activity.showDialog(2);
	}
	
}
