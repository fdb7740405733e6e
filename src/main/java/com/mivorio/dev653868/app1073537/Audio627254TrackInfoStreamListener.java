/*
 * Takes the result of a stream metadata fetch for one audio item and passes it to the Audio627254
 * activity that started the fetch. For a live stream whose info is null or not marked displayed,
 * it first stores the item's uri as the activity's trackInfoError through onError. It then always
 * forwards the item and the info to getTrackInfoFromHtml2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627254TrackInfoStreamListener
    implements MetadataTask.Callbacks
{
    final Audio627254 activity;
    final AudioItem item;

    Audio627254TrackInfoStreamListener(Audio627254 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackinfo)
    {
        // A stream page that is not server information is reported as error -1.
        if (item.type.isLiveStream() && (trackinfo == null || !trackinfo.displayed)) {
            onError(item.uri, -1);
        }
        activity.getTrackInfoFromHtml2(item, trackinfo);
    }

    public final void onError(String message, int code)
    {
        // Only error codes -3 and -1 record the message; other codes are ignored.
        if(code == -3 || code == -1)
            activity.trackInfoError = message;
    }
}
