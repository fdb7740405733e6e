/*
 * Posted when track info cannot be got: it removes dialog 3 from the Audio627253 activity and
 * shows a long error toast.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627253TrackInfoErrorToast implements Runnable {
	final Audio627253 audio;

	Audio627253TrackInfoErrorToast(Audio627253 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
