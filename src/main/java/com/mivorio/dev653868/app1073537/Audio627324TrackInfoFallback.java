/*
 * Runnable that closes dialog 3 and opens track info dialog 2, filling it only from the item's
 * title and description. It also clears saved dialog data and marks the dialog as requested first.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627324TrackInfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.removeIcecastDialog();
        outer.infoTitle = item.title;
        // The other details are blanked so values left from an earlier track do not remain.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.removeSavedDialogData();
        outer.infoDialogRequested = true;
        outer.fillInTrackInfoDialog();
        outer.showDialog(2);
    }

    Audio627324TrackInfoFallback(Audio627324 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio627324 outer;
    final AudioItem item;
}
