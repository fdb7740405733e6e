/*
 * Receives the result of a metadata lookup for one audio item and shows it in the Audio627222
 * track info dialog. Title and description come from the item, artist, album and year from the
 * TrackInfo, and the loading dialog is removed before the info dialog opens.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627222TrackInfoFileListener implements TrackInfoListener {
    final Audio627222 outer;
    final AudioItem item;

    Audio627222TrackInfoFileListener(Audio627222 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * Resets and refills the track info fields, then swaps the loading dialog for the info dialog.
     * A null trackInfo leaves artist, album and year blank.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    	// 3: track info loading dialog, 2: track info dialog
    	outer.removeDialog(3);
    	outer.resetTrackInfo();
    	outer.trackInfoTitle = item.title;
    	if (trackInfo != null) {
    		outer.trackInfoArtist = trackInfo.artist;
    		outer.trackInfoAlbum = trackInfo.album;
    		outer.trackInfoYear = trackInfo.year;
    	} else {
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    	}
    	// File metadata carries no shoutcast status, so that field is cleared on every call.
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.refreshTrackInfoViews();
    	outer.showingTrackInfo = true;
    	// The dialog is prepared after the fields are filled and before showDialog, so it opens
    	// with the current values.
    	outer.prepareTrackInfoDialog();
    	outer.showDialog(2);
    }
}
