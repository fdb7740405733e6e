/*
 * Works on the Audio627263 activity's fields in a fixed order. Dialog 3 is removed first, then
 * clearTrackFields and resetPlaybackViews run, then the track fields are written and
 * updateTrackDisplay runs. Only after that is showingTrackInfo raised and dialog 2 opened. The
 * item is captured at construction, so the dialog always describes that item, and the fields it
 * has no data for get empty strings rather than null.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Resets the track controls and shows the track info dialog with only the item's title and description.
 */
final class Audio627263TrackInfoFallback implements Runnable {
    // fields
    final Audio627263 activity;
    final AudioItem item;

    // constructor
    Audio627263TrackInfoFallback(final Audio627263 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    // Runnable method
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackFields();

        activity.resetPlaybackViews();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackDisplay();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
