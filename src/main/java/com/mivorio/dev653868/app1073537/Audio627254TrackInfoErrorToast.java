/*
 * Runnable that closes dialog 3 on the given activity and then shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627254TrackInfoErrorToast
    implements Runnable
{

    /**
     * Serves as both dialog owner and toast context.
     */
    final Audio627254 activity;

    Audio627254TrackInfoErrorToast(Audio627254 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is dismissed first so the message is not hidden behind it.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
