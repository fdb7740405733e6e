package com.mivorio.dev653868.app1073537;

    final class Audio627228TrackInfoFileListener implements MetadataTask.Callbacks {

                final Audio627228 this$0;

                final AudioItem item;

        Audio627228TrackInfoFileListener(Audio627228 activity, AudioItem audioItem) {
            this.this$0 = activity;
            this.item = audioItem;
        }

        /**
         * Null trackInfo still opens dialog 2, with artist, album and year blanked. The comment is
         * always cleared.
         */
        @Override
        public final void onTrackInfoReady(TrackInfo2 trackInfo) {
            this.this$0.removeDialog(3);
            this.this$0.hideTrackLoading();
            this.this$0.title = this.item.title;
            if (trackInfo != null) {
                this.this$0.artist = trackInfo.artist;
                this.this$0.album = trackInfo.album;
                this.this$0.year = trackInfo.year;
            } else {
                this.this$0.artist = "";
                this.this$0.album = "";
                this.this$0.year = "";
            }
            this.this$0.comment = "";
            this.this$0.url = this.item.uri;
            // The view is refreshed after the fields are set, and ready becomes true only
            // afterwards. clearTrackFields runs after ready is set and before dialog 2 opens.
            this.this$0.refreshTrackView();
            this.this$0.ready = true;
            this.this$0.clearTrackFields();
            this.this$0.showDialog(2);
        }
    }
