/*
 * Runnable for the failed-lookup path. It drops Audio627326's dialog 3 and shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627326TrackInfoErrorToast implements Runnable {
	final Audio627326 owner;

	Audio627326TrackInfoErrorToast(Audio627326 audio) {
		owner = audio;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
