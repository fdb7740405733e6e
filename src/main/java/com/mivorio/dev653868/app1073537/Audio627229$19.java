package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627229$19 implements Runnable
{
    final Audio627229 outer;

    Audio627229$19(Audio627229 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
