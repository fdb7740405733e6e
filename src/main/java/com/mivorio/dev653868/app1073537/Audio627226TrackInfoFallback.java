/*
 * A Runnable that fills the activity's track-info fields from the AudioItem alone and opens dialog
 * 2. Title and description come from the item, artist, album, year and shoutcast become empty
 * strings, and showingTrackInfo is set before showDialog(2) runs.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Shows the track-info dialog with only the item's own title and description, blanking the other
 * fields.
 */
final class Audio627226TrackInfoFallback
        implements Runnable {
    final Audio627226 activity;
    final AudioItem audioItem;

    Audio627226TrackInfoFallback(Audio627226 audio,
                                   AudioItem audioItem) {
        activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTitle = audioItem.title;
        // The shoutcast field is blanked here as well, the same as in the callback path.
        activity.trackInfoArtist =
                activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
