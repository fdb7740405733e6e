/*
 * Callback for a stream info lookup on one AudioItem: a live stream whose result is null or not
 * displayed is recorded through onError with its uri and code -1, and the result is then forwarded
 * to the activity.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Passes a track info result on to the activity for the item it was made for.
 */
final class Audio627339TrackInfoStreamListener implements MetadataTask.Callbacks {
  final Audio627339 outer;
  final AudioItem item;
  
  Audio627339TrackInfoStreamListener(final Audio627339 activity, final AudioItem item) {
    this.outer = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoReady(TrackInfo2 trackInfo) {
    // A stream page that is not server information is reported as error -1.
    if (item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed)) {
      onError(item.uri, -1);
    }
    // getTrackInfoFromHtml2 runs after the -1 report as well, and a null trackInfo is handed over
    // unchanged.
    this.outer.getTrackInfoFromHtml2(item, trackInfo);
  }

  public final void onError(final String message, final int errorCode) {
    // Only error codes -3 and -1 keep the message; other errors are ignored.
    if (errorCode == -3 || errorCode == -1)
      this.outer.lastBadHtml = message;
  }
}
