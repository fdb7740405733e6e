/*
 * Runnable posted to the activity when no track item is pending for an info lookup. It removes the
 * progress dialog (id 3) and then shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

    /**
     * Failure path: closes dialog 3 and shows no track view.
     */
    final class Audio627228TrackInfoErrorToast implements Runnable {

                final Audio627228 activity;

        Audio627228TrackInfoErrorToast(Audio627228 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
