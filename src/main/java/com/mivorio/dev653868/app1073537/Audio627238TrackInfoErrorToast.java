/*
 * Runnable posted to the main thread that closes the getting-track-info dialog (id 3) and shows a
 * long toast saying the track info could not be fetched.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627238TrackInfoErrorToast implements Runnable {
    final Audio627238 activity;
    Audio627238TrackInfoErrorToast(Audio627238 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
