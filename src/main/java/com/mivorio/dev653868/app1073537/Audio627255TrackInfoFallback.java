/*
 * Fallback task posted to the outer screen's queue: it removes dialog 3, replaces the outer track
 * fields with this item's title and description, empties the other fields, marks track info as
 * showing and then shows dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627255TrackInfoFallback implements Runnable {
  final AudioItem item;
  final Audio627255 outer;
  
  Audio627255TrackInfoFallback(Audio627255 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackTitle = this.item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = this.item.description;
    outer.updateTrackInfo();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
