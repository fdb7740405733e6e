/*
 * Receives stream metadata for one AudioItem and always passes it to the activity's showTrackInfo.
 * Before that, a live stream whose result is null or not displayed has its uri recorded through
 * onError with code -1.
 */
package com.mivorio.dev653868.app1073537;

final class Audio627319TrackInfoStreamListener implements MetadataTask.Callbacks {
    final Audio627319 activity;
    final AudioItem item;

    Audio627319TrackInfoStreamListener(final Audio627319 audio, final AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(final TrackInfo2 trackInfo) {
        // A stream page that is not server information is reported as error -1.
        if (this.item.type.isLiveStream() && ((trackInfo == null) || !trackInfo.displayed)) {
            // The item's uri is passed as the message, so it becomes the stored lastBadHtml value
            // that the activity compares against later.
            onError(this.item.uri, -1);
        }
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    public final void onError(final String lastBadHtml, final int error) {
        // Only errors -1 and -3 keep the failing HTML on the activity; every other code is
        // ignored.
        switch (error) {
            case -1:
            case -3:
                this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
