/*
 * Callback for a metadata task on a stream item: it hands the result, which may be null, to the
 * owner's getTrackInfoFromHtml2 and records failing input in lastBadHtml.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Forwards parsed track info to the owner for the given item.
 */
final class Audio627224TrackInfoStreamListener
  implements MetadataTask.Callbacks
{

  final Audio627224 owner;
  final AudioItem item;

  Audio627224TrackInfoStreamListener(Audio627224 owner, AudioItem item)
  {
    super();
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo2 trackInfo)
  {
    // A stream page that is not server information is reported as error -1.
    if (item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed))
      onError(item.uri, -1);
    owner.getTrackInfoFromHtml2(item, trackInfo);
  }

  public final void onError(String html, int code)
  {
    // The failing text is kept only for codes -3 and -1. Other error codes are ignored here.
    if (code == -3 || code == -1)
      owner.lastBadHtml = html;
  }
}
