/*
 * Metadata-lookup callback bound to one activity and one audio item; it turns the result into the
 * activity's new-track fields and opens dialog 2. Unlike the fallback runnable, it fills the
 * dialog only after all fields are set.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627254TrackInfoFileListener
    implements MetadataTask.Callbacks
{

    final Audio627254 activity;
    /**
     * Supplies the path and type; these are kept even when the lookup returns null.
     */
    final AudioItem item;

    Audio627254TrackInfoFileListener(Audio627254 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Callback for a track-info lookup; it closes dialog 3 and fills the new-track fields, using
     * empty strings when no info came back.
     */
    @Override
    public final void onTrackInfoReady(TrackInfo2 trackinfo)
    {
        activity.removeDialog(3);
        activity.removeIcecastDialog();
        activity.newTrackPath = item.uri;
        if(trackinfo != null)
        {
            // Values are copied as given, so a non-null result with a null title leaves
            // newTrackTitle null rather than empty.
            activity.newTrackTitle = trackinfo.title;
            activity.newTrackArtist = trackinfo.artist;
            activity.newTrackAlbum = trackinfo.album;
        } else
        {
            activity.newTrackTitle = "";
            activity.newTrackArtist = "";
            activity.newTrackAlbum = "";
        }
        activity.newTrackDescription = "";
        // Path and type always come from the item, whatever the lookup returned.
        activity.newTrackType = item.type;
        activity.removeSavedDialogData();
        activity.trackDialogPending = true;
        activity.fillInTrackInfoDialog();
        // The pending flag is set before dialog 2 is shown.
        activity.showDialog(2);
    }
}
