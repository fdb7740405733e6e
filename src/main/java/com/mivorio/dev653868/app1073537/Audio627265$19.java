package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627265$19
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio627265 audio;

    Audio627265$19(Audio627265 audio)
    {
        this.audio = audio;
    }
}
