/*
 * Shows a plain track info dialog for one item: run closes dialog 3 and the icecast dialog, keeps
 * only the item's title and URI, blanks the other fields, then opens dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627238TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio627238 activity;
    Audio627238TrackInfoFallback(Audio627238 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.removeIcecastDialog();
        this.activity.infoTitle = this.item.title;
        // The other fields are blanked so values left from an earlier track are not shown with
        // this one.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.uri;
        this.activity.removeSavedDialogData();
        this.activity.showingTrackInfo = true;
        // The fields are set before this call and before showDialog, so the dialog is filled with
        // this item's values.
        this.activity.fillInTrackInfoDialog();
        this.activity.showDialog(2);
    }

}
