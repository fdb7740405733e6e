package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627257TrackInfoErrorToast implements Runnable {
	final Audio627257 this$0;

	Audio627257TrackInfoErrorToast(Audio627257 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast, since no track info could be fetched.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
