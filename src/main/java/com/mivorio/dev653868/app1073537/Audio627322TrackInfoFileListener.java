/*
 * Listener tied to one playlist item and its activity, handed to a metadata task so the result
 * lands in that activity's track info fields. The item always supplies the title and description,
 * while the task's result supplies only artist, album and year.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627322TrackInfoFileListener
implements TrackInfoCallback
{
    final Audio627322 audio;
    final AudioItem item;

    Audio627322TrackInfoFileListener( Audio627322 activity, AudioItem audioItem )
    {
        this.audio = activity;
        this.item = audioItem;
    }

    /**
     * Fills the track info fields and shows dialog 2 in place of dialog 3; when trackInfo is null,
     * artist, album and year are left blank.
     */
    @Override
    public final void onTrackInfoLoaded( final TrackInfo trackInfo )
    {
        audio.removeDialog( 3 );

        Audio627322.access$5300( audio );

        audio.trackInfoTitle= item.title;
        if ( trackInfo != null )
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This callback never supplies shoutcast data, so the field is cleared to avoid showing a
        // previous track's value.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio627322.access$5100( audio );

        audio.showingTrackInfo = true;
        Audio627322.access$5500( audio );
        audio.showDialog( 2 );
    }
}
