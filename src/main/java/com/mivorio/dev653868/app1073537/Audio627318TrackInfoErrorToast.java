/*
 * Runnable that finishes a failed track info request on the Audio627318 activity by removing
 * dialog 3 and then showing the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Tells the user that the song details could not be retrieved.
 */
final class Audio627318TrackInfoErrorToast implements Runnable
{

	final Audio627318 owner;
	
	Audio627318TrackInfoErrorToast(final Audio627318 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 before telling the user that the details could not be retrieved.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
