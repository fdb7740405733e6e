/*
 * Listener tied to one item and given to a live stream query. Metadata is forwarded to the
 * activity together with that item, and a failure can only record the returned HTML in the
 * activity's lastBadHtml field.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627322TrackInfoStreamListener
implements Callbacks.Callback
{
    final Audio627322 audio;
    final AudioItem item;

    Audio627322TrackInfoStreamListener( Audio627322 activity, AudioItem audioItem )
    {
        this.audio = activity;
        this.item = audioItem;
    }

    /**
     * Only error codes -3 and -1 keep the returned HTML on the activity; all other errors are
     * ignored.
     */
    @Override
    public final void onError( final String html, final int errorCode )
    {
        if ( errorCode == -3 || errorCode == -1 ) {
            audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo( TrackInfo2 trackInfo2 )
    {
        Audio627322.access$3300(audio, item, trackInfo2);
    }
}
