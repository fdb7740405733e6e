/*
 * Stream metadata callback: every result, null or not, goes to getTrackInfoFromHtml2 on the
 * activity together with the item. For a live stream, a missing or undisplayed result is first
 * passed to onError, which records the item's uri as lastBadUrl.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627260TrackInfoStreamListener implements MetadataTask.Callbacks {
    final Audio627260 activity;
    final AudioItem item;

    Audio627260TrackInfoStreamListener(Audio627260 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo)
    {
        // A stream page that is not server information is reported as error -1.
        if (item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed))
        {
            onError(item.uri, -1);
        }
        activity.getTrackInfoFromHtml2(item, trackInfo);
    }

    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 mark the URL as bad; other codes are ignored.
        if (code == -3 || code == -1)
            activity.lastBadUrl = url;
    }
}
