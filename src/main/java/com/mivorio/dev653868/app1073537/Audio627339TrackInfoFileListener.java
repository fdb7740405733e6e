/*
 * Callback for a finished metadata lookup on one AudioItem: artist, album and year come from the
 * result, while title and description come from the item. Every shared field is rewritten on each
 * call, so nothing from an earlier track remains.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Fills the track info fields from the result and shows dialog 2 in place of dialog 3.
 */
final class Audio627339TrackInfoFileListener implements MetadataTask.Callbacks {
  final Audio627339 outer;
  final AudioItem item;
  
  Audio627339TrackInfoFileListener(final Audio627339 activity, final AudioItem item) {
    this.outer = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoReady(final TrackInfo2 trackInfo) {
    outer.removeDialog(3);
    outer.removeIcecastDialog();
    outer.trackInfoTitle = item.title;
    // A null result still shows the dialog, with empty artist, album and year.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    } 
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.removeSavedDialogData();
    outer.showingTrackInfo = true;
    // Unlike Audio627339TrackInfoFallback, fillInTrackInfoDialog runs only after every field and
    // showingTrackInfo are set.
    outer.fillInTrackInfoDialog();
    outer.showDialog(2);
  }
}
