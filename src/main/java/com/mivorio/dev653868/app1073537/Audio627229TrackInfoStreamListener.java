/*
 * Receives the result of a stream info lookup for one item. A live stream with no displayed result
 * is first recorded as error -1, and then the result, even a null one, always goes to the
 * activity's showTrackInfo.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627229TrackInfoStreamListener implements MetadataTask.Callbacks
{
    final Audio627229 outer;
    final AudioItem item;

    Audio627229TrackInfoStreamListener(Audio627229 audio, AudioItem audioItem)
    {
        outer = audio;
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
        outer.showTrackInfo(item, trackInfo);
    }

    public final void onError(String message, int code)
    {
        // Only error codes -3 and -1 are recorded; any other code is ignored.
        if (code == -3 || code == -1)
        {
            // When called from onTrackInfoReady, the message recorded is the item's uri.
            outer.lastError = message;
        }
    }
}
