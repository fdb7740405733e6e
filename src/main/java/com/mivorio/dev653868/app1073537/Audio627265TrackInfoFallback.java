/*
 * Runs on the UI thread when a track's metadata cannot be read. It removes dialog 3, resets the
 * track info, fills in only the item's title and description with every other field blank, and
 * opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627265TrackInfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.updatePlayBase();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoThumbnail();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final AudioItem item;

    final Audio627265 audio;

    Audio627265TrackInfoFallback(Audio627265 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
