/*
 * The only state is the activity passed to the constructor. run works on that activity's dialogs
 * and shows a toast, so it needs a thread with a Looper, such as the UI thread.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast when track info could not be fetched.
 */
final class Audio627313TrackInfoErrorToast
    implements Runnable
{

    final Audio627313 activity;

    @Override
    public final void run()
    {
        // Removing the dialog drops its instance, so the next showDialog(3) creates a fresh one.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio627313TrackInfoErrorToast(Audio627313 audio)
    {
        activity = audio;
    }
}
