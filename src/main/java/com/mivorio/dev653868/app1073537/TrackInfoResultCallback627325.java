/*
 * Acts on the owner activity in one pass. It hides the previous track info and copies title and
 * description from the item, and artist, album and year from the result. It blanks the shoutcast
 * field, updates the playing item, sets the flag, hides the progress and shows dialog 2.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Fills the owner's track-info fields from the lookup result and opens dialog 2. Dialog 3 is
 * removed first.
 */
final class TrackInfoResultCallback627325 implements TrackInfoCallback
{
   final Audio627325 owner;

   final AudioItem item;

   TrackInfoResultCallback627325(Audio627325 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }


   /**
    * @see TrackInfoCallback#onTrackInfo(TrackInfo)
    */
   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      owner.removeDialog(3);
      this.owner.hideTrackInfo();
      this.owner.trackInfoTitle = this.item.title;
      // When info is null the artist, album and year are blanked, so no values from an earlier
      // track show in the dialog.
      if (info != null)
      {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      }
      else
      {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // updateItemInPlaying runs only after all six track-info fields hold their new values.
      this.owner.updateItemInPlaying();
      // This flag is set before the dialog is shown.
      this.owner.showingTrackInfo = true;
      this.owner.hideRGProgress();
      this.owner.showDialog(2);
   }
}
