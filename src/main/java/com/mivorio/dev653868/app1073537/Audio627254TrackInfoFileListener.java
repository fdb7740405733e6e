package com.mivorio.dev653868.app1073537;

final class Audio627254TrackInfoFileListener
    implements MetadataTask.Callbacks
{

    final Audio627254 this$0;
    final AudioItem item;

    Audio627254TrackInfoFileListener(Audio627254 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    /**
     * Callback for a track-info lookup; it closes dialog 3 and fills the new-track fields, using
     * empty strings when no info came back.
     */
    @Override
    public final void onTrackInfoReady(TrackInfo2 trackinfo)
    {
        this$0.removeDialog(3);
        this$0.removeIcecastDialog();
        this$0.newTrackPath = item.uri;
        if(trackinfo != null)
        {
            this$0.newTrackTitle = trackinfo.title;
            this$0.newTrackArtist = trackinfo.artist;
            this$0.newTrackAlbum = trackinfo.album;
        } else
        {
            this$0.newTrackTitle = "";
            this$0.newTrackArtist = "";
            this$0.newTrackAlbum = "";
        }
        this$0.newTrackDescription = "";
        // Path and type always come from the item, whatever the lookup returned.
        this$0.newTrackType = item.type;
        this$0.removeSavedDialogData();
        this$0.trackDialogPending = true;
        this$0.fillInTrackInfoDialog();
        // The pending flag is set before dialog 2 is shown.
        this$0.showDialog(2);
    }
}
