package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627264TrackInfoErrorToast
    implements Runnable
{
    final Audio627264 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is closed first so the toast is not covered.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio627264TrackInfoErrorToast(Audio627264 activity)
    {
        this$0 = activity;
    }
}
