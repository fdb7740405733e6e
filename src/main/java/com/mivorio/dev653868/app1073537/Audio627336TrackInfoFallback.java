/*
 * Runnable tied to one Audio627336 activity and one AudioItem, used when that item's metadata
 * could not be read. Everything it changes lives on the activity.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627336TrackInfoFallback implements Runnable {
	final Audio627336 outer;

	final AudioItem item;

	Audio627336TrackInfoFallback(Audio627336 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the fallback when no track info arrives: it shows dialog 2 with only the item's
		// title and description.
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.refreshPlayingDialog();
		outer.infoTitle = item.title;
		// The tag-derived fields are blanked so that nothing left from an earlier track appears
		// beside this item.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.updateTrackInfo();
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}
}
