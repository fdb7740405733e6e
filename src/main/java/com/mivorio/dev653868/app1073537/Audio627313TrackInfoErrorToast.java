package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast when track info could not be fetched.
 */
final class Audio627313TrackInfoErrorToast
    implements Runnable
{

    final Audio627313 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio627313TrackInfoErrorToast(Audio627313 audio)
    {
        this$0 = audio;
    }
}
