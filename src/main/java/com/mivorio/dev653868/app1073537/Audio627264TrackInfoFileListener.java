/*
 * TrackInfoCallback for one Audio627264 item. onTrackInfo removes dialog 3 and takes
 * trackInfoTitle and trackInfoDescription from the item, and artist, album and year from the
 * result. It clears trackInfoShoutcast and finally opens dialog 2. Calls to the activity's helpers
 * surround the field writes, and the last helper runs after showingTrackInfo is set and just
 * before showDialog.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627264TrackInfoFileListener implements TrackInfoCallback
{
    final Audio627264 activity;
    final AudioItem item;

    Audio627264TrackInfoFileListener(final Audio627264 activity, final AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed before dialog 2 is shown with the collected fields.
        activity.removeDialog(3);
        Audio627264.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year, and the item's
        // title and description.
        if (trackInfo != null)
        {
            // The result's fields are copied as given, so a non-null result with a null artist
            // stores null, not an empty string.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio627264.access$5100(activity);
        // Set before showDialog so the dialog is built as the track-info view.
        activity.showingTrackInfo = true;
        Audio627264.access$5500(activity);
        activity.showDialog(2);
    }
}
