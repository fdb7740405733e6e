/*
 * Callback for a stream Audio627337 item. Results go unchanged to access$3300 together with the
 * item, and some warnings record the URL in lastBadHtml.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627337TrackInfoStreamListener implements Callbacks.Callback
{
  final AudioItem item;
  final Audio627337 audio;
  
  Audio627337TrackInfoStreamListener(Audio627337 audio, AudioItem item)
  {
    this.audio = audio;this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    Audio627337.access$3300(audio, item, trackInfo);
  }
  
  @Override
  public final void onItemWarning(String url, int errorCode)
  {
    // Only warning codes -3 and -1 record the URL; all other codes are ignored.
    if (errorCode == -3 || errorCode == -1)
      audio.lastBadHtml = url;
  }
}
