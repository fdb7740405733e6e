package com.mivorio.dev653868.app1073537;

// Referenced classes of package com.mivorio.dev653868.app1073537:
//            Audio627314, TrackInfo2, Callbacks, AudioItem

final class Audio627314TrackInfoStreamListener
    implements Callbacks.Callback
{

    Audio627314TrackInfoStreamListener(Audio627314 audio627314, AudioItem audioitem)
    {
        this.owner = audio627314;
        this.item = audioitem;
    }

    @Override
    public final void onItemFetched(TrackInfo2 trackinfo2)
    {
        owner.showTrackInfoDialog(item, trackinfo2);
        return;
    }

    @Override
    public final void onFetchError(String s, int ik)
    {
        // Only error codes -3 and -1 keep the text s for the owner; other codes are ignored.
        if (ik == -3 || ik == -1)
            owner.lastBadHtml = s;
        return;
    }

    final Audio627314 owner;
    final AudioItem item;
}
