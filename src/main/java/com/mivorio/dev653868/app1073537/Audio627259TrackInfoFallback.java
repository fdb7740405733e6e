/*
 * Shows a basic track-info dialog when the full lookup cannot run. Dialog 3 is removed and the
 * menu item and track buttons are refreshed. Title and description are copied from the item and
 * artist, album, year and stream text are blanked. Album art is requested, the showing flag is set
 * and dialog 2 opens.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627259TrackInfoFallback
    implements Runnable
{
    final Audio627259 activity;
    final AudioItem item;

    Audio627259TrackInfoFallback(Audio627259 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.showTrackInfoMenuItem();
        activity.setTrackButtonStates();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.downloadAlbumArt();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
