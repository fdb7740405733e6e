/*
 * Runnable that shows the track-info dialog with only the item's own data: it removes dialog 3,
 * clears and refills the activity's track-info fields from the item's title and description,
 * refreshes the views, sets the showing flag and then shows dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627242TrackInfoFallback
    implements Runnable
{
    final Audio627242 activity;
    final AudioItem item;

    Audio627242TrackInfoFallback(Audio627242 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio627242.clearTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings, so those values come from
        // nothing but this item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio627242.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio627242.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
