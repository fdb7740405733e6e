/*
 * Keeps only the owner activity, which serves both as the host of dialog 3 and as the toast's
 * Context. The owner's track-info fields are not touched.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast saying track info could not be fetched.
 */
final class TrackInfoErrorToast627316
	implements Runnable {

	final Audio627316 outer;

	TrackInfoErrorToast627316(final Audio627316 outer) {
		this.outer = outer;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
