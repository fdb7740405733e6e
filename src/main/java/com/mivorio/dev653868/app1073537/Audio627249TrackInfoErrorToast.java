/*
 * Stateless apart from the owner reference set in the constructor, so each run makes the same two
 * UI calls on that owner and the instance can be posted more than once.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627249TrackInfoErrorToast implements Runnable {
	final Audio627249 owner;

	Audio627249TrackInfoErrorToast(Audio627249 context) {
		owner = context;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast saying track info could not be loaded.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
