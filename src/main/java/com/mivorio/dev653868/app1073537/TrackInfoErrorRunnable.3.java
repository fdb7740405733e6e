package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable {
    final Audio627344 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG; dialog 3 is closed before the message
        // appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoErrorRunnable(Audio627344 audio627344) {
        activity = audio627344;
    }
}
