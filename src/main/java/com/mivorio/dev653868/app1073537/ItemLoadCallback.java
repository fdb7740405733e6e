/*
 * Passes download callbacks for one AudioItem to its Audio627345: a loaded TrackInfo2 goes to
 * showTrackInfo with that item, and onItemStatus may keep the returned HTML.
 */
package com.mivorio.dev653868.app1073537;

final class ItemLoadCallback implements Callbacks.DownloadListener2
{
    final Audio627345 audio;
    final AudioItem item;

    ItemLoadCallback(Audio627345 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(TrackInfo2 result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onItemStatus(String html, int code)
    {
        // Codes -3 and -1 record the HTML in lastBadHtml; all other codes are ignored.
        if (code == -3 || code == -1)
            audio.lastBadHtml = html;
    }

}
