/*
 * Fills the activity's track-info fields from a single audio item, then replaces dialog 3 with
 * dialog 2. It calls the activity's static helpers to stop any pending info load before the fields
 * are set, and to prepare the dialog before it is shown.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoFallback627344
    implements Runnable {
    final Audio627344 activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio627344.cancelLoadingTrackInfo(activity);
        // Only the item's own title and description are shown; the other track fields are cleared.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs only after every field is set, so the applied values are the item's own, not those
        // of an earlier load.
        Audio627344.applyTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio627344.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    TrackInfoFallback627344(Audio627344 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
