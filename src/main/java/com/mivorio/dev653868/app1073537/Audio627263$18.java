package com.mivorio.dev653868.app1073537;

/**
 * Resets the track controls and shows the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoTask implements Runnable {
    // fields
    final Audio627263 activity;
    final AudioItem item;

    // constructor
    ShowTrackInfoTask(final Audio627263 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    // Runnable method
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio627263.clearTrackFields(activity);

        Audio627263.resetPlaybackViews(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio627263.updateTrackDisplay(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
