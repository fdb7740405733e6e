/*
 * Turns a MetadataTask result into the Audio627263 track-info dialog. onTrackInfoReady writes the
 * item's title and description into the activity's track fields. Artist, album and year come from
 * the result when one arrives and are empty strings when it is null. It then blanks
 * trackShoutcast, updates the display, raises showingTrackInfo, calls resetPlaybackViews and opens
 * dialog 2. The AudioItem is fixed at construction, so title and description never come from the
 * result.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Callback that shows the track info dialog once an item's track info is available.
 */
final class Audio627263TrackInfoFileListener implements MetadataTask.Callbacks {
    // fields
    final Audio627263 activity;
    final AudioItem item;

    // constructor
    Audio627263TrackInfoFileListener(final Audio627263 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // interface TrackInfoCallback
    @Override
    public final void onTrackInfoReady(final TrackInfo2 trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two dialogs are never open
        // together.
        activity.removeDialog(3);
        activity.clearTrackFields();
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
        activity.updateTrackDisplay();
        activity.showingTrackInfo = true;
        activity.resetPlaybackViews();
        activity.showDialog(2);
    }
}
