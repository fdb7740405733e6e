/*
 * Receives the result of a metadata lookup for one local item and copies it into the activity. The
 * progress dialog (id 3) is removed and the loading state hidden. The title and uri always come
 * from the item, and the artist, album and year come from the result when one is given. The
 * activity then refreshes its track view, is marked ready and opens the track info dialog (id 2).
 */
package com.mivorio.dev653868.app1073537;

    final class Audio627228TrackInfoFileListener implements MetadataTask.Callbacks {

                final Audio627228 activity;

                final AudioItem item;

        Audio627228TrackInfoFileListener(Audio627228 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        /**
         * Null trackInfo still opens dialog 2, with artist, album and year blanked. The comment is
         * always cleared.
         */
        @Override
        public final void onTrackInfoReady(TrackInfo2 trackInfo) {
            this.activity.removeDialog(3);
            this.activity.hideTrackLoading();
            // The title always comes from the item, even when the lookup returned a result, so a
            // result never renames the track.
            this.activity.title = this.item.title;
            if (trackInfo != null) {
                // The values are copied as the result holds them, so a null field inside a
                // non-null result is passed on unchanged rather than blanked.
                this.activity.artist = trackInfo.artist;
                this.activity.album = trackInfo.album;
                this.activity.year = trackInfo.year;
            } else {
                this.activity.artist = "";
                this.activity.album = "";
                this.activity.year = "";
            }
            this.activity.comment = "";
            this.activity.url = this.item.uri;
            // The view is refreshed after the fields are set, and ready becomes true only
            // afterwards. clearTrackFields runs after ready is set and before dialog 2 opens.
            this.activity.refreshTrackView();
            this.activity.ready = true;
            this.activity.clearTrackFields();
            this.activity.showDialog(2);
        }
    }
