/*
 * Fallback Runnable for when track info can't be read. It gives the owner only the item's title
 * and description and blanks artist, album, year and shoutcast text. It removes dialog 3 first,
 * then flags track info as showing and calls showDialog(2) last.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627248TrackInfoFallback implements Runnable
{
    final Audio627248 owner;
    final AudioItem item;

    Audio627248TrackInfoFallback(final Audio627248 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.removeIcecastDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.removeSavedDialogData();
        this.owner.showingTrackInfo = true;
        this.owner.fillInTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
