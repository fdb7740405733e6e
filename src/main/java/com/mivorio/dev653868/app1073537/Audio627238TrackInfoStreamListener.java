/*
 * Completion callback for a lookup on a stream's server page. The item from construction ties the
 * result to one URI. Every result, even a null one, is then passed to getTrackInfoFromHtml2 on the
 * activity.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627238TrackInfoStreamListener implements MetadataTask.Callbacks {
    final AudioItem item;
    final Audio627238 activity;

    Audio627238TrackInfoStreamListener(Audio627238 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackinfo) {
        // A stream page that is not server information is reported as error -1.
        if (item.type.isLiveStream() && (trackinfo == null || !trackinfo.displayed)) {
            // The item's URI is passed as the message, so trackInfoError ends up holding the
            // stream address.
            onError(item.uri, -1);
        }
        activity.getTrackInfoFromHtml2(item, trackinfo);
    }

    public final void onError(String errorMessage, int type) {
        // Only error types -3 and -1 keep their message. Other errors are dropped.
        if (type == -3 || type == -1)
            activity.trackInfoError = errorMessage;
    }

}
