/*
 * Shows the track info dialog for an item using only its own title and description, blanking
 * artist, album, year and shoutcast fields, after removing dialog 3.
 */
package com.mivorio.dev653868.app1073537;

final class AudioInfoFallbackTask implements Runnable {
	final Audio627221 outer;
	final AudioItem item;

	AudioInfoFallbackTask(Audio627221 outerObj, AudioItem itemObj) {
		outer = outerObj;
		item = itemObj;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.closeTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.loadTrackInfoView();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
