/*
 * Opens dialog 2 for one AudioItem without any looked-up info: it removes dialog 3, calls
 * access$5300 and access$5500 on the activity, writes the item's title and description into the
 * shared fields, then calls access$5100 and sets trackInfoShown before showDialog(2).
 */
package com.mivorio.dev653868.app1073537;

final class Audio627340TrackInfoFallback
implements Runnable
{
    Audio627340TrackInfoFallback(Audio627340 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }

    final Audio627340 audio;
    final AudioItem item;

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio627340.access$5300(this.audio);
        // access$5500 runs here before the fields are filled and before trackInfoShown is set.
        // Audio627340TrackInfoFileListener calls it after both.
        Audio627340.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // This fallback shows only the item's own title and description, with every looked-up
        // field left blank.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio627340.access$5100(this.audio);
        this.audio.trackInfoShown = true;
        // showDialog(2) comes last, after every field it shows has been written.
        this.audio.showDialog(2);
    }
}
