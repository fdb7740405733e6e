/*
 * Keeps only the activity from its constructor, and run works on its dialogs and shows a toast, so
 * it belongs on the activity's UI thread, for example posted to a Handler.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio627342TrackInfoErrorToast
    implements Runnable
{
    final Audio627342 activity;

    Audio627342TrackInfoErrorToast(Audio627342 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
