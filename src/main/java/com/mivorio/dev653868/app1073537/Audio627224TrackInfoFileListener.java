/*
 * Callback for a metadata task on a file item: when the result arrives, it copies the item's title
 * and description plus any parsed artist, album and year onto the owner, then fills and opens
 * track-info dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627224TrackInfoFileListener
  implements MetadataTask.Callbacks
{

  final Audio627224 owner;
  final AudioItem item;

  Audio627224TrackInfoFileListener(Audio627224 owner, AudioItem item)
  {
    super();
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo2 trackinfo)
  {
    // Dialog 3 is dismissed before dialog 2 shows the info. A null trackinfo leaves artist, album
    // and year as empty strings.
    owner.removeDialog(3);
    owner.removeIcecastDialog();
    // Title and description always come from the item, not from the metadata result, so they are
    // set even when trackinfo is null.
    owner.trackInfoTitle = item.title;
    if (trackinfo != null)
    {
      owner.trackInfoArtist = trackinfo.artist;
      owner.trackInfoAlbum = trackinfo.album;
      owner.trackInfoYear = trackinfo.year;
    } else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared for this source, so stale stream data is not shown.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Saved dialog data is dropped so the dialog shows these new values and not restored ones.
    owner.removeSavedDialogData();
    owner.showingTrackInfo = true;
    owner.fillInTrackInfoDialog();
    owner.showDialog(2);
  }
}
