package com.mivorio.dev653868.app1073537;

/**
 * Shows the item's own title and description with every fetched field blank, without waiting for a
 * lookup.
 */
final class Audio627313TrackInfoFallback
    implements Runnable
{

    final Audio627313 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.refreshTrackInfoMenu();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio627313TrackInfoFallback(Audio627313 audio, AudioItem item)
    {
        this$0 = audio;
        this.item = item;
    }
}
