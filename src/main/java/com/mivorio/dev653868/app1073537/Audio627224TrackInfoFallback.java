/*
 * Runnable that closes dialog 3 on its owner, then sets the owner's track info to the item's title
 * and description with the other fields blank, and shows dialog 2 with that info filled in.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627224TrackInfoFallback
  implements Runnable
{

  final Audio627224 owner;
  final AudioItem item;

  Audio627224TrackInfoFallback(Audio627224 owner, AudioItem item)
  {
    super();
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.removeIcecastDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.removeSavedDialogData();
    owner.showingTrackInfo = true;
    // The fields are set above before this runs, so the dialog is filled with this item's values.
    owner.fillInTrackInfoDialog();
    owner.showDialog(2);
  }
}
