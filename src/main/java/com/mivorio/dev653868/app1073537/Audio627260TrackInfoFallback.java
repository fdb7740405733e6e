package com.mivorio.dev653868.app1073537;

final class Audio627260TrackInfoFallback implements Runnable {
    final Audio627260 this$0;
    final AudioItem item;

    Audio627260TrackInfoFallback(Audio627260 activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.removeIcecastDialog();
        this$0.fillInTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.removeSavedDialogData();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
