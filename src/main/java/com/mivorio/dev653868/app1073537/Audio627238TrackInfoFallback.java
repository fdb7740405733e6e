package com.mivorio.dev653868.app1073537;

final class Audio627238TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio627238 this$0;
    Audio627238TrackInfoFallback(Audio627238 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.removeIcecastDialog();
        this.this$0.fillInTrackInfoDialog();
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.item.uri;
        this.this$0.removeSavedDialogData();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

}
