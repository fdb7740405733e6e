package com.mivorio.dev653868.app1073537;

final class Audio627238TrackInfoFileListener implements MetadataTask.Callbacks {
    final AudioItem item;
    final Audio627238 this$0;
    Audio627238TrackInfoFileListener(Audio627238 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 info) {
        // Closes dialog 3 before dialog 2 shows the results. Title and URL come from the item, and
        // the other fields fall back to empty when info is null.
        this.this$0.removeDialog(3);
        this.this$0.removeIcecastDialog();
        this.this$0.infoTitle = this.item.title;
        if (null != info) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoYear = info.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // The comment is always cleared, since TrackInfo supplies no comment here.
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.item.uri;
        this.this$0.removeSavedDialogData();
        this.this$0.showingTrackInfo = true;
        this.this$0.fillInTrackInfoDialog();
        this.this$0.showDialog(2);
    }

}
