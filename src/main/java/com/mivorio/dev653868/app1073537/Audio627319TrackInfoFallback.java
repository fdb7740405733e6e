/*
 * Runnable that shows track info dialog 2 for one AudioItem without fetched metadata. It closes
 * dialog 3, copies the item's title and description into the activity's track fields and blanks
 * artist, album, year and Shoutcast. showingTrackInfo is set before showDialog(2).
 */
package com.mivorio.dev653868.app1073537;

final class Audio627319TrackInfoFallback implements Runnable {
    final Audio627319 activity;
    final AudioItem item;

    Audio627319TrackInfoFallback(final Audio627319 audio, final AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
