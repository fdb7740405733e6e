/*
 * A TrackInfoCallback that copies a metadata result into the activity's track-info fields and then
 * opens dialog 2. Title and description always come from the AudioItem; only artist, album and
 * year depend on the result, and shoutcast is always emptied. The activity's settings, label text
 * and listeners are refreshed between filling the fields and calling showDialog, in that fixed
 * order.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Fills the track-info fields from the result and replaces dialog 3 with dialog 2.
 */
final class Audio627226TrackInfoFileListener
        implements TrackInfoCallback {
    final Audio627226 activity;
    final AudioItem audioItem;

    Audio627226TrackInfoFileListener(Audio627226 audio,
                                   AudioItem audioItem) {
        activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both never appear at once.
        activity.removeDialog(3);
        activity.getTrackInfoSettings();
        activity.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks artist, album and year, so values from an earlier track are not
            // shown.
            activity.trackInfoArtist =
                    activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.setTrackInfoLabelText();
        activity.showingTrackInfo = true;
        activity.setupTrackInfoListeners();
        activity.showDialog(2);
    }
}
