package com.mivorio.dev653868.app1073537;

final class Audio627227$17 implements TrackInfoCallback {
    final Audio627227 this$0;
    final AudioItem val$item;

    Audio627227$17(Audio627227 audio, AudioItem audioItem) {
        this$0 = audio;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed and the gathered info shown in dialog 2.
        this$0.removeDialog(3);
        Audio627227.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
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
        this$0.trackInfoUrl = val$item.url;
        Audio627227.access$5100(this$0);
        this$0.trackInfoLoaded = true;
        // Runs after trackInfoLoaded is set, unlike the fallback Runnable, which calls it before
        // setting the fields.
        Audio627227.access$5500(this$0);
        this$0.showDialog(2);
    }
}
