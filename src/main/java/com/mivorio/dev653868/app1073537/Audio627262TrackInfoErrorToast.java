/*
 * Runnable that closes dialog 3 on the given Audio627262 and shows a long toast reporting that the
 * track info lookup failed.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627262TrackInfoErrorToast
		implements Runnable
{
	
	final Audio627262 owner;

	Audio627262TrackInfoErrorToast(Audio627262 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed so the failure toast is not hidden behind it.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
