/*
 * Runnable that removes dialog 3 from its owner and shows a long toast saying track info could not
 * be retrieved.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    final Audio627328 owner;

    TrackInfoFailedRunnable(Audio627328 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
