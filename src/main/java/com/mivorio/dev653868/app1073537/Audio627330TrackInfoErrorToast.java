/*
 * Runnable for the failure path of Audio627330's track info lookup. It is posted in place of the
 * info dialog when nothing could be read.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627330TrackInfoErrorToast
        implements Runnable {
    final Audio627330 outer;

    Audio627330TrackInfoErrorToast(Audio627330 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Removes dialog 3 and shows a long toast instead of the track info dialog.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
