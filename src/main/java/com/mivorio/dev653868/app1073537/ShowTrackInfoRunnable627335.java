/*
 * Copies an audio item's title and description into the outer activity's track-info fields and
 * blanks the rest. It then swaps dialog 3 for dialog 2 and marks the info as showing.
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
        
        outer.trackInfoTitle = item.title;
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.setPlaybackStateIcon();
        // Set before updateTrackInfoViews and showDialog, so both see the info as shown.
        outer.showingTrackInfo = true;
        outer.updateTrackInfoViews();
        outer.showDialog(2);
    }
}
