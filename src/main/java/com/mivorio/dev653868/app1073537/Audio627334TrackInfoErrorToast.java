/*
 * Runnable holding only its Audio627334 activity. When run, it drops dialog 3 and shows the
 * unable-to-get-track-info string for a long duration.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a long toast.
 */
final class Audio627334TrackInfoErrorToast implements Runnable {
	  final Audio627334 activity;
	  
	  Audio627334TrackInfoErrorToast(Audio627334 activity)
	  {
	    this.activity = activity;
	  }
	  
	  @Override
	  public final void run()
	  {
	    this.activity.removeDialog(3);
	    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
	}
