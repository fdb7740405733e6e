package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627254TrackInfoErrorToast
    implements Runnable
{

    final Audio627254 this$0;

    Audio627254TrackInfoErrorToast(Audio627254 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is dismissed first so the message is not hidden behind it.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
