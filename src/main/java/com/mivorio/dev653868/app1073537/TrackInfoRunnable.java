/*
 * Does the same display steps as TrackInfoCallback, but with no lookup result, so artist, album,
 * year and shoutcast are always empty and only the item's title and description are shown.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoRunnable implements Runnable
{
    final Audio627345 audio;
    final AudioItem item;

    TrackInfoRunnable(Audio627345 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoViews();
        audio.showDialog(2);
    }

}
