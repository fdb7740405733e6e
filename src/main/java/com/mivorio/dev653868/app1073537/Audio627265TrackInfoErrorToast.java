/*
 * Posted to the UI thread when track info could not be read: it removes dialog 3 from the given
 * Audio627265 and shows a long error toast.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627265TrackInfoErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio627265 audio;

    Audio627265TrackInfoErrorToast(Audio627265 audio)
    {
        this.audio = audio;
    }
}
