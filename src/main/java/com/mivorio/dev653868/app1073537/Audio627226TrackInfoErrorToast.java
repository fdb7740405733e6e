/*
 * A Runnable holding one activity; each run removes dialog 3 first, then shows the
 * unable-to-get-track-info string as a long toast.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when no track info could be obtained.
 */
final class Audio627226TrackInfoErrorToast
        implements Runnable {
    final Audio627226 activity;

    Audio627226TrackInfoErrorToast(Audio627226 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
