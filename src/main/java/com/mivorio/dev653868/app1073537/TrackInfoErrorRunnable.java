/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio627225 audio;

	TrackInfoErrorRunnable(Audio627225 a) {
		audio = a;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
