/*
 * Removes the activity's dialog with ID 3, then shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class UnableToLoadRunnable implements Runnable
{
    final Audio627335 outer;

    UnableToLoadRunnable(Audio627335 activity)
    {
        outer = activity;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
