/*
 * Fallback Runnable for Audio627264, built with the activity and one AudioItem. run closes dialog
 * 3 and calls the activity's helpers before and after it fills the trackInfo fields. It then sets
 * showingTrackInfo and opens dialog 2, so the dialog opens only once every field holds a string.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627264TrackInfoFallback
    implements Runnable
{
    final Audio627264 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same display as the track-info callback but with all looked-up fields blank, using only
        // the item's own title and description.
        activity.removeDialog(3);
        Audio627264.access$5300(activity);
        Audio627264.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio627264.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio627264TrackInfoFallback(Audio627264 tmpthis, AudioItem item)
    {
        activity = tmpthis;
        this.item = item;
    }
}
