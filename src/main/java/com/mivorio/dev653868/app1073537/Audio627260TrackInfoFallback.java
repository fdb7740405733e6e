/*
 * Runnable that swaps the activity's dialog 3 for its track info dialog (id 2), using only the
 * item's title and description and emptying the artist, album, year and shoutcast fields. The
 * fields and showingTrackInfo are set before fillInTrackInfoDialog and showDialog(2) read them.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627260TrackInfoFallback implements Runnable {
    final Audio627260 activity;
    final AudioItem item;

    Audio627260TrackInfoFallback(Audio627260 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.removeIcecastDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.removeSavedDialogData();
        activity.showingTrackInfo = true;
        activity.fillInTrackInfoDialog();
        activity.showDialog(2);
    }
}
