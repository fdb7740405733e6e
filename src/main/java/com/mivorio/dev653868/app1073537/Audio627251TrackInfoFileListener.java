/*
 * Receives the result of a metadata lookup for one item and turns it into the owner's track-info
 * dialog. It closes dialog 3 and the Icecast dialog, copies artist, album and year from the result
 * when there is one, and takes title and description from the item. Everything passes through the
 * owner's fields, which are all set before fillInTrackInfoDialog and showDialog(2) run.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627251TrackInfoFileListener implements MetadataTask.Callbacks {

    final Audio627251 owner;
    final AudioItem item;

    Audio627251TrackInfoFileListener(final Audio627251 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo) {
        // The dialog with id 3 is removed before the track info fields are filled and the dialog
        // with id 2 is shown.
        this.owner.removeDialog(3);
        this.owner.removeIcecastDialog();
        // The title never comes from the lookup, so a result without a title still shows the
        // item's own title.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, the fields are cleared rather than left with a previous track's
            // values.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast info is always cleared for this kind of item.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.removeSavedDialogData();
        // Set before showDialog so the flag is already true while the dialog is shown.
        this.owner.showingTrackInfo = true;
        this.owner.fillInTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
