/*
 * Fills Audio627256's track fields from the AudioItem alone and shows dialog 2 after removing
 * dialog 3. Posted as a Runnable, it must run on the main thread.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627256TrackInfoFallback
    implements Runnable
{
    final Audio627256 audio;
    final AudioItem item;

    Audio627256TrackInfoFallback(Audio627256 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows only the item's own title and description, with every other track field cleared,
        // in dialog 2.
        audio.removeDialog(3);
        Audio627256.access$5300(audio);
        Audio627256.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // access$5100 runs only once all six fields hold their new values, and showingTrackInfo is
        // set before showDialog(2).
        Audio627256.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
