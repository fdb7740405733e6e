/*
 * Runnable that shows track info from the item alone when no look-up is possible. It closes dialog
 * 3 and the other progress dialog, sets the title and description, blanks the remaining fields and
 * opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627339TrackInfoFallback implements Runnable {
  final Audio627339 outer;
  final AudioItem item;
  
  Audio627339TrackInfoFallback(final Audio627339 activity, final AudioItem item) {
    this.outer = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.removeIcecastDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.removeSavedDialogData();
    outer.showingTrackInfo = true;
    outer.fillInTrackInfoDialog();
    outer.showDialog(2);
  }
}
