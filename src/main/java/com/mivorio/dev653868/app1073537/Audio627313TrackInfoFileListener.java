package com.mivorio.dev653868.app1073537;

/**
 * Shows fetched track info for the item, falling back to blank fields when no info came back.
 */
final class Audio627313TrackInfoFileListener
    implements TrackInfoCallback
{

    final Audio627313 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 opens so both never show at once.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast info never applies here, so it is always cleared.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoMenu();
        this$0.showDialog(2);
    }

    Audio627313TrackInfoFileListener(Audio627313 audio, AudioItem item)
    {
        this$0 = audio;
        this.item = item;
    }
}
