/*
 * Runnable that fills the Audio627250 activity's info fields from one item and shows dialog 2.
 * Artist, album, year and shoutcast are set to empty strings, and showingTrackInfo is set just
 * before the dialog opens.
 */
package com.mivorio.dev653868.app1073537;

/**
 * This is the fallback when no lookup is done; it shows only the item's own title and description.
 */
final class Audio627250TrackInfoFallback implements Runnable
{

    Audio627250TrackInfoFallback(Audio627250 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio627250.access$5300(activity);
        Audio627250.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        // access$5100 runs after every info field is assigned and before showingTrackInfo becomes
        // true.
        Audio627250.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio627250 activity;
    final AudioItem item;
}
