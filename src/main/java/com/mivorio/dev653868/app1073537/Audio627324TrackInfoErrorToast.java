/*
 * Runnable that closes dialog 3 on the owning Audio627324 and shows the unable-to-get-track-info
 * string as a long toast.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627324TrackInfoErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio627324TrackInfoErrorToast(Audio627324 outer)
    {
        this.outer = outer;
    }

    final Audio627324 outer;
}
