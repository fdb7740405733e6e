/*
 * Rewrites the owner activity's shared track-info fields from the item alone. Dialog 3 is removed
 * and the fields are reset and shown in the views. Then the title and description come from the
 * item, and the shoutcast field is blanked too. The playback icon, the flag and dialog 2 follow,
 * in that order.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Shows track info with only title and description, leaving artist, album and year empty.
 */
final class ShowTrackInfoRunnable627335 implements Runnable
{
    final Audio627335 outer;
    final AudioItem item;
    
    ShowTrackInfoRunnable627335(Audio627335 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);

        outer.resetTrackInfo();
        // Views are updated before the new fields are set, so they show the reset values until the
        // dialog is built.
        outer.updateTrackInfoViews();
        
        outer.trackInfoTitle = item.title;
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // showingTrackInfo is set only after every field is assigned, just before showDialog(2).
        outer.setPlaybackStateIcon();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
