/*
 * Runnable that fills an Audio627337 activity's track-info fields from the AudioItem alone. It
 * blanks artist, album, year and trackInfoShoutcast, then shows dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627337TrackInfoFallback implements Runnable
{
  final AudioItem item;
  final Audio627337 audio;
  
  Audio627337TrackInfoFallback(Audio627337 audio, AudioItem item)
  {
    this.audio = audio;this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    
    Audio627337.access$5300(audio);
    Audio627337.access$5500(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    
    // access$5100 runs only after every field is set, and showingTrackInfo is raised after it.
    Audio627337.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }  
}
