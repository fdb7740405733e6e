package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627260TrackInfoErrorToast implements Runnable {
    final Audio627260 this$0;

    Audio627260TrackInfoErrorToast(Audio627260 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
