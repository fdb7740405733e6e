/*
 * Runnable that switches the activity from its loading dialogs to its track info dialog, using
 * only the item's own data. The title and uri come from the item, and artist, album, genre and
 * comment are blanked before the dialog is filled and shown.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627227TrackInfoFallback implements Runnable {
    final Audio627227 activity;
    final AudioItem item;

    Audio627227TrackInfoFallback(Audio627227 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.removeIcecastDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoUrl = item.uri;
        activity.removeSavedDialogData();
        activity.trackInfoLoaded = true;
        activity.fillInTrackInfoDialog();
        activity.showDialog(2);
    }
}
