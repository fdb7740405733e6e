/*
 * Runnable that shows Audio627330's dialog 2 with only the AudioItem's title and description,
 * after closing the progress dialog 3.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627330TrackInfoFallback
        implements Runnable {
    final Audio627330 outer;
    final AudioItem item;

    Audio627330TrackInfoFallback(Audio627330 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no fetched info exists. Only the item's own title and description are shown,
        // and every other field is cleared so nothing carries over.
        outer.removeDialog(3);
        // Audio627330.access$5300 and access$5500 run before the fields are assigned and
        // access$5100 after them. In the file listener, access$5500 instead runs just before
        // showDialog.
        Audio627330.access$5300(outer);
        Audio627330.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio627330.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
