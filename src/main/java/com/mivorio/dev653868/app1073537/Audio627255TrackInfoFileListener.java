/*
 * Turns a metadata result for one AudioItem into Audio627255's dialog 2. The item always supplies
 * title and description, the result supplies artist, album and year, and the stream-server field
 * is always blank.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627255TrackInfoFileListener implements MetadataTask.Callbacks {
  final AudioItem item;
  final Audio627255 outer;
  
  Audio627255TrackInfoFileListener(Audio627255 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoReady(TrackInfo2 trackInfo) {
    // Dialog 3 is closed first, and the info is cleared before the new values are filled in and
    // dialog 2 is shown.
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackTitle = item.title;
    // A null trackInfo still shows the dialog, with the title and description but empty artist,
    // album and year.
    if (trackInfo != null) {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackYear = trackInfo.year;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.updateTrackInfo();
    outer.showingTrackInfo = true;
    // Here prepareTrackInfoDialog runs after all fields and showingTrackInfo are set, just before
    // showDialog(2).
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
