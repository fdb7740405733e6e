/*
 * Callback for a non-stream Audio627337 item. It takes artist, album and year from a TrackInfo,
 * keeps the item's own title and description, and swaps progress dialog 3 for info dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627337TrackInfoFileListener implements TrackInfoCallback
{
  final AudioItem item;
  final Audio627337 audio;
  
  Audio627337TrackInfoFileListener(Audio627337 audio, AudioItem item)
  {
    this.audio = audio;this.item = item;
  }
  
  /**
   * Replaces dialog 3 with track info dialog 2; when trackInfo is null the artist, album and year
   * fields are set to empty strings so values from the previous track are not shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
       
    Audio627337.access$5300(audio);
    // The title always comes from the item, even when the TrackInfo carries tags.
    audio.trackInfoTitle = item.title;
    if (trackInfo != null)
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
    // There is no Shoutcast data on this path, so the field is always cleared.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    
    Audio627337.access$5100(audio);
    audio.showingTrackInfo = true;

    // Here access$5500 runs after showingTrackInfo is set. The fallback runnable calls it before
    // the fields are filled.
    Audio627337.access$5500(audio);     
    audio.showDialog(2);
  }
}
