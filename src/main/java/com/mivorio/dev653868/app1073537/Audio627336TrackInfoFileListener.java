/*
 * Callback for a metadata task on a non-stream item of an Audio627336 activity. When tag reading
 * ends, it copies the item's title and description into the activity's info fields, along with any
 * artist, album and genre from the result. Only then is the info dialog shown.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627336TrackInfoFileListener implements MetadataTask.Callbacks {
    final Audio627336 outer;
    final AudioItem item;

    Audio627336TrackInfoFileListener(Audio627336 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo) {
        // Dialog 3 is closed and the request cancelled before dialog 2 is filled. A null trackInfo
        // still shows the dialog with empty artist, album and genre.
        this.outer.removeDialog(3);
        this.outer.cancelTrackInfoRequest();
        // The title always comes from the playlist item and never from the tags, so a track with
        // tags still shows its playlist name.
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        // Nothing on this path supplies a comment, so that field is always empty here.
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.updateTrackInfo();
        // The flag is set before the dialog refresh so the playing dialog reflects the info now
        // being shown.
        this.outer.showTrackInfo = true;
        this.outer.refreshPlayingDialog();
        this.outer.showDialog(2);
    }
}
