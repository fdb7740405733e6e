/*
 * Ends a failed track-info lookup for an Audio627264 screen. It removes dialog 3 and shows a long
 * unable_to_get_track_info toast on the activity it was built with.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627264TrackInfoErrorToast
    implements Runnable
{
    final Audio627264 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is closed first so the toast is not covered.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio627264TrackInfoErrorToast(Audio627264 activity)
    {
        this.activity = activity;
    }
}
