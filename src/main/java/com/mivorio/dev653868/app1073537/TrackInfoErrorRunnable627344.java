/*
 * Error task for the owner activity: it drops dialog 3 and shows a long toast about the failed
 * track-info fetch, leaving every track field unchanged.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class TrackInfoErrorRunnable627344
    implements Runnable {
    final Audio627344 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is closed before the message appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable627344(Audio627344 activity) {
        this.activity = activity;
    }
}
