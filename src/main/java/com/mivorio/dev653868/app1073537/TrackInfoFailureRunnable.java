/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, leaving every
 * track field unchanged.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio627320 audio;
	TrackInfoFailureRunnable(Audio627320 _audio) {
		audio = _audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
