/*
 * For its Audio627345 owner, removes dialog 3 and shows a long toast saying the track info could
 * not be got.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable
{
    final Audio627345 owner;

    ErrorToastRunnable(Audio627345 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
