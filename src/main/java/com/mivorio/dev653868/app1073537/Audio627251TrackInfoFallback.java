/*
 * Runnable that replaces open dialogs on the owner with the track-info dialog, built only from the
 * given AudioItem; run writes the owner's shared trackInfo fields, then has the owner fill and
 * show the dialog.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627251TrackInfoFallback implements Runnable {
    final Audio627251 owner;
    final AudioItem item;

    Audio627251TrackInfoFallback(final Audio627251 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with only the item's own title and description; artist, album, year and
        // shoutcast are cleared.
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
        // The trackInfo fields and showingTrackInfo are set first so the dialog is filled from
        // this item's values rather than earlier ones.
        this.owner.fillInTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
