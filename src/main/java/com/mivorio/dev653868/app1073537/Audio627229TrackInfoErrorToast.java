/*
 * Posted task for a failed track info lookup: it removes dialog 3 from the given activity, then
 * shows a long toast saying the info could not be fetched.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627229TrackInfoErrorToast implements Runnable
{
    final Audio627229 outer;

    Audio627229TrackInfoErrorToast(Audio627229 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
