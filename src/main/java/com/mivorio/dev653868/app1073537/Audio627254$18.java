package com.mivorio.dev653868.app1073537;

final class Audio627254$18
    implements Runnable
{

    final Audio627254 this$0;
    final AudioItem val$item;

    Audio627254$18(Audio627254 audio627254, AudioItem audioitem)
    {
        this$0 = audio627254;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio627254.access$5300(this$0);
        Audio627254.access$5500(this$0);

        this$0.newTrackPath = val$item.path;
        this$0.newTrackTitle = "";
        this$0.newTrackArtist = "";
        this$0.newTrackAlbum = "";
        this$0.newTrackDescription = "";
        this$0.newTrackType = val$item.type;
        Audio627254.access$5100(this$0);
        // The pending flag is set before dialog 2 is shown.
        this$0.trackDialogPending = true;
        this$0.showDialog(2);
    }

}
