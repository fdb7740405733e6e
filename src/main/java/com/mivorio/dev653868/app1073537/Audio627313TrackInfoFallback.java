/*
 * Runnable bound to one activity and one item. run clears the activity's track info and refreshes
 * its menu, writes the item's title and description into the info fields, pushes them to the
 * views, and opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Shows the item's own title and description with every fetched field blank, without waiting for a
 * lookup.
 */
final class Audio627313TrackInfoFallback
    implements Runnable
{

    final Audio627313 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Clearing comes first, so the assignments below are the final value of each field.
        activity.clearTrackInfo();
        activity.refreshTrackInfoMenu();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields are pushed to the views only after all six are assigned.
        activity.showTrackInfoFields();
        // The flag is set after the views are filled and before the dialog opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio627313TrackInfoFallback(Audio627313 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }
}
