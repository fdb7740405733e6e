/*
 * Adapts AudioService to soundboard clips. It maps its own action strings to the base class's
 * playback calls, requests transient audio focus that lets other audio duck, and pauses when audio
 * is about to become noisy. Commands arrive as intents in onStartCommand, or from the noisy-audio
 * receiver, which calls onStartCommand directly with a pause intent. Focus state is shared with
 * the base class through focusState and focusController, and requestFocus and abandonFocus change
 * it only when the controller reports success. The playback lifecycle hooks are empty, so this
 * class does nothing on progress, source, start, complete, pause or stop events.
 */
package com.mivorio.dev653868.app1073537;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	/**
	 * Built lazily by getAudioFocusRequest and cached, so requesting and abandoning focus use the
	 * same object.
	 */
	protected AudioFocusRequest focusRequest = null;

	@Override
	final int getServiceType()
	{
		return 1;
	}

	@Override
	final int getStartMode()
	{
		// If the system kills the process, the service is not recreated unless new start intents
		// are pending.
		return START_NOT_STICKY;
	}

	@Override
	final void restartPlayback( final Intent intent )
	{
		// If a clip is playing and the command supports seeking, the position is reset to 0 before
		// the base class restarts playback.
		if ( playbackState == PlaybackState.Playing )
		{
			if ( playbackCommand != null && playbackCommand.supports( PlaybackCommand.PlaybackFeature.SEEK_TO ) )
			{
				playbackCommand.seekTo( 0 );
			}
		}

		super.restartPlayback( intent );
	}

	@Override
	protected final void onTrackProgress( String trackId, long position )
	{
		// no op
	}

	@Override
	protected final void onSourceChanged( String source )
	{
		// no op
	}

	@Override
	protected final void onPlayStart()
	{
		// no op
	}

	@Override
	protected final void onPlayComplete()
	{
		// no op
	}

	@Override
	protected final void onPlayPause()
	{
		// no op
	}

	@Override
	protected final void onPlayStop()
	{
		// no op
	}

	@Override
	public final String getPlayAction()
	{
		return "com.mivorio.dev653868.app1073537.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.mivorio.dev653868.app1073537.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.mivorio.dev653868.app1073537.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.mivorio.dev653868.app1073537.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.mivorio.dev653868.app1073537.soundboard.action.REWIND";
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest()
	{
		// AudioFocusRequest exists only from API 26; here it is reached only from the API 26+
		// branches of requestFocus and abandonFocus.
		if ( focusRequest == null )
		{
			// Transient gain that allows ducking; setWillPauseWhenDucked(true) sends duck events
			// to the listener instead of letting the system lower the volume itself, and delayed
			// grants are accepted.
			focusRequest =
					new AudioFocusRequest.Builder( AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK )
							.setAudioAttributes( getAudioAttributes() )
							.setAcceptsDelayedFocusGain( true )
							.setWillPauseWhenDucked( true )
							.setOnAudioFocusChangeListener( focusController )
							.build();
		}
		return focusRequest;
	}

	@Override
	final void abandonFocus()
	{
		// On API 26+ focus is released with the cached request object; older versions use the
		// controller's no-argument form.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			if ( focusState == FocusState.Focused && focusController != null )
			{
				if ( focusController.abandon( getAudioFocusRequest() ) )
				{
					focusState = FocusState.NoFocus;
				}
			}
		}
		else
		{
			if ( focusState == FocusState.Focused && focusController != null )
			{
				if ( focusController.abandon() )
				{
					focusState = FocusState.NoFocus;
				}
			}
		}
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return new ServiceBinder<SoundboardService>( this );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			// Registers on the application context; any exception is swallowed so service creation
			// still completes.
			getApplicationContext().registerReceiver( noisyReceiver, new IntentFilter( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) );
		}
		catch ( final Exception e )
		{
		}
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			if ( intent.getAction().equals( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) )
			{
				final Intent pausePlayback = new Intent( "com.mivorio.dev653868.app1073537.soundboard.action.PAUSE", null, context, AudioService.class );
				pausePlayback.putExtra( "com.mivorio.dev653868.app1073537.extra.IGNORE_PAUSE_IF_STOPPED", true );// Only pause if we were previously playing
				// The intent is not sent anywhere: it goes straight to this instance's
				// onStartCommand, where the PAUSE branch calls pause(true).
				onStartCommand( pausePlayback, 0, 0 );
			}
		}
	};

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, for example when registration failed in onCreate; the exception is
			// swallowed.
			getApplicationContext().unregisterReceiver( noisyReceiver );
		}
		catch ( final Exception e )
		{
		}
	}

	@Override
	public void onPrepared( MediaPlayer mp )
	{
		// Runs once MediaPlayer is prepared: it marks the state as playing, appends the localized
		// playing label in parentheses to the notification title, and then moves the service to
		// the foreground.
		setPlaybackState( PlaybackState.Playing );

		String title = getNotificationTitle();
		title += " (" + getString( R.string.audio_notification_playing ) + ")";

		updateNotification( title );
		startForeground();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A null intent, or an action that matches none of these strings, is ignored; the return
		// value matches getStartMode.
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( "com.mivorio.dev653868.app1073537.soundboard.action.PLAY".equals( action ) )
			{
				// play
				restartPlayback( intent );
			}
			else if ( "com.mivorio.dev653868.app1073537.soundboard.action.PAUSE".equals( action ) )
			{
				pause( true );
			}
			else if ( "com.mivorio.dev653868.app1073537.soundboard.action.SKIP".equals( action ) )
			{
				skip();
			}
			else if ( "com.mivorio.dev653868.app1073537.soundboard.action.STOP".equals( action ) )
			{
				stop();
			}
			else if ( "com.mivorio.dev653868.app1073537.soundboard.action.REWIND".equals( action ) )
			{
				rewind();
			}
			else if ( "com.mivorio.dev653868.app1073537.soundboard.action.URL".equals( action ) )
			{
				playUrl( intent );
			}
			else if ( "com.mivorio.dev653868.app1073537.soundboard.action.PAUSE_IF_PLAYING".equals( action ) )
			{
				pauseIfPlaying();
			}
			else if ( "com.mivorio.dev653868.app1073537.soundboard.action.PLAY_IF_PAUSED".equals( action ) )
			{
				resume( intent );
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	final void requestFocus()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// No request is made when focus is already held, and focusState becomes Focused only
			// when the controller reports a grant.
			if ( focusState != FocusState.Focused && focusController != null )
			{
				if ( focusController.request( getAudioFocusRequest() ) )
				{
					focusState = FocusState.Focused;
				}
			}
		}
		else
		{
			if ( focusState != FocusState.Focused && focusController != null )
			{
				if ( focusController.request( AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK ) )
				{
					focusState = FocusState.Focused;
				}
			}
		}
	}
}
