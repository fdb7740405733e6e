/*
 * Runnable bound to one Audio627340; run removes that activity's dialog 3 and shows the
 * unable-to-get-track-info message as a long toast, both UI calls meant for the main thread.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627340TrackInfoErrorToast
implements Runnable
{
    Audio627340TrackInfoErrorToast(Audio627340 audio) {
        this.audio = audio;
    }

    final Audio627340 audio;

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first so it does not
        // stay on screen behind the toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
