/*
 * MetadataTask callbacks for tracks read as files or pages. When the task reports, the listener
 * closes dialog 3 and copies artist, album and genre from the result into the activity's
 * track-info fields. Title and URI come from the AudioItem itself. It then marks the info loaded
 * and opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627227TrackInfoFileListener implements MetadataTask.Callbacks {
    final Audio627227 activity;
    final AudioItem item;

    Audio627227TrackInfoFileListener(Audio627227 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo) {
        // Dialog 3 is dismissed and the gathered info shown in dialog 2.
        activity.removeDialog(3);
        activity.removeIcecastDialog();
        activity.trackInfoTitle = item.title;
        // A null result still leads to dialog 2, with empty artist, album and genre and no error
        // message.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoGenre = trackInfo.genre;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        // The comment field is always blanked, even with a result, because nothing in TrackInfo2
        // fills it here.
        activity.trackInfoComment = "";
        activity.trackInfoUrl = item.uri;
        activity.removeSavedDialogData();
        activity.trackInfoLoaded = true;
        // Runs after trackInfoLoaded is set, unlike the fallback Runnable, which calls it before
        // setting the fields.
        activity.fillInTrackInfoDialog();
        activity.showDialog(2);
    }
}
