/*
 * Keeps only the activity passed in. run touches that activity's dialogs and shows a toast, so it
 * needs a thread with a Looper, such as the UI thread.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio627315TrackInfoErrorToast implements Runnable {
    final Audio627315 outer;
    
    Audio627315TrackInfoErrorToast(final Audio627315 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
