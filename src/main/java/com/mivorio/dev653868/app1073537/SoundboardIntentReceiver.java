/*
 * Receives broadcasts but acts on none of them; both the constructor and onReceive are empty.
 */
package com.mivorio.dev653868.app1073537;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	public SoundboardIntentReceiver()
	{
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
	}
}
