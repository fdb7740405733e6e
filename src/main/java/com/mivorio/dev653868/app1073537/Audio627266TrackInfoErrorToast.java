/*
 * Holds one activity and, whenever it is run, acts on it with no other input, so the dismiss and
 * toast always target that activity.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be read.
 */
final class Audio627266TrackInfoErrorToast implements Runnable {

	final Audio627266 activity;
	
	Audio627266TrackInfoErrorToast(Audio627266 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast is shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
