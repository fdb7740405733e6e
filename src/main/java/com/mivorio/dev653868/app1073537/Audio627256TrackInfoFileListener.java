/*
 * Callback that turns a loaded TrackInfo for one AudioItem into Audio627256's dialog 2. Title and
 * description always come from the item and the stream-server field is always blank. Artist, album
 * and year come from the result when there is one. Fields are written directly on the activity,
 * with its access$ methods run before and after them.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627256TrackInfoFileListener implements TrackInfoCallback
{
    final Audio627256 audio;
    final AudioItem item;

    Audio627256TrackInfoFileListener(Audio627256 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        // Closes dialog 3 before dialog 2 is shown with the track details.
        this.audio.removeDialog(3);
        // access$5300 runs before any field is written.
        Audio627256.access$5300(this.audio);
        this.audio.trackTitle = this.item.title;
        if (info != null)
        {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackYear = info.year;
        }
        else
        {
            // Empty strings take the place of null info, so the fields are never left over from an
            // earlier track.
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        Audio627256.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        // Called after showingTrackInfo is set, in contrast to the Runnable version, which calls
        // it before the fields are filled.
        Audio627256.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
