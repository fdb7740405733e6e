/*
 * Fetcher callback for stream items of Audio627259. Any result, null included, goes straight to
 * showTrackInfo together with the item. An error never shows anything here; at most it records the
 * URL as bad.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627259TrackInfoStreamListener
    implements TrackInfoFetcher.Callback
{
    final Audio627259 activity;
    final AudioItem item;

    Audio627259TrackInfoStreamListener(Audio627259 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 record the URL as bad; other errors are ignored.
        if (errorCode == -3 || errorCode == -1)
            activity.lastBadUrl = url;
    }
}
