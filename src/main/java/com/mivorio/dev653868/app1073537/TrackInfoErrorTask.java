/*
 * Removes dialog 3 from the given Audio627244 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio627244 owner;


    TrackInfoErrorTask(final Audio627244 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
