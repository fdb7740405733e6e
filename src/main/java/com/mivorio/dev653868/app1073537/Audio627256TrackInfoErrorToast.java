/*
 * Ends a failed Audio627256 track-info lookup with the unable_to_get_track_info message. It
 * touches a dialog and a toast, so it must run on the main thread.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627256TrackInfoErrorToast implements Runnable
{
    final Audio627256 audio;

    Audio627256TrackInfoErrorToast(Audio627256 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
