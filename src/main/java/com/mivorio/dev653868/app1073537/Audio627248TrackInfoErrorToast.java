/*
 * Runnable that, when run, closes its owner's dialog 3 and then shows a long
 * unable_to_get_track_info toast. It keeps no state except the owner given to its constructor.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627248TrackInfoErrorToast implements Runnable
{
    final Audio627248 owner;

    Audio627248TrackInfoErrorToast(final Audio627248 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The pending dialog 3 is closed before the failure toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
