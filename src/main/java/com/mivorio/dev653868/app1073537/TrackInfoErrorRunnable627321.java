/*
 * Reports a failed track-info lookup on the owner activity with a long toast, using the activity
 * as the Context; no track fields change.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class TrackInfoErrorRunnable627321 implements Runnable {

	final Audio627321 outer;

	TrackInfoErrorRunnable627321(Audio627321 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {

		// Dialog 3 is closed before the toast so it does not stay open after the failure.
		outer.removeDialog(3);

		// Show error
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
