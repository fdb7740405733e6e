/*
 * Run as a task, it swaps dialog 3 for the track info dialog 2 and fills it only with the item's
 * title and description. Artist, album, genre and comment are cleared to empty strings.
 */
package com.mivorio.dev653868.app1073537;

final class ShowDialogTask
	implements Runnable {

	final Audio627316 outer;
	final AudioItem item;

	ShowDialogTask(final Audio627316 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		outer.cancelTrackInfoDownload();
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		this.outer.trackDescription = this.item.description;
		outer.refreshTrackInfoDialog();
		this.outer.trackInfoAvailable = true;
		outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
