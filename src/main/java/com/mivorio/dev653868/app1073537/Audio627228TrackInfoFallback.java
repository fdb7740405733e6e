/*
 * Runnable that fills the activity's track fields from one AudioItem alone, with no lookup result.
 * It then opens the track info dialog (id 2), so the user still sees the item's title and uri when
 * no metadata could be read.
 */
package com.mivorio.dev653868.app1073537;

    final class Audio627228TrackInfoFallback implements Runnable {

                final Audio627228 activity;

                /**
                 * The item whose title and uri are copied into the activity. It is fixed at
                 * construction, so the posted Runnable uses the item it was created for.
                 */
                final AudioItem item;

        Audio627228TrackInfoFallback(Audio627228 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        /**
         * Handles the case without track info. Fields are cleared first, then the title and url
         * come from the item and all other text is blanked.
         */
        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.hideTrackLoading();
            this.activity.clearTrackFields();
            this.activity.title = this.item.title;
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.year = "";
            this.activity.comment = "";
            this.activity.url = this.item.uri;
            this.activity.refreshTrackView();
            // Set after refreshTrackView and before dialog 2 opens, the same order as the
            // track-info path.
            this.activity.ready = true;
            this.activity.showDialog(2);
        }
    }
