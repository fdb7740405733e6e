/*
 * TrackInfoListener for file items of Audio627259. When tags arrive it removes dialog 3, shows the
 * track-info menu item and takes title and description from the item. Artist, album and year come
 * from the result, or are blanked when it is null, and the stream section is always cleared. Album
 * art is requested before the showing flag and button states are set, and only then does dialog 2
 * open, so buttons and flag already match the new info.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627259TrackInfoFileListener
    implements TrackInfoListener
{
    final Audio627259 activity;
    final AudioItem item;

    Audio627259TrackInfoFileListener(Audio627259 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dismisses dialog 3 before dialog 2 with the track info is shown.
        activity.removeDialog(3);
        activity.showTrackInfoMenuItem();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.downloadAlbumArt();
        // Flag and button states are set before the dialog opens so the buttons match the info
        // being shown.
        activity.showingTrackInfo = true;
        activity.setTrackButtonStates();
        activity.showDialog(2);
    }
}
