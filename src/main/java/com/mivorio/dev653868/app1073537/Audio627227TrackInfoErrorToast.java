/*
 * A Runnable that removes managed dialog 3 from the given activity and then shows a long toast
 * saying the track info could not be obtained.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627227TrackInfoErrorToast implements Runnable {
    final Audio627227 activity;

    Audio627227TrackInfoErrorToast(Audio627227 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is closed without showing the info dialog.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
