/*
 * Runnable that removes dialog 3 from the given activity and then shows the long
 * unable-to-get-track-info toast, holding no other state.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627242TrackInfoErrorToast
    implements Runnable
{

    final Audio627242 activity;

    Audio627242TrackInfoErrorToast(Audio627242 activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
