/*
 * Callbacks.Callback for one item. Every result goes straight to the activity's showTrackInfo,
 * including null. onError is separate and only touches lastBadUrl, so an error never opens or
 * closes a dialog by itself.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Track info callback bound to one item; a failed lookup remembers the URL on the activity.
 */
final class Audio627313TrackInfoStreamListener
    implements Callbacks.Callback
{

    final Audio627313 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 trackInfo)
    {
        // A null or empty result is passed on unchanged, together with the bound item.
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the URL; other error codes are ignored.
        if (code == -3 || code == -1)
        {
            activity.lastBadUrl = url;
        }
    }

    Audio627313TrackInfoStreamListener(Audio627313 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }
}
