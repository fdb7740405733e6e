/*
 * Fallback task for the track info dialog when no lookup result exists. run calls the activity's
 * static access$ helpers and writes the item's title and description with the other four fields
 * emptied, then opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class Audio627342TrackInfoFallback implements Runnable
{
    final Audio627342 activity;
    final AudioItem item;

    Audio627342TrackInfoFallback(Audio627342 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Unlike Audio627342TrackInfoFileListener, access$5500 is called before the fields are filled in.
        activity.removeDialog(3);
        Audio627342.access$5300(activity);
        Audio627342.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // access$5100 runs only after all six fields are written, and showingTrackInfo is set
        // before the dialog opens.
        Audio627342.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
