/*
 * Runnable that closes dialog 3 and the owner's track-info and progress displays, fills the
 * owner's track-info fields from one item (only title and description), updates the playing item,
 * then shows dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class ShowTrackInfoRunnable implements Runnable
{
   final Audio627325 owner;
   final AudioItem item;

   ShowTrackInfoRunnable(Audio627325 owner, AudioItem item)
   {
      super();
      this.owner = owner;
      this.item = item;
   }


   /**
    * @see Runnable#run()
    */
   @Override
   public final void run()
   {
      this.owner.removeDialog(3);
      this.owner.hideTrackInfo();
      this.owner.hideRGProgress();
      owner.trackInfoTitle = this.item.title;
      // Blanking these keeps values left from an earlier track from showing with this item.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateItemInPlaying();
      // Set before the dialog opens, so any check of this flag while dialog 2 is showing sees
      // true.
      owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
