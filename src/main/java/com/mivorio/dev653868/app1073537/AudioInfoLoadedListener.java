/*
 * Takes a metadata lookup result and shows it in the track info dialog: title and description come
 * from the item, while artist, album and year come from the lookup or are blanked when it is null.
 */
package com.mivorio.dev653868.app1073537;

final class AudioInfoLoadedListener implements MetadataTask.Callbacks {
	final Audio627221 outer;
	final AudioItem item;

	AudioInfoLoadedListener(Audio627221 outerObj, AudioItem itemObj) {
		outer = outerObj;
		item = itemObj;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo) {
		outer.removeDialog(3);
		outer.closeTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackInfo == null) { // Info not found
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} else { // Got track information
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.loadTrackInfoView();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		// Dialog 3 is removed first and dialog 2 shown last.
		outer.showDialog(2);
	}
}
