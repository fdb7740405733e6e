/*
 * Fills the owner's track-info fields from the item alone, clearing artist, album, year and
 * shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class AudioReloadTask implements Runnable {
    final Audio627244 owner;
    final AudioItem item;


    AudioReloadTask(final Audio627244 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
