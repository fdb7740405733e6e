/*
 * Runnable that ends a track-info lookup on its owner with an error instead of results. Its only
 * state is the owner set at construction.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627252TrackInfoErrorToast implements Runnable {
	final Audio627252 owner;
	
	Audio627252TrackInfoErrorToast(final Audio627252 owner) {
		this.owner = owner;
	}


	@Override
	public final void run() {
		// Closes dialog 3 and shows an error toast in place of the track-info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
