/*
 * Listener for a stream track info lookup tied to one item. Results are passed straight on to the
 * activity together with that item, and errors can only update the activity's lastBadUrl field.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Receives the result of a track info request for an audio item.
 */
final class Audio627342TrackInfoStreamListener implements TrackInfo2Loader.Callback
{
    /**
     * Holds the activity until the request finishes.
     */
    final Audio627342 activity;
    final AudioItem item;

    Audio627342TrackInfoStreamListener(Audio627342 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result)
    {
        // Every result, null included, goes to access$3300 with this listener's item, and no check
        // on the result is made here.
        Audio627342.access$3300(activity, item, result);
    }

    /**
     * Stores url in lastBadUrl only for codes -1 and -3; every other error code leaves it
     * unchanged.
     */
    @Override
    public final void onError(String url, int errorCode)
    {
        // only these error codes remember the failing value
        if (errorCode == -1 || errorCode == -3)
        {
            activity.lastBadUrl = url;
        }
    }
}
