/*
 * Runnable posted when track info cannot be fetched for Audio627327. It ends the progress dialog
 * and tells the user with a toast.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627327TrackInfoErrorToast implements Runnable {
	final Audio627327 owner;

    Audio627327TrackInfoErrorToast(Audio627327 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of the track info dialog.
		owner.removeDialog(3);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
			.show();
	}
}
