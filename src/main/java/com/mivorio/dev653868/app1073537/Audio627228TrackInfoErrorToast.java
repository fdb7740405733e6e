package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

    /**
     * Failure path: closes dialog 3 and shows no track view.
     */
    final class Audio627228TrackInfoErrorToast implements Runnable {

                final Audio627228 this$0;

        Audio627228TrackInfoErrorToast(Audio627228 activity) {
            this.this$0 = activity;
        }

        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
