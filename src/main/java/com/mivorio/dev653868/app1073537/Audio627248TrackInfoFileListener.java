/*
 * Metadata callback for one item that moves a lookup result into the owner's track-info fields and
 * opens dialog 2. Title and description always come from the item, artist, album and year come
 * from the TrackInfo2, and the shoutcast text is always cleared. The owner and item are fixed at
 * construction, so a new listener is built for each lookup.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627248TrackInfoFileListener implements MetadataTask.Callbacks
{
    final Audio627248 owner;
    final AudioItem item;

    Audio627248TrackInfoFileListener(final Audio627248 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(final TrackInfo2 trackInfo) {
        // Closes dialog 3 before filling the fields that dialog 2 shows.
        this.owner.removeDialog(3);
        this.owner.removeIcecastDialog();
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.removeSavedDialogData();
        this.owner.showingTrackInfo = true;
        // Called after every field is assigned and showingTrackInfo is set, so it reads this
        // result's values rather than those of a previous track.
        this.owner.fillInTrackInfoDialog();
        // The dialog is shown only after every field is set and showingTrackInfo is true.
        this.owner.showDialog(2);
    }
}
