/*
 * Runnable holding only an Audio627336 activity. It closes out a track-info request that produced
 * nothing, and it touches only the activity's dialogs and a toast.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627336TrackInfoErrorToast implements Runnable {
	final Audio627336 outer;

	Audio627336TrackInfoErrorToast(Audio627336 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed and a long toast reports the failure; no info dialog is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
