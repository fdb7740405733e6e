/*
 * Links a stream lookup for one Audio627264 item to its activity. The item is fixed at
 * construction and travels with every result, so the activity can match a late result to its
 * track. The two callbacks share no state other than the activity's lastBadHtml.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Stream callback for one item; records HTML error text and forwards track info to the activity.
 */
final class Audio627264TrackInfoStreamListener implements Callbacks.Callback
{
    final Audio627264 activity;
    final AudioItem item;

    Audio627264TrackInfoStreamListener(final Audio627264 activity, final AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String errorText, int errorNumber)
    {
        // Only error codes -3 and -1 keep the error text; other errors are ignored.
        if ((errorNumber == -3) || (errorNumber == -1))
            activity.lastBadHtml = errorText;
    }

    @Override
    public final void onTrackInfo(StreamTrackInfo trackInfo)
    {
        Audio627264.access$3300(activity, item, trackInfo);
    }
}
