/*
 * A MetadataTask.Callbacks implementation bound to a single item. onTrackInfoReady first checks a
 * live stream for a missing or undisplayed result and records the item URI through onError with
 * code -1; it then always passes the item and the result, even null, on to activity.showTrackInfo.
 */
package com.mivorio.dev653868.app1073537;

/**
 * Forwards track info to the activity. On error, the message is kept only for codes -3 and -1.
 */
final class Audio627226TrackInfoStreamListener
        implements MetadataTask.Callbacks {
    final Audio627226 activity;
    final AudioItem audioItem;

    Audio627226TrackInfoStreamListener(Audio627226 audio,
                                   AudioItem audioItem) {
        activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo) {
        // A stream page that is not server information is reported as error -1.
        if (audioItem.type.isLiveStream() && (trackInfo == null || !trackInfo.displayed)) {
            onError(audioItem.uri, -1);
        }
        // Runs whether or not an error was recorded above, so the info dialog is still shown.
        activity.showTrackInfo(audioItem, trackInfo);
    }

    public final void onError(String message, int error) {
        if (error == -3 ||
                error == -1) {
            // For these codes the message text is stored for later use, and other errors are
            // ignored.
            activity.lastBadHtml = message;
        }
    }
}
