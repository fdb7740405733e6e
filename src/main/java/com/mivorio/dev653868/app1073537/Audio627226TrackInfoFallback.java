package com.mivorio.dev653868.app1073537;

/**
 * Shows the track-info dialog with only the item's own title and description, blanking the other
 * fields.
 */
final class Audio627226TrackInfoFallback
        implements Runnable {
    final Audio627226 this$0;
    final AudioItem audioItem;

    Audio627226TrackInfoFallback(Audio627226 audio,
                                   AudioItem audioItem) {
        this$0 = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = audioItem.title;
        // The shoutcast field is blanked here as well, the same as in the callback path.
        this$0.trackInfoArtist =
                this$0.trackInfoAlbum = this$0.trackInfoYear = this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
