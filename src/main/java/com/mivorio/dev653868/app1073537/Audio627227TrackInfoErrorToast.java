package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627227TrackInfoErrorToast implements Runnable {
    final Audio627227 this$0;

    Audio627227TrackInfoErrorToast(Audio627227 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is closed without showing the info dialog.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
