/*
 * MetadataTask callbacks for stream lookups. A live stream whose result is missing, or not marked
 * displayed, first has its URI recorded as error text through onError. In every case the item and
 * the raw result are then passed on to the activity's getTrackInfoFromHtml2.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627227TrackInfoStreamListener implements MetadataTask.Callbacks {
    final Audio627227 activity;
    final AudioItem item;

    Audio627227TrackInfoStreamListener(Audio627227 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo) {
        // A stream page that is not server information is reported as error -1.
        if (item.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed)) {
            onError(item.uri, -1);
        }
        // This runs even after onError, so the activity also receives a null or undisplayed result
        // and decides how to show it.
        activity.getTrackInfoFromHtml2(item, trackInfo);
    }

    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep a message; other failures leave trackInfoError as it
        // was.
        if (errorCode == -3 || errorCode == -1) {
            activity.trackInfoError = message;
        }
    }
}
