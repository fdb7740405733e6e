/*
 * Posted runnable that closes dialog 3 on the activity and then shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627322TrackInfoErrorToast
implements Runnable
{
    final Audio627322 audio;

    Audio627322TrackInfoErrorToast(Audio627322 activity)
    {
        this.audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog( 3 );

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();

    }
}
