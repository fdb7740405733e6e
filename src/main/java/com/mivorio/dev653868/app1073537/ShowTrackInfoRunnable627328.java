/*
 * Runs as a task against the owner activity and overwrites its shared track-info fields. It
 * removes dialog 3, requests the track position and saves the time. It then sets all six fields,
 * stores them with saveTrackInfo, and only then sets the flag and shows dialog 2.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Shows dialog 2 with only the item's own title and description; every looked-up field is left
 * empty.
 */
final class ShowTrackInfoRunnable627328 implements Runnable {
    final Audio627328 owner;
    final AudioItem item;

    ShowTrackInfoRunnable627328(Audio627328 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.requestCurrentTrackPosition();
        // Here the time is saved before the fields are filled, unlike TrackInfoLoadedCallback627328,
        // which saves it just before showing the dialog.
        owner.saveCurrentTime();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // saveTrackInfo runs after every one of the six fields is assigned, so it sees the new
        // values for all of them.
        Audio627328.saveTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
