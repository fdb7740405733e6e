/*
 * Builds a fallback track info display: when run, it removes dialog 3, calls clearTrackInfo on the
 * owner, and sets the owner's title and description from the item with artist, album, year and
 * Shoutcast as empty strings. It then refreshes the views, sets showingTrackInfo, and prepares and
 * shows dialog 2.
 */
package com.mivorio.dev653868.app1073537;

// Referenced classes of package com.mivorio.dev653868.app1073537:
//            Audio627314, AudioItem

final class Audio627314TrackInfoFallback
    implements Runnable
{

    Audio627314TrackInfoFallback(Audio627314 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio627314 owner;
    final AudioItem item;
}
