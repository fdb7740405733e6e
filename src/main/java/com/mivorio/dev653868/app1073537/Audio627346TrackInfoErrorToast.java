/*
 * Takes no input, so every failure shows the same string resource and leaves the owner's
 * track-info fields as they were.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a long toast instead of any track details.
 */
final class Audio627346TrackInfoErrorToast implements Runnable {
	final Audio627346 owner;
	
	Audio627346TrackInfoErrorToast(Audio627346 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG)
				.show();
	}
}
