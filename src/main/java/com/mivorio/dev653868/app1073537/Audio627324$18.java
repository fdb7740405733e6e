package com.mivorio.dev653868.app1073537;

final class Audio627324$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio627324.access$5300(outer);
        Audio627324.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio627324.access$5100(outer);
        outer.infoDialogRequested = true;
        outer.showDialog(2);
    }

    Audio627324$18(Audio627324 audio627324, AudioItem audioitem)
    {
        outer = audio627324;
        item = audioitem;
    }

    final Audio627324 outer;
    final AudioItem item;
}
