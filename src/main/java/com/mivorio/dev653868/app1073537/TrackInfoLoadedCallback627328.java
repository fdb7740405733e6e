/*
 * Writes the item's and the result's values into the owner's shared track-info fields in a fixed
 * order. It removes dialog 3, requests the position, assigns and stores the fields, sets the flag,
 * saves the time and shows dialog 2.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Fills the owner's track info fields from a loaded result and then shows dialog 2 in place of
 * dialog 3.
 */
final class TrackInfoLoadedCallback627328 implements TrackInfoCallback
{
    final Audio627328 owner;
    final AudioItem item;

    TrackInfoLoadedCallback627328(Audio627328 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        owner.removeDialog(3);

        owner.requestCurrentTrackPosition();

        // The title always comes from the item, never from the lookup result.
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year fields.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked whatever the result holds, since TrackInfo supplies only
        // artist, album and year here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Fields are saved before showingTrackInfo is set and the dialog opened, so the dialog
        // reads stored values.
        Audio627328.saveTrackInfo(owner);

        owner.showingTrackInfo = true;

        owner.saveCurrentTime();
        owner.showDialog(2);
    }
}
