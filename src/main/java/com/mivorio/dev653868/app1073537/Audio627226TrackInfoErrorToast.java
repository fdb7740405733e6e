package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when no track info could be obtained.
 */
final class Audio627226TrackInfoErrorToast
        implements Runnable {
    final Audio627226 this$0;

    Audio627226TrackInfoErrorToast(Audio627226 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
