/*
 * Receives the info result for a stream item and always passes it on to onTrackInfoFetched of the
 * owning Audio627265. Before that, a live stream whose result is missing or not displayed has its
 * uri stored as lastBadHtml through onError.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627265TrackInfoStreamListener
    implements MetadataTask.Callbacks
{

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo)
    {
        // A stream page that is not server information is reported as error -1.
        if (item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed))
        {
            onError(item.uri, -1);
        }
        audio.onTrackInfoFetched(item, trackInfo);
    }

    public final void onError(String url, int error)
    {

        // Only error codes -3 and -1 record the URL; other codes are ignored.
        if (error == -3 || error == -1)
        {
            audio.lastBadHtml = url;
        }
    }


    final Audio627265 audio;

    final AudioItem item;

    Audio627265TrackInfoStreamListener(Audio627265 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
