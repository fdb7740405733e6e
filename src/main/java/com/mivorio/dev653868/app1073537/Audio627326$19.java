package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627326$19 implements Runnable {
	final Audio627326 owner;

	Audio627326$19(Audio627326 audio) {
		owner = audio;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		// The value 1 is the duration argument of makeText, given here as a plain int.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
