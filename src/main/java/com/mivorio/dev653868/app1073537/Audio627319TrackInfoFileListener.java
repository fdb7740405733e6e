/*
 * Callback for a file metadata read on one AudioItem of the Audio627319 activity. It closes dialog
 * 3 and calls clearLoadingDialogState, then copies the item's title and description and the
 * result's artist, album and year into the activity's track fields. After that it fills the views,
 * sets showingTrackInfo, restores saved view state and shows dialog 2. The item is fixed at
 * construction, so one callback serves one request.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627319TrackInfoFileListener implements TrackInfoCallback {
    final Audio627319 activity;
    final AudioItem item;

    Audio627319TrackInfoFileListener(final Audio627319 audio, final AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is the loading dialog and has to be dismissed before track info dialog 2 is
        // shown.
        this.activity.removeDialog(3);
        Audio627319.clearLoadingDialogState(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null track info still shows the dialog, with the title and description taken from the
        // item and the other fields left blank.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // Cleared on every call, because this path never supplies stream data and an earlier
        // stream's value would otherwise stay in the dialog.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio627319.fillTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // Saved view state is restored after the views are filled and before the dialog is shown.
        Audio627319.restoreTrackInfoState(this.activity);
        this.activity.showDialog(2);
    }
}
