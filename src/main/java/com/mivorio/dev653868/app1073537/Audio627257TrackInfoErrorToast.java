/*
 * Wraps the failed-lookup response in a Runnable that holds the Audio627257 reference, so the step
 * can be queued now and run later.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627257TrackInfoErrorToast implements Runnable {
	final Audio627257 activity;

	Audio627257TrackInfoErrorToast(Audio627257 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast, since no track info could be fetched.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
