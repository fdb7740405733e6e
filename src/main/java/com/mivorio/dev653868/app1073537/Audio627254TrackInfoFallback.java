package com.mivorio.dev653868.app1073537;

final class Audio627254TrackInfoFallback
    implements Runnable
{

    final Audio627254 this$0;
    final AudioItem item;

    Audio627254TrackInfoFallback(Audio627254 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.removeIcecastDialog();
        this$0.fillInTrackInfoDialog();

        this$0.newTrackPath = item.uri;
        this$0.newTrackTitle = "";
        this$0.newTrackArtist = "";
        this$0.newTrackAlbum = "";
        this$0.newTrackDescription = "";
        this$0.newTrackType = item.type;
        this$0.removeSavedDialogData();
        // The pending flag is set before dialog 2 is shown.
        this$0.trackDialogPending = true;
        this$0.showDialog(2);
    }

}
