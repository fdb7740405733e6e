/*
 * Copies a TrackInfo result for one AudioItem into the owner's track-info fields, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item; artist, album and year
 * come from info, or are empty strings when info is null.
 */
package com.mivorio.dev653868.app1073537;

final class AudioInfoListener implements TrackInfoCallback {
    final Audio627244 owner;
    final AudioItem item;


    AudioInfoListener(final Audio627244 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		Audio627244.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio627244.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio627244.access$5500(this.owner);
		this.owner.showDialog(2);
    }
}
