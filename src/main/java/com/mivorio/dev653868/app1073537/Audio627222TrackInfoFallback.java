/*
 * Runnable that replaces the track info loading dialog with the track info dialog. It fills only
 * the item's title and description and sets the artist, album, year and stream status fields to
 * empty strings before the dialog is prepared and shown.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627222TrackInfoFallback implements Runnable {
    final Audio627222 outer;
    final AudioItem item;

    Audio627222TrackInfoFallback(Audio627222 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // 3: track info loading dialog, 2: track info dialog
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
