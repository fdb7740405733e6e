/*
 * Runnable that closes loading dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Audio627240 audio;

	TrackInfoErrorToast(Audio627240 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Close the loading dialog
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
