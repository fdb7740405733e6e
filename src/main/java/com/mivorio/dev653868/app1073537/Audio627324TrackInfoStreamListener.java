/*
 * Callback for a stream lookup on Audio627324. It may first record a failure message on the owner,
 * then always passes the result, whatever it is, to getTrackInfoFromHtml2 along with the item.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Forwards track info for one item to the owning Audio627324.
 */
final class Audio627324TrackInfoStreamListener
    implements MetadataTask.Callbacks
{

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo)
    {
        // A stream page that is not server information is reported as error -1.
        if (item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed))
        {
            // The item's URI is passed as the message rather than page text, so trackInfoMessage
            // ends up holding that URI.
            onStatus(item.uri, -1);
        }
        outer.getTrackInfoFromHtml2(item, trackInfo);
    }

    public final void onStatus(String message, int code)
    {
        // Only the statuses -3 and -1 store their message; every other status is ignored.
        if (code == -3 || code == -1)
        {
            outer.trackInfoMessage = message;
        }
    }

    Audio627324TrackInfoStreamListener(Audio627324 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio627324 outer;
    final AudioItem item;
}
