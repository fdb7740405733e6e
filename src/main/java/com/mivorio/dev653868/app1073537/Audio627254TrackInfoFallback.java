/*
 * Posted to the activity's handler when an asset's details cannot be opened, it swaps the progress
 * dialog (id 3) for the track info dialog (id 2), filling the activity's new-track fields with
 * only the item's uri and type and blank text for title, artist, album and description.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627254TrackInfoFallback
    implements Runnable
{

    final Audio627254 activity;
    final AudioItem item;

    Audio627254TrackInfoFallback(Audio627254 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.removeIcecastDialog();

        activity.newTrackPath = item.uri;
        activity.newTrackTitle = "";
        activity.newTrackArtist = "";
        activity.newTrackAlbum = "";
        activity.newTrackDescription = "";
        activity.newTrackType = item.type;
        activity.removeSavedDialogData();
        // The pending flag is set before dialog 2 is shown.
        activity.trackDialogPending = true;
        activity.fillInTrackInfoDialog();
        activity.showDialog(2);
    }

}
