/*
 * Holds only its owner activity and writes none of the track-info fields. A failed lookup
 * therefore leaves whatever values the owner already had.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorRunnable627325 implements Runnable
{
   final Audio627325 owner;

   TrackInfoErrorRunnable627325(Audio627325 owner)
   {
      super();
      this.owner = owner;
   }

   /**
    * @see Runnable#run()
    */
   @Override
   public final void run()
   {
      // Removing the dialog first means the toast never appears while dialog 3 is still up.
      this.owner.removeDialog(3);
      // The owner activity is used as the Context for the toast.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
