/*
 * Callback that receives a TrackInfo for one AudioItem and opens dialog 2 with it, in place of
 * dialog 3: title and description always come from the item, and artist, album and year come from
 * the info when there is one.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627340TrackInfoFileListener
implements TrackInfoCallback
{
    Audio627340TrackInfoFileListener(Audio627340 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }

    final Audio627340 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this.audio.removeDialog(3);
        Audio627340.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            // With no info, the fields become empty strings instead of null, so values from an
            // earlier track are not carried over.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is blank on both paths, since only artist, album and year are read
        // from the info.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio627340.access$5100(this.audio);
        // The shown flag is set before access$5500 runs, unlike the fallback in Audio627340TrackInfoFallback
        // where the order is reversed.
        this.audio.trackInfoShown = true;
        Audio627340.access$5500(this.audio);
        // showDialog(2) runs last, once every field has its value.
        this.audio.showDialog(2);
    }
}
