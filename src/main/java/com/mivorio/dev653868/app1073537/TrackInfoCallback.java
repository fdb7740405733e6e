/*
 * Fills the Audio627345 track info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2. Title and description come from the item; artist, album and year
 * come from the result, or are empty when it is null.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoCallback implements TrackInfoListener
{
    final Audio627345 audio;
    final AudioItem item;

    TrackInfoCallback(Audio627345 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if(result != null)
        {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before these calls, so preparing and refreshing see the new values.
        audio.prepareTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoViews();
        audio.showDialog(2);
    }

}
