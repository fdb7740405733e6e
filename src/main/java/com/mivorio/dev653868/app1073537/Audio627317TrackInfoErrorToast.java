/*
 * Runnable that ends a failed track info request on the Audio627317 activity by closing dialog 3
 * and then showing a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627317TrackInfoErrorToast implements Runnable {
	final Audio627317 outer;

	Audio627317TrackInfoErrorToast(Audio627317 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// It is shown only after dialog 3 has been dismissed.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
