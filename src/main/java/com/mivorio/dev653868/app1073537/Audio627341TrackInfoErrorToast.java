/*
 * Keeps only the activity from its constructor, and run works on that activity's dialogs and shows
 * a toast, so it belongs on the activity's UI thread, for example posted to a Handler.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio627341TrackInfoErrorToast implements Runnable
{

			final Audio627341 activity;

			@Override
			public final void run()
			{
				activity.removeDialog(3);
				Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}

            Audio627341TrackInfoErrorToast(Audio627341 audio)
			{
				activity = audio;
			}
}
