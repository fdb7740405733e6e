/*
 * Runnable holding one Audio627250 activity. Each run closes that activity's dialog 3 and shows a
 * long unable_to_get_track_info toast, and the activity field is set only in the constructor.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627250TrackInfoErrorToast implements Runnable
{

    Audio627250TrackInfoErrorToast(Audio627250 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // The progress dialog must be removed before the toast, or it would stay on screen.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio627250 activity;
}
