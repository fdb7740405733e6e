package com.mivorio.dev653868.app1073537;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class Audio627342TrackInfoFallback implements Runnable
{
    final Audio627342 this$0;
    final AudioItem item;

    Audio627342TrackInfoFallback(Audio627342 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Unlike Audio627342TrackInfoFileListener, access$5500 is called before the fields are filled in.
        this$0.removeDialog(3);
        Audio627342.access$5300(this$0);
        Audio627342.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio627342.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
