/*
 * Completion callback for a tag lookup on a file or asset track. It copies the result into the
 * activity's info fields and opens the track info dialog (id 2). The item passed at construction
 * ties the callback to one track. Saved dialog data is removed and showingTrackInfo is set before
 * showDialog, so the dialog is built from these new values and not from restored ones.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627238TrackInfoFileListener implements MetadataTask.Callbacks {
    final AudioItem item;
    final Audio627238 activity;
    Audio627238TrackInfoFileListener(Audio627238 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 info) {
        // Closes dialog 3 before dialog 2 shows the results. Title and URL come from the item, and
        // the other fields fall back to empty when info is null.
        this.activity.removeDialog(3);
        this.activity.removeIcecastDialog();
        this.activity.infoTitle = this.item.title;
        if (null != info) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // The comment is always cleared, since TrackInfo supplies no comment here.
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.uri;
        this.activity.removeSavedDialogData();
        this.activity.showingTrackInfo = true;
        // fillInTrackInfoDialog runs only after every field has been set, so the views get this
        // lookup's values and not those of the previous track.
        this.activity.fillInTrackInfoDialog();
        this.activity.showDialog(2);
    }

}
