/*
 * Handles the result of a stream info lookup for one item. For a live stream, a missing result or
 * one whose displayed flag is false is first reported through onFailed with code -1. The result,
 * null or not, is then passed to applyTrackInfo2 in every case.
 */
package com.mivorio.dev653868.app1073537;

    /**
     * Callback tied to one AudioItem. A completed lookup is applied to that item through the
     * activity.
     */
    final class Audio627228TrackInfoStreamListener implements MetadataTask.Callbacks {

                final Audio627228 activity;

                final AudioItem item;

        Audio627228TrackInfoStreamListener(Audio627228 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfoReady(TrackInfo2 trackInfo) {
            // A stream page that is not server information is reported as error -1.
            if (this.item.type.isLiveStream() && ((trackInfo == null) || !trackInfo.displayed)) {
                // The item's uri is passed as the message, so errorMessage ends up holding the
                // address of the stream whose page was rejected.
                onFailed(this.item.uri, -1);
            }
            // No return follows the failure report, so applyTrackInfo2 also runs for a rejected or
            // null result and must accept null.
            this.activity.applyTrackInfo2(this.item, trackInfo);
        }

        public final void onFailed(String msg, int code) {
            // Only codes -3 and -1 store the message; every other failure code is ignored.
            if ((code == -3) || (code == -1)) {
                this.activity.errorMessage = msg;
            }
        }
    }
