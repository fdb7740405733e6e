/*
 * Callback that carries a finished file metadata lookup into the activity. It closes dialog 3,
 * takes the title and description from the item and the artist, album and year from the result,
 * and calls the activity's static access$ helpers around the writes. It then sets showingTrackInfo
 * and opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627342TrackInfoFileListener
    implements TrackInfoCallback
{
    final Audio627342 activity;
    final AudioItem item;

    Audio627342TrackInfoFileListener(Audio627342 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dismisses dialog 3 before dialog 2 shows the results.
        activity.removeDialog(3);
        Audio627342.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null info still opens the dialog, with empty artist, album and year.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio627342.access$5100(activity);
        activity.showingTrackInfo = true;
        // Here access$5500 runs after the fields and flag are set, just before the dialog opens.
        Audio627342.access$5500(activity);
        activity.showDialog(2);
    }
}
