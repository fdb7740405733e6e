/*
 * LastFMCallback for one item that turns a lookup result into the Audio627250 activity's info
 * fields and opens dialog 2. The calls run in this order: close dialog 3, access$5300, copy the
 * fields, access$5100, set showingTrackInfo, access$5500, then showDialog(2). The activity and
 * item are fixed at construction, so a new listener is needed for each lookup.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627250TrackInfoFileListener implements LastFMCallback
{

    Audio627250TrackInfoFileListener(Audio627250 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before dialog 2 shows the track info.
        activity.removeDialog(3);
        Audio627250.access$5300(activity);
        activity.infoTitle = item.title;
        // With no TrackInfo result, the artist, album and year fields are cleared, so the dialog
        // does not show values left over from a previous track.
        if(trackinfo != null)
        {
            // The TrackInfo values are copied unchanged, so a null artist, album or year inside a
            // non-null result stays null.
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The Shoutcast field is always cleared, and the description always comes from the item
        // rather than the lookup.
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        Audio627250.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio627250.access$5500(activity);
        activity.showDialog(2);
    }

    final Audio627250 activity;
    final AudioItem item;
}
