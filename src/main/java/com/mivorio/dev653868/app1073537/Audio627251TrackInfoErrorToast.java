/*
 * Runnable that ends a track-info lookup on its owner with an error message instead of results.
 * Its only state is the owner, fixed at construction.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627251TrackInfoErrorToast implements Runnable {

    final Audio627251 owner;

    Audio627251TrackInfoErrorToast(final Audio627251 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Closes dialog 3 and reports the failure in a long toast instead of showing the track
        // info dialog.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
