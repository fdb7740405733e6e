package com.mivorio.dev653868.app1073537;

final class Audio627227TrackInfoFallback implements Runnable {
    final Audio627227 this$0;
    final AudioItem item;

    Audio627227TrackInfoFallback(Audio627227 audio, AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no metadata: only the item's title and URL are shown, and the other fields
        // are cleared.
        this$0.removeDialog(3);
        this$0.removeIcecastDialog();
        this$0.fillInTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoUrl = item.uri;
        this$0.removeSavedDialogData();
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }
}
