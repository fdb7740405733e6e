package com.mivorio.dev653868.app1073537;

/**
 * Callback that shows the track info dialog once an item's track info is available.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    // fields
    final Audio627263 activity;
    final AudioItem item;

    // constructor
    TrackInfoLoadedCallback(final Audio627263 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // interface TrackInfoCallback
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two dialogs are never open
        // together.
        activity.removeDialog(3);
        Audio627263.clearTrackFields(activity);
        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio627263.updateTrackDisplay(activity);
        activity.showingTrackInfo = true;
        Audio627263.resetPlaybackViews(activity);
        activity.showDialog(2);
    }
}
