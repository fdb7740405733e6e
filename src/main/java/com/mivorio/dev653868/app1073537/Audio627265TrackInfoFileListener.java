/*
 * Receives the metadata result for a non-stream track and turns it into the info dialog, replacing
 * dialog 3 with dialog 2. The title and description always come from the item, while artist, album
 * and year come from the result.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627265TrackInfoFileListener
    implements MetadataTask.Callbacks
{

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackinfo)
    {
        // Dialog 3 is dismissed before dialog 2 is shown with the fetched details.
        audio.removeDialog(3);
        audio.clearTrackInfo();

        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the three metadata fields set to empty
        // strings.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoThumbnail();
        audio.showingTrackInfo = true;
        audio.updatePlayBase();
        audio.showDialog(2);
    }

    final AudioItem item;

    final Audio627265 audio;

    Audio627265TrackInfoFileListener(Audio627265 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
