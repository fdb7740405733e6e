package com.mivorio.dev653868.app1073537;

/**
 * Forwards parsed track info to the owner for the given item.
 */
final class Audio627224$16
  implements TrackInfoDownloader.DownloadListener2
{

  final Audio627224 owner;
  final AudioItem item;

  Audio627224$16(Audio627224 audio627224, AudioItem audioitem)
  {
    super();
    owner = audio627224;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackinfo2)
  {
    owner.getTrackInfoFromHtml2(item, trackinfo2);
  }

  @Override
  public final void onError(String s, int i)
  {
    // The failing text is kept only for codes -3 and -1. Other error codes are ignored here.
    if (i == -3 || i == -1)
      owner.lastBadHtml = s;
  }
}
