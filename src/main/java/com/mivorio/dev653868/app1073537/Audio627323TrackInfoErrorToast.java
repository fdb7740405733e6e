/*
 * Runnable meant to run on the main thread, for example when posted through a Handler. It removes
 * the activity's dialog with id 3 and only then raises a long toast with the
 * unable_to_get_track_info text.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Shown when track info cannot be fetched: it removes dialog 3 and tells the user.
 */
final class Audio627323TrackInfoErrorToast implements Runnable {
	final Audio627323 activity;

	Audio627323TrackInfoErrorToast(final Audio627323 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
