/*
 * Passes results of a track-info request to an Audio627325 owner with the AudioItem it was made
 * for; on error it may store the returned html in the owner's lastBadHtml and otherwise drops it.
 */
package com.mivorio.dev653868.app1073537;

final class LoadCallback implements Callbacks.Callback
{
   final Audio627325 owner;

   final AudioItem item;

   LoadCallback(Audio627325 owner, AudioItem item)
   {
      super();
      this.owner = owner;
      this.item = item;
   }

   /**
    * @see Callbacks.Callback#onResult(TrackInfo2)
    */
   @Override
   public final void onResult(TrackInfo2 result)
   {
      this.owner.onTrackInfoLoaded(this.item, result);
   }

   /**
    * @see Callbacks.Callback#onError(java.lang.String, int)
    */
   @Override
   public final void onError(String html, int errorCode)
   {
      // only these error codes keep the returned text
      switch (errorCode)
      {
         case -3:
         case -1:
            // Each such error replaces the earlier text, so only the latest is kept.
            this.owner.lastBadHtml = html;
            break;
         default:
            break;
      }
   }
}
