/*
 * Runnable that removes dialog 3 from its activity and reports the failed track info lookup with a
 * long toast. It keeps no state other than the activity.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627267TrackInfoErrorToast implements Runnable {
	final Audio627267 owner;
	Audio627267TrackInfoErrorToast(Audio627267 owner) {
		this.owner = owner;
	}	
	
	@Override
	public final void run() {
		// removeDialog drops the managed dialog rather than hiding it, so a later showDialog(3)
		// builds a new one.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
