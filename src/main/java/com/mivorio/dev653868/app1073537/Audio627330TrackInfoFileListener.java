/*
 * TrackInfoCallback that puts one finished metadata lookup on Audio627330's dialog 2. It takes the
 * title and description from the AudioItem it was built with and the artist, album and year from
 * the result, and it clears the Shoutcast field.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627330TrackInfoFileListener
        implements TrackInfoCallback {
    final Audio627330 outer;
    final AudioItem item;

    Audio627330TrackInfoFileListener(Audio627330 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        outer.removeDialog(3);
        Audio627330.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year blank instead of keeping values from an
        // earlier item.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // access$5100 runs once all fields are set, and access$5500 only after showingTrackInfo is
        // true, just before showDialog(2).
        Audio627330.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio627330.access$5500(outer);
        outer.showDialog(2);
    }
}
