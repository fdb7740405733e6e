/*
 * Runnable for an item whose metadata could not be read: it closes dialog 3, copies only the
 * item's title and description into the activity's track info fields with the other fields blank,
 * then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627322TrackInfoFallback
implements Runnable
{
    final Audio627322 audio;
    final AudioItem item;

    Audio627322TrackInfoFallback( Audio627322 activity, AudioItem audioItem )
    {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);

        Audio627322.access$5300(audio);

        Audio627322.access$5500( audio );

        // No track info available, show the item's own details only
        audio.trackInfoTitle= item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio627322.access$5100( audio );

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
