/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable
{
	final Audio627236 owner;

	TrackInfoFailedTask(Audio627236 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
