/*
 * Reports a failed track-info lookup on an Audio627263 screen. When run, it removes dialog 3 and
 * then shows a long unable_to_get_track_info toast, using the activity stored at construction as
 * the context.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627263TrackInfoErrorToast implements Runnable {
    final Audio627263 activity;

    Audio627263TrackInfoErrorToast(final Audio627263 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
