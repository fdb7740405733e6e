package com.mivorio.dev653868.app1073537;

final class Audio627324$17
    implements TrackInfoCallback
{

    /**
     * Closes dialog 3, fills the info fields and shows dialog 2. A null result leaves artist,
     * album and genre empty instead of null.
     */
    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio627324.access$5300(outer);
        outer.infoTitle = item.title;
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio627324.access$5100(outer);
        // Set before access$5500 and showDialog so the request is already recorded when they run.
        outer.infoDialogRequested = true;
        Audio627324.access$5500(outer);
        outer.showDialog(2);
    }

    Audio627324$17(Audio627324 audio627324, AudioItem audioitem)
    {
        outer = audio627324;
        item = audioitem;
    }

    final Audio627324 outer;
    final AudioItem item;
}
