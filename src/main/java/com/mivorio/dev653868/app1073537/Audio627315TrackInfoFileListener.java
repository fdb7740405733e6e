/*
 * TrackInfoCallback for one item. onTrackInfo closes dialog 3, resets the outer track state, and
 * writes the location, tags, comment and description. It then loads the album art from cache,
 * marks the info as loaded, draws the art and opens dialog 2. Only title, artist and album depend
 * on the result.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Fills the outer track fields from the lookup result. If the result is null the title, artist and
 * album become empty, but the item's location and description are still shown.
 */
final class Audio627315TrackInfoFileListener implements TrackInfoCallback {
    final Audio627315 outer;
    final AudioItem item;
    
    Audio627315TrackInfoFileListener(final Audio627315 audio, final AudioItem item) {
        this.outer = audio;
        this.item  = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens, so the two are never shown together.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        // The location comes from the item whatever the result.
        this.outer.trackLocation = this.item.location;
        if (trackInfo != null) {
            this.outer.trackTitle = trackInfo.title;
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
        } else {
            this.outer.trackTitle = "";
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
        }
        // The comment field is always emptied by this listener.
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        // The album art comes from cache only after resetTrackInfo has cleared the old values and
        // trackLocation has been set.
        this.outer.loadAlbumArtFromCache();
        this.outer.trackInfoLoaded = true;
        // The art is drawn only after trackInfoLoaded is true and the cache load has finished.
        this.outer.displayAlbumArt();
        this.outer.showDialog(2);
    }
}
