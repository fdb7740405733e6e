/*
 * Runnable for one item that opens dialog 2 when no lookup result is available. It removes dialog
 * 3, resets the owner's track info and prepares the dialog. It then fills the title and
 * description from the item, blanks the other fields, and refreshes the views before showing.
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
        // Unlike the callback version, the dialog is prepared before the fields are filled; the
        // refreshTrackInfoViews call below is what puts the values into the views.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Only the item's title and description are known here; the other fields are blanked.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        // showingTrackInfo is set after the views are refreshed and just before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio627314 owner;
    final AudioItem item;
}
