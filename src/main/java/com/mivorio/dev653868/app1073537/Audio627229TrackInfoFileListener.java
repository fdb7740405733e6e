/*
 * Receives the result of a metadata lookup for one item and shows it. It closes dialog 3 and the
 * progress, then copies the item's title and uri, plus the result's title, artist and album, into
 * the activity. Finally it updates the views, marks the info as loaded, refreshes and opens dialog
 * 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627229TrackInfoFileListener implements MetadataTask.Callbacks
{
    final Audio627229 outer;
    final AudioItem item;

    Audio627229TrackInfoFileListener(Audio627229 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackinfo)
    {
        // Clears dialog 3 and the progress before showing the result in dialog 2.
        outer.removeDialog(3);
        outer.dismissProgress();
        // The name comes from the stored item, so it is set even when the lookup returned nothing.
        outer.itemName = item.title;
        if (trackinfo != null)
        {
            outer.trackName = trackinfo.title;
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
        } else
        {
            // Empty strings rather than null, so the views show blanks when no track info came
            // back.
            outer.trackName = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }
        // The genre is always cleared, since TrackInfo supplies none here.
        outer.trackGenre = "";
        outer.itemPath = item.uri;
        outer.updateViews();
        outer.infoLoaded = true;
        outer.refreshDisplay();
        outer.showDialog(2);
    }
}
