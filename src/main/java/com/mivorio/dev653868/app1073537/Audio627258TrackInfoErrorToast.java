/*
 * Reports a failed track-info lookup on the owning Audio627258: dialog id 3 is removed and a long
 * toast is shown. Its dialog and toast calls belong on the main thread.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627258TrackInfoErrorToast implements Runnable {
 	final Audio627258 owner; // bound to outer object
	
	Audio627258TrackInfoErrorToast(Audio627258 parent) {
		owner = parent;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed and a long toast says the track info could not be fetched; no info
		// dialog is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
