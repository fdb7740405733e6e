/*
 * Runnable that closes dialog 3 on the Audio627319 activity and then shows
 * unable_to_get_track_info as a long toast, ending a track info request that produced nothing.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627319TrackInfoErrorToast implements Runnable {

    final Audio627319 activity;

    Audio627319TrackInfoErrorToast(final Audio627319 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The loading dialog is removed first so it does not stay
        // on screen behind the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
