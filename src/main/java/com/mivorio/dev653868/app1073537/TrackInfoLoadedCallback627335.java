/*
 * Fills the activity's track-info fields from a metadata result and then opens the dialog with ID
 * 2. A null result sets artist, album and year to empty strings, so the dialog still opens with
 * the item's title and description.
 */
package com.mivorio.dev653868.app1073537;

final class TrackInfoLoadedCallback627335 implements MetadataTask.Callbacks
{
    final Audio627335 outer;            // This Android activity
    final AudioItem item;
    
    TrackInfoLoadedCallback627335(Audio627335 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfoReady(TrackInfo2 info)
    {
        // The dialog with ID 3 is removed and the fields are reset before filling, so no value
        // from an earlier track is left over.
        outer.removeDialog(3);

        outer.resetTrackInfo();

        outer.trackInfoTitle = item.title;
        if (info != null)
        {
            // Load in the values we've got
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else
        {
            // No luck
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.setPlaybackStateIcon();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoViews();
        outer.showDialog(2);
    }
}
