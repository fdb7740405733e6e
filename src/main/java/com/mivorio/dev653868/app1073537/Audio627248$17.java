package com.mivorio.dev653868.app1073537;

final class Audio627248$17 implements TrackInfoCallback
{
    final Audio627248 owner;
    final AudioItem item;

    Audio627248$17(final Audio627248 audio627248, final AudioItem item) {
        this.owner = audio627248;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Closes dialog 3 before filling the fields that dialog 2 shows.
        this.owner.removeDialog(3);
        Audio627248.access$5300(this.owner);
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
        Audio627248.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio627248.access$5500(this.owner);
        // The dialog is shown only after every field is set and showingTrackInfo is true.
        this.owner.showDialog(2);
    }
}
