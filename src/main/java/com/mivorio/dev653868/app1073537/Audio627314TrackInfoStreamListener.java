/*
 * Callbacks.Callback for one item. Each fetched result, null included, is handed to
 * showTrackInfoDialog together with the item. A fetch error may store its HTML on the owner as
 * lastBadHtml, and never opens a dialog.
 */
package com.mivorio.dev653868.app1073537;

// Referenced classes of package com.mivorio.dev653868.app1073537:
//            Audio627314, TrackInfo2, Callbacks, AudioItem

final class Audio627314TrackInfoStreamListener
    implements Callbacks.Callback
{

    Audio627314TrackInfoStreamListener(Audio627314 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemFetched(TrackInfo2 trackInfo)
    {
        // trackInfo is not checked here; the owner receives it as it is.
        owner.showTrackInfoDialog(item, trackInfo);
        return;
    }

    @Override
    public final void onFetchError(String html, int code)
    {
        // Only error codes -3 and -1 keep the HTML for the owner; other codes are ignored.
        if (code == -3 || code == -1)
            owner.lastBadHtml = html;
    }

    final Audio627314 owner;
    final AudioItem item;
}
