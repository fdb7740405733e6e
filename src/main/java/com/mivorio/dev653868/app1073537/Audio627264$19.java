package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627264$19
    implements Runnable
{
    final Audio627264 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first so the toast is not covered.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio627264$19(Audio627264 audio627264)
    {
        this$0 = audio627264;
    }
}
