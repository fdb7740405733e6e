/*
 * Removes dialog 3 from the given Audio627221 and shows a long toast reporting that track info
 * could not be fetched.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class TrackInfoErrorTask627221 implements Runnable {
	final Audio627221 outer;

	TrackInfoErrorTask627221(Audio627221 outerObj) {
		outer = outerObj;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
