package com.mivorio.dev653868.app1073537;

final class Audio627227TrackInfoFileListener implements MetadataTask.Callbacks {
    final Audio627227 this$0;
    final AudioItem item;

    Audio627227TrackInfoFileListener(Audio627227 audio, AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo) {
        // Dialog 3 is dismissed and the gathered info shown in dialog 2.
        this$0.removeDialog(3);
        this$0.removeIcecastDialog();
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoGenre = trackInfo.genre;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoUrl = item.uri;
        this$0.removeSavedDialogData();
        this$0.trackInfoLoaded = true;
        // Runs after trackInfoLoaded is set, unlike the fallback Runnable, which calls it before
        // setting the fields.
        this$0.fillInTrackInfoDialog();
        this$0.showDialog(2);
    }
}
