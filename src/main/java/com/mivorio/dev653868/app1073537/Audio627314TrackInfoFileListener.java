/*
 * TrackInfoCallback for one item that turns a lookup result into owner fields and opens dialog 2
 * on the owner. The result supplies only artist, album and year. The title and description always
 * come from the item, and the shoutcast field is always emptied.
 */
package com.mivorio.dev653868.app1073537;

// Referenced classes of package com.mivorio.dev653868.app1073537:
//            Audio627314, TrackInfoCallback, TrackInfo, AudioItem

final class Audio627314TrackInfoFileListener
    implements TrackInfoCallback
{

    Audio627314TrackInfoFileListener(Audio627314 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        owner.removeDialog(3);
        // clearTrackInfo runs before any field is assigned, so none of the values set below is
        // reset by it.
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year and the item's
        // own title and description.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always blank here, whatever the result holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are refreshed before the dialog is prepared and shown, so it opens with the new
        // values.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        return;
    }

    final Audio627314 owner;
    final AudioItem item;
}
