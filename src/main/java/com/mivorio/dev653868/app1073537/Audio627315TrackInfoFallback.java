/*
 * Runnable tied to one activity and one item. run removes dialog 3, resets the track info and
 * draws the album art. It then writes the item's location and description and blank tags, loads
 * cached art, sets trackInfoLoaded and opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Used when no track info can be fetched. It shows dialog 2 with empty tags, using only the item's
 * location and description.
 */
final class Audio627315TrackInfoFallback implements Runnable {
    final Audio627315 outer;
    final AudioItem item;
    
    Audio627315TrackInfoFallback(final Audio627315 audio, final AudioItem item) {
        this.outer = audio;
        this.item  = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        // Here the album art is drawn before the cache load, unlike in Audio627315TrackInfoFileListener.
        this.outer.displayAlbumArt();
        this.outer.trackLocation = this.item.location;
        // The title is blanked as well as the tags, since no lookup result exists here.
        this.outer.trackTitle = "";
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        this.outer.loadAlbumArtFromCache();
        // trackInfoLoaded is set only after all fields are written and the cache load has run.
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }
}
