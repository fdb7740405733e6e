package com.mivorio.dev653868.app1073537;

    final class Audio627228TrackInfoFallback implements Runnable {

                final Audio627228 this$0;

                final AudioItem item;

        Audio627228TrackInfoFallback(Audio627228 activity, AudioItem audioItem) {
            this.this$0 = activity;
            this.item = audioItem;
        }

        /**
         * Handles the case without track info. Fields are cleared first, then the title and url
         * come from the item and all other text is blanked.
         */
        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            this.this$0.hideTrackLoading();
            this.this$0.clearTrackFields();
            this.this$0.title = this.item.title;
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.year = "";
            this.this$0.comment = "";
            this.this$0.url = this.item.uri;
            this.this$0.refreshTrackView();
            // Set after refreshTrackView and before dialog 2 opens, the same order as the
            // track-info path.
            this.this$0.ready = true;
            this.this$0.showDialog(2);
        }
    }
