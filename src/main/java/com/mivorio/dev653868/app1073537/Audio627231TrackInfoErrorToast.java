/*
 * Runnable that removes the activity's dialog 3, then shows a long toast saying the track info
 * could not be got.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627231TrackInfoErrorToast implements Runnable
{
	final Audio627231 activity;
	
	Audio627231TrackInfoErrorToast(Audio627231 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
