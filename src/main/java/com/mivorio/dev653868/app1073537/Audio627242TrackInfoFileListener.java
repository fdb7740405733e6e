package com.mivorio.dev653868.app1073537;

final class Audio627242TrackInfoFileListener
    implements MetadataTask.Callbacks
{

    final Audio627242 this$0;
    final AudioItem item;

    Audio627242TrackInfoFileListener(Audio627242 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    /**
     * Called with a null info when lookup yields nothing. The dialog still opens, with blank
     * artist, album and year.
     */
    @Override
    public final void onTrackInfoReady(TrackInfo2 info)
    {
        // Closes dialog 3 and clears the previous track's state before dialog 2 is filled and
        // shown.
        this$0.removeDialog(3);
        Audio627242.clearTrackInfoState(this$0);
        this$0.trackInfoTitle = item.title;
        if(info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio627242.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio627242.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
