/*
 * Fills the activity's track info fields from loaded track data, or from empty strings when none
 * arrived, and then opens the track info dialog.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoReceiver
    implements TrackInfoCallback {
    final Audio627344 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Removes dialog 3 and cancels loading before the fields change, so that dialog is gone
        // before dialog 2 opens.
        activity.removeDialog(3);
        Audio627344.cancelLoadingTrackInfo(activity);
        // The title and description come from the item, not from trackInfo, so they are filled
        // even when trackInfo is null.
        activity.trackInfoTitle = item.title;
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields are applied and showingTrackInfo is set before the dialog is prepared and
        // shown.
        Audio627344.applyTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio627344.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    TrackInfoReceiver(Audio627344 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
