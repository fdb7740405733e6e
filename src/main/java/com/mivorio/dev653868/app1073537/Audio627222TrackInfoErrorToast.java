/*
 * Runnable that, when run on an Audio627222 activity, removes the track info loading dialog and
 * shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627222TrackInfoErrorToast implements Runnable {
    final Audio627222 outer;

    Audio627222TrackInfoErrorToast(Audio627222 activity) {
        outer = activity;
    }

    /**
     * Closes the loading dialog and shows a long toast saying the track info could not be fetched;
     * no info dialog opens.
     */
    @Override
    public final void run() {
        // 3: track info loading dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
