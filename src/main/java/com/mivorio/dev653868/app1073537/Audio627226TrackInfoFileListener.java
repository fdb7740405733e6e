package com.mivorio.dev653868.app1073537;

/**
 * Fills the track-info fields from the result and replaces dialog 3 with dialog 2.
 */
final class Audio627226TrackInfoFileListener
        implements TrackInfoCallback {
    final Audio627226 this$0;
    final AudioItem audioItem;

    Audio627226TrackInfoFileListener(Audio627226 audio,
                                   AudioItem audioItem) {
        this$0 = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both never appear at once.
        this$0.removeDialog(3);
        this$0.getTrackInfoSettings();
        this$0.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks artist, album and year, so values from an earlier track are not
            // shown.
            this$0.trackInfoArtist =
                    this$0.trackInfoAlbum = this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.setTrackInfoLabelText();
        this$0.showingTrackInfo = true;
        this$0.setupTrackInfoListeners();
        this$0.showDialog(2);
    }
}
