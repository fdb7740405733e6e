/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be obtained,
 * with the owner as the toast's context.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627220TrackInfoErrorToast implements Runnable {
    final Audio627220 owner;
    Audio627220TrackInfoErrorToast(final Audio627220 owner) {
        this.owner = owner;
    }
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
