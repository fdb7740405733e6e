/*
 * Shows track info for an item using only its title and description, blanking artist, album, year
 * and shoutcast; it closes dialog 3 and the loading dialog, cancels any pending request and shows
 * dialog 2.
 */
package com.mivorio.dev653868.app1073537;

final class AudioItemRunnable implements Runnable {
    final AudioItem item;
    final Audio627225 audio;

    AudioItemRunnable(Audio627225 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.dismissLoadingDialog();
        audio.cancelTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        audio.trackInfoYear = audio.trackInfoAlbum = audio.trackInfoArtist
                = audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
