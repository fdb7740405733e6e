package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio627341TrackInfoErrorToast implements Runnable
{

			final Audio627341 this$0;

			@Override
			public final void run()
			{
				this$0.removeDialog(3);
				Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}

            Audio627341TrackInfoErrorToast(Audio627341 audio)
			{
				this$0 = audio;
			}
}
