/*
 * Receives a metadata result for one AudioItem of Audio627255 and hands it to onTrackInfoReceived.
 * For a live stream whose result is null or not displayed, it first records the URI as lastBadUrl.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627255TrackInfoStreamListener implements MetadataTask.Callbacks {
  final AudioItem item;
  final Audio627255 outer;
  
  Audio627255TrackInfoStreamListener(Audio627255 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo2 trackInfo) {
    // A stream page that is not server information is reported as error -1.
    if (this.item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed)) {
      onResponse(this.item.uri, -1);
    }
    // The result is forwarded even after the URI was marked, so the caller always gets its
    // callback, possibly with null.
    outer.onTrackInfoReceived(this.item, trackInfo);
  }

  public final void onResponse(String url, int httpResponseCode) {
    // Only the codes -3 and -1 record the URL as bad. Every other response code leaves lastBadUrl
    // unchanged.
    if (httpResponseCode == -3 || httpResponseCode == -1)
      outer.lastBadUrl = url;
  }
}
