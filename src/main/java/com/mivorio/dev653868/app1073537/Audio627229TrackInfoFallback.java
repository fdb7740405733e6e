/*
 * Posted task that ends a track info lookup that could not run: it closes dialog 3 and the
 * progress, refreshes the display, and fills the activity's fields with the item's title, its uri
 * and blank tags. It then marks the info as loaded and opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627229TrackInfoFallback implements Runnable
{
    final Audio627229 outer;
    final AudioItem item;

    Audio627229TrackInfoFallback(Audio627229 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.dismissProgress();
        outer.refreshDisplay();
        outer.itemName = item.title;
        // Fills the same fields as the callback with empty track data, so dialog 2 still opens
        // when no info is available.
        outer.trackName = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.itemPath = item.uri;
        outer.updateViews();
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
