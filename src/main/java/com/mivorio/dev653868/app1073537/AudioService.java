package com.mivorio.dev653868.app1073537;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The playback service the sections bind to and start. It plays the tracks of a playlist with
 * Android's MediaPlayer (assets from the playlist's asset folder, files in the audio cache and
 * remote URLs), holds audio focus while it plays, shows a foreground notification, and reports
 * its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	enum FocusState
	{
		NoFocus, Focused
	}

	/**
	 * One track in a MediaPlayer, and what its source allows: a live stream cannot seek.
	 */
	final class PlaybackCommand implements MediaPlayer.OnPreparedListener
	{
		final MediaPlayer player;
		private final boolean liveStream;
		/**
		 * Set only by onPrepared while this command is still the service's. Until then position
		 * and duration are -1, and start, pause and seekTo do nothing.
		 */
		boolean prepared = false;

		PlaybackCommand( final MediaPlayer player, final boolean liveStream )
		{
			this.player = player;
			this.liveStream = liveStream;
		}

		boolean supports( final PlaybackFeature feature )
		{
			// Seeking is the only feature that depends on the source; every other feature is
			// supported.
			return feature != PlaybackFeature.SEEK_TO || !liveStream;
		}

		void seekTo( final int position )
		{
			if ( prepared && supports( PlaybackFeature.SEEK_TO ) )
			{
				player.seekTo( position );
			}
		}

		void start()
		{
			if ( prepared && !player.isPlaying() )
			{
				player.start();
			}
		}

		void pause()
		{
			if ( prepared && player.isPlaying() )
			{
				player.pause();
			}
		}

		int getPosition()
		{
			return prepared ? player.getCurrentPosition() : -1;
		}

		int getDuration()
		{
			return prepared ? player.getDuration() : -1;
		}

		void release()
		{
			player.release();
		}

		@Override
		public void onPrepared( final MediaPlayer mp )
		{
			// A player released while it was preparing is no longer the service's command.
			if ( playbackCommand == this )
			{
				prepared = true;
				AudioService.this.onPrepared( mp );
			}
		}

		enum PlaybackFeature
		{
			SEEK_TO
		}
	}

	/**
	 * Requests and abandons audio focus, and follows focus changes: a loss pauses, a transient
	 * loss pauses until focus comes back.
	 */
	final class FocusController implements AudioManager.OnAudioFocusChangeListener
	{
		private final AudioManager audioManager;
		private boolean resumeOnGain = false;

		FocusController( final AudioManager audioManager )
		{
			this.audioManager = audioManager;
		}

		boolean request( final AudioFocusRequest request )
		{
			return audioManager.requestAudioFocus( request ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean request( final int focusGain )
		{
			return audioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC, focusGain ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandon( final AudioFocusRequest request )
		{
			return audioManager.abandonAudioFocusRequest( request ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandon()
		{
			return audioManager.abandonAudioFocus( this ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange( final int focusChange )
		{
			switch ( focusChange )
			{
				case AudioManager.AUDIOFOCUS_GAIN:
					focusState = FocusState.Focused;
					if ( resumeOnGain )
					{
						resumeOnGain = false;
						// resume reads nothing from its intent, so null is enough here.
						resume( null );
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					// An earlier transient loss that is still pending keeps resumeOnGain set, so a
					// second loss during the pause still resumes on gain. A duckable loss pauses
					// fully rather than lowering the volume.
					resumeOnGain = resumeOnGain || playbackState == PlaybackState.Playing;
					focusState = FocusState.NoFocus;
					// true keeps a stopped player stopped rather than marking it paused.
					pause( true );
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					// A permanent loss cancels any pending resume; playback restarts only on a new
					// command.
					resumeOnGain = false;
					focusState = FocusState.NoFocus;
					pause( true );
					break;
				default:
					break;
			}
		}
	}

	static final String EXTRA_TRACK_INDEX = "com.mivorio.dev653868.app1073537.extra.TRACK_INDEX";
	static final String EXTRA_TITLE = "com.mivorio.dev653868.app1073537.extra.TITLE";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = "com.mivorio.dev653868.app1073537.extra.IGNORE_PAUSE_IF_STOPPED";

	/** The cache file every section selects in AudioCacheService. */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String NOTIFICATION_CHANNEL = "audio_playback";
	private static final int POSITION_INTERVAL = 1000;

	/** The running service, for the playlist managers' static calls. */
	private static WeakReference<AudioService> runningService = new WeakReference<AudioService>( null );

	/** The index a PLAY without TRACK_INDEX, or an auto play, starts at. */
	public int startIndex = 0;

	protected PlaybackState playbackState = PlaybackState.Stopped;
	protected PlaybackCommand playbackCommand = null;
	protected FocusState focusState = FocusState.NoFocus;
	protected FocusController focusController = null;

	private Playlist playlist = null;
	private AudioItem currentItem = AudioItem.empty();
	private String nowPlayingText = "";
	private boolean streaming = false;
	private boolean autoPlay = false;
	/** The id of the playlist a PLAY waits for while its playlist manager loads it. */
	private String awaitedPlaylistId = null;

	private AudioFocusRequest focusRequest = null;
	private LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private Notification notification = null;
	private boolean foreground = false;
	private Handler handler;

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( playbackState == PlaybackState.Playing )
			{
				int position = getPosition();
				broadcastPosition( position );
				onTrackProgress( currentItem.uri, position );
				// The runnable reposts itself only while Playing, so any other state ends the
				// chain at its next run.
				handler.postDelayed( this, POSITION_INTERVAL );
			}
		}
	};

	/**
	 * A playlist manager has read this playlist from its file. It is handed to the service when
	 * a PLAY waits for it (started after a download, with no screen to hand it over).
	 */
	static void onPlaylistLoaded( final Playlist playlist )
	{
		offerPlaylist( playlist );
	}

	/**
	 * A playlist manager has expanded this playlist; a PLAY waiting for it takes it as for a
	 * loaded one.
	 */
	static void onPlaylistExpanded( final Playlist playlist )
	{
		offerPlaylist( playlist );
	}

	/** The managers call from their worker thread: the service takes the playlist on its own. */
	private static void offerPlaylist( final Playlist playlist )
	{
		if ( playlist != null )
		{
			// Posted to the main looper so the playlist is taken on the thread that runs the
			// commands, since the service's fields are not synchronized.
			new Handler( Looper.getMainLooper() ).post( new Runnable()
			{
				@Override
				public void run()
				{
					AudioService service = runningService.get();
					// With no running service, the loaded playlist is dropped.
					if ( service != null )
					{
						service.takeAwaitedPlaylist( playlist );
					}
				}
			} );
		}
	}

	private void takeAwaitedPlaylist( final Playlist loaded )
	{
		// Only the awaited id with at least one track is taken; an empty copy keeps the service
		// waiting. The first copy taken clears the id, so a later load or expand of the same list
		// is ignored.
		if ( awaitedPlaylistId != null && awaitedPlaylistId.equals( loaded.id ) && loaded.size() > 0 )
		{
			awaitedPlaylistId = null;
			setPlaylist( loaded );
		}
	}

	int getServiceType()
	{
		// Sent as the PLAYER_TYPE extra with every state change.
		return 0;
	}

	int getStartMode()
	{
		// With START_STICKY the system may restart the service with a null intent, which
		// onStartCommand ignores.
		return START_STICKY;
	}

	public String getPlayAction()
	{
		return "com.mivorio.dev653868.app1073537.audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return "com.mivorio.dev653868.app1073537.audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return "com.mivorio.dev653868.app1073537.audio.action.STOP";
	}

	public String getSkipAction()
	{
		return "com.mivorio.dev653868.app1073537.audio.action.SKIP";
	}

	public String getRewindAction()
	{
		return "com.mivorio.dev653868.app1073537.audio.action.REWIND";
	}

	/** Called about once a second while a track plays, with its uri and position. */
	protected void onTrackProgress( String trackId, long position )
	{
	}

	/** Called when a player gets its source: an asset path, a cached file or a URL. */
	protected void onSourceChanged( String source )
	{
	}

	protected void onPlayStart()
	{
	}

	protected void onPlayComplete()
	{
	}

	protected void onPlayPause()
	{
	}

	protected void onPlayStop()
	{
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		runningService = new WeakReference<AudioService>( this );
		handler = new Handler( Looper.getMainLooper() );
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		focusController = new FocusController( (AudioManager) getSystemService( AUDIO_SERVICE ) );
		notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null )
		{
			notificationManager.createNotificationChannel( new NotificationChannel( NOTIFICATION_CHANNEL, getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW ) );
		}
	}

	@Override
	public void onDestroy()
	{
		handler.removeCallbacks( positionUpdater );
		releaseCommand();
		abandonFocus();
		if ( runningService.get() == this )
		{
			runningService = new WeakReference<AudioService>( null );
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return new ServiceBinder<AudioService>( this );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( getPlayAction().equals( action ) )
			{
				restartPlayback( intent );
			}
			else if ( getPauseAction().equals( action ) )
			{
				// Without the extra, ignoreIfStopped is false, so a PAUSE sent to a stopped player
				// marks it paused.
				pause( intent.getBooleanExtra( EXTRA_IGNORE_PAUSE_IF_STOPPED, false ) );
			}
			else if ( getSkipAction().equals( action ) )
			{
				skip();
			}
			else if ( getStopAction().equals( action ) )
			{
				stop();
			}
			else if ( getRewindAction().equals( action ) )
			{
				rewind();
			}
			else if ( "com.mivorio.dev653868.app1073537.audio.action.URL".equals( action ) )
			{
				playUrl( intent );
			}
			else if ( "com.mivorio.dev653868.app1073537.audio.action.PAUSE_IF_PLAYING".equals( action ) )
			{
				pauseIfPlaying();
			}
			else if ( "com.mivorio.dev653868.app1073537.audio.action.PLAY_IF_PAUSED".equals( action ) )
			{
				resume( intent );
			}
		}
		return getStartMode();
	}

	// ---- the playlist

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Takes the playlist to play. A new copy of the list being played keeps the playing track as
	 * its current one. With auto play set, it starts at startIndex.
	 */
	public void setPlaylist( final Playlist newPlaylist )
	{
		if ( newPlaylist != playlist )
		{
			if ( playlist == null || !playlist.isSamePlaylist( newPlaylist ) )
			{
				// The shuffle history belongs to the list that played before.
				Playlist.prepare();
			}
			else if ( newPlaylist != null && playbackState != PlaybackState.Stopped )
			{
				// The playing track stays current in the new copy. If the copy lacks it, the copy
				// keeps its own index.
				int index = newPlaylist.indexOf( currentItem );
				if ( index != -1 )
				{
					newPlaylist.setCurrentIndex( index );
				}
			}
			playlist = newPlaylist;
		}
		// Auto play is consumed once even when startIndex is out of range; in that case nothing
		// plays and no error is broadcast.
		if ( autoPlay && playlist != null )
		{
			autoPlay = false;
			if ( playlist.isValidIndex( startIndex ) )
			{
				playTrack( startIndex );
			}
		}
	}

	public void setAutoPlay( final boolean autoPlay )
	{
		this.autoPlay = autoPlay;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode( final Playlist.RepeatMode mode )
	{
		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}
	}

	// ---- what the sections read

	public PlaybackState getState()
	{
		return playbackState;
	}

	public boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	/** Whether a track is loaded in the player, so its duration and position are known. */
	public boolean isPrepared()
	{
		return playbackCommand != null && playbackCommand.prepared;
	}

	/** Whether the track plays from its URL, not from an asset or the audio cache. */
	public boolean isStreaming()
	{
		return playbackCommand != null && streaming;
	}

	/** The track loaded or last played; an empty item when there is none. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	/** The position in milliseconds, -1 when no track is loaded. */
	public int getPosition()
	{
		return playbackCommand != null ? playbackCommand.getPosition() : -1;
	}

	/** The duration in milliseconds, -1 when no track is loaded. */
	public int getDuration()
	{
		return playbackCommand != null ? playbackCommand.getDuration() : -1;
	}

	public void seekTo( final int position )
	{
		if ( playbackCommand != null && playbackCommand.prepared && playbackCommand.supports( PlaybackCommand.PlaybackFeature.SEEK_TO ) )
		{
			playbackCommand.seekTo( position );
			broadcastPosition( position );
		}
	}

	// ---- the commands

	/**
	 * PLAY: plays the intent's TRACK_INDEX (startIndex without it) of the playlist. The track
	 * that is already playing goes on; a paused one resumes. A PLAY for a playlist the service
	 * does not hold, sent with the playlist manager's load intent, waits for the manager to load
	 * it.
	 */
	void restartPlayback( final Intent intent )
	{
		int index = intent.getIntExtra( EXTRA_TRACK_INDEX, startIndex );
		String playlistId = intent.getStringExtra( EXTRA_PLAYLIST_ID );
		PendingIntent loadIntent = intent.getParcelableExtra( EXTRA_PLAYLIST_LOAD_INTENT );
		// The service waits only when both the id and the load intent are given and it holds no
		// playlist or a different one. Playback then starts from setPlaylist, with auto play at
		// this index.
		if ( playlistId != null && loadIntent != null && ( playlist == null || !playlistId.equals( playlist.id ) ) )
		{
			try
			{
				// These are set before sending, so the playlist offered back by the manager finds
				// them in place.
				awaitedPlaylistId = playlistId;
				startIndex = index;
				autoPlay = true;
				loadIntent.send();
			}
			catch ( final PendingIntent.CanceledException e )
			{
				// A cancelled load intent ends the wait, so a later playlist with this id is not
				// played.
				awaitedPlaylistId = null;
				autoPlay = false;
				broadcastError( getString( R.string.audio_error_no_track ) );
			}
			return;
		}
		if ( playlist == null || !playlist.isValidIndex( index ) )
		{
			broadcastError( getString( R.string.audio_error_no_track ) );
			return;
		}
		// For the same index and the same track, a playing or preparing track goes on and a paused
		// one resumes. A stopped one falls through and plays again from the start.
		if ( playbackCommand != null && playlist.isCurrentIndex( index ) && currentItem.isSameAs( playlist.getItem( index ) ) )
		{
			if ( playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing )
			{
				return;
			}
			if ( playbackState == PlaybackState.Paused )
			{
				resume( intent );
				return;
			}
		}
		playTrack( index );
	}

	/**
	 * PAUSE. A stopped player is moved to paused too (a later resume plays the current track),
	 * unless ignoreIfStopped.
	 */
	void pause( final boolean ignoreIfStopped )
	{
		switch ( playbackState )
		{
			case Playing:
				playbackCommand.pause();
				handler.removeCallbacks( positionUpdater );
				setPlaybackState( PlaybackState.Paused );
				onPlayPause();
				updateNotification( getNotificationTitle() );
				// false keeps the notification shown while the service leaves the foreground.
				stopForeground( false );
				foreground = false;
				break;
			case Preparing:
				// The prepared player then stays paused at its start.
				setPlaybackState( PlaybackState.Paused );
				break;
			case Stopped:
				// A stopped player is marked paused only when there is a current track for a later
				// resume to play.
				if ( !ignoreIfStopped && playlist != null && playlist.getCurrentItem() != null )
				{
					setPlaybackState( PlaybackState.Paused );
				}
				break;
			default:
				break;
		}
	}

	void pauseIfPlaying()
	{
		if ( playbackState == PlaybackState.Playing )
		{
			pause( true );
		}
	}

	/** PLAY_IF_PAUSED: a paused track goes on; a paused player with no track plays the current one. */
	void resume( final Intent intent )
	{
		if ( playbackState != PlaybackState.Paused )
		{
			return;
		}
		if ( isPrepared() )
		{
			setPlaybackState( PlaybackState.Playing );
			updateNotification( getNotificationTitle() );
			startForeground();
		}
		else if ( playbackCommand != null )
		{
			// Still preparing: onPrepared starts it.
			setPlaybackState( PlaybackState.Preparing );
		}
		else if ( playlist != null && playlist.isValidIndex( playlist.getCurrentIndex() ) )
		{
			// Paused with no player, as after a PAUSE sent while stopped: the current track plays
			// from its start.
			playTrack( playlist.getCurrentIndex() );
		}
	}

	/** SKIP: the next track by the playlist's shuffle and repeat modes. */
	void skip()
	{
		// When advance returns false, the service stays as it is.
		if ( playlist != null && playlist.advance( Playlist.AdvanceReason.MANUAL ) )
		{
			moveTo( playlist.getCurrentIndex() );
		}
	}

	/** REWIND: the track before, by the playlist's shuffle mode. */
	void rewind()
	{
		if ( playlist != null && playlist.previous() )
		{
			moveTo( playlist.getCurrentIndex() );
		}
	}

	/** A stopped service only moves its current track; otherwise the track plays. */
	private void moveTo( final int index )
	{
		if ( playbackState == PlaybackState.Stopped )
		{
			// Only the current track moves and the sections are told; no player is created.
			currentItem = playlist.getItem( index );
			setNowPlayingText( currentItem.title );
			broadcastTrackChanged( index );
		}
		else
		{
			playTrack( index );
		}
	}

	void stop()
	{
		handler.removeCallbacks( positionUpdater );
		releaseCommand();
		abandonFocus();
		setPlaybackState( PlaybackState.Stopped );
		onPlayStop();
		stopForeground( true );
		foreground = false;
		notification = null;
		// stopSelf ends the started service; sections still bound keep the object alive.
		stopSelf();
	}

	/** URL: plays the intent's data URL alone, titled by its TITLE extra. */
	void playUrl( final Intent intent )
	{
		String url = intent.getDataString();
		if ( url == null || url.length() == 0 )
		{
			broadcastError( getString( R.string.audio_error_no_track ) );
			return;
		}
		String title = intent.getStringExtra( EXTRA_TITLE );
		// A one-track playlist whose id is the URL, typed "remote"; the title falls back to the
		// URL itself.
		Playlist urlPlaylist = new Playlist.PlaylistExpander( url, null ).expand( new String[] { url }, new String[] { title != null ? title : url }, null, new String[] { "remote" } ).build();
		setPlaylist( urlPlaylist );
		playTrack( 0 );
	}

	// ---- the player

	private void playTrack( final int index )
	{
		// The old command is released before the new one is set, so a late onPrepared from the old
		// player finds it is no longer playbackCommand and is ignored.
		handler.removeCallbacks( positionUpdater );
		releaseCommand();
		playlist.setCurrentIndex( index );
		currentItem = playlist.getItem( index );
		setNowPlayingText( currentItem.title );
		broadcastTrackChanged( index );

		MediaPlayer player = new MediaPlayer();
		playbackCommand = new PlaybackCommand( player, currentItem.type.isLiveStream() );
		player.setAudioStreamType( AudioManager.STREAM_MUSIC );
		// A partial wake lock keeps the CPU running while the screen is off; this needs the
		// WAKE_LOCK permission.
		player.setWakeMode( getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK );
		player.setOnPreparedListener( playbackCommand );
		player.setOnCompletionListener( this );
		player.setOnErrorListener( this );
		try
		{
			// onSourceChanged receives the source actually used: the asset path, the cached file
			// or the URL.
			onSourceChanged( setDataSource( player, currentItem ) );
			player.prepareAsync();
		}
		catch ( final IOException | RuntimeException e )
		{
			// On failure nothing is left loaded and the state goes back to Stopped, so sections
			// are not left waiting in Preparing.
			releaseCommand();
			setPlaybackState( PlaybackState.Stopped );
			broadcastError( getString( R.string.audio_error_unable_to_play, currentItem.title ) );
			return;
		}
		// Focus is taken as preparation starts. Preparing lets a pause that arrives before
		// onPrepared keep the track paused.
		requestFocus();
		setPlaybackState( PlaybackState.Preparing );
		updateNotification( getNotificationTitle() );
	}

	/** An asset from the playlist's folder, the cached file of a remote track, or its URL. */
	private String setDataSource( final MediaPlayer player, final AudioItem item ) throws IOException
	{
		if ( item.isAsset() )
		{
			// Folder "p" and uri "a.mp3" give the asset path "p/a.mp3"; with no folder the uri is
			// taken from the assets root.
			String path = playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri;
			AssetFileDescriptor descriptor = getAssets().openFd( path );
			try
			{
				player.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength() );
			}
			finally
			{
				// MediaPlayer keeps its own copy of the descriptor, so it may be closed as soon as
				// setDataSource returns.
				descriptor.close();
			}
			streaming = false;
			return path;
		}
		// Remote tracks prefer a cached copy over the network; getCachedFilePath never returns one
		// for a live stream.
		String cachedPath = getCachedFilePath( item );
		if ( cachedPath != null )
		{
			player.setDataSource( cachedPath );
			streaming = false;
			return cachedPath;
		}
		player.setDataSource( item.uri );
		streaming = true;
		return item.uri;
	}

	static String getCachedFilePath( final AudioItem item )
	{
		AudioCacheMap cache = AudioCacheService.getCache( AUDIO_CACHE_FILENAME );
		// The cache is keyed by the track's uri. When no map is held in memory, the track streams.
		if ( !item.type.isLiveStream() && cache != null && cache.isItemCached( item.uri ) )
		{
			String path = cache.getItemFilePath( item.uri );
			// An entry whose file is gone or is not a regular file falls back to the URL.
			if ( path.length() > 0 && new File( path ).isFile() )
			{
				return path;
			}
		}
		return null;
	}

	private void releaseCommand()
	{
		if ( playbackCommand != null )
		{
			// The field is cleared before release, so callbacks that run during release find no
			// current command.
			PlaybackCommand command = playbackCommand;
			playbackCommand = null;
			command.release();
		}
		streaming = false;
	}

	@Override
	public void onPrepared( MediaPlayer mp )
	{
		// Paused while it was preparing: it stays paused at the start.
		if ( playbackState == PlaybackState.Paused )
		{
			return;
		}
		setPlaybackState( PlaybackState.Playing );
		updateNotification( getNotificationTitle() );
		startForeground();
	}

	@Override
	public void onCompletion( MediaPlayer mp )
	{
		onPlayComplete();
		// COMPLETED lets the playlist apply its repeat mode. When it does not advance, stop() also
		// ends the service.
		if ( playlist != null && playlist.advance( Playlist.AdvanceReason.COMPLETED ) )
		{
			playTrack( playlist.getCurrentIndex() );
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError( MediaPlayer mp, int what, int extra )
	{
		String title = currentItem.title;
		handler.removeCallbacks( positionUpdater );
		releaseCommand();
		abandonFocus();
		setPlaybackState( PlaybackState.Stopped );
		stopForeground( true );
		foreground = false;
		broadcastError( getString( R.string.audio_error_unable_to_play, title ) );
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	/**
	 * Sets the state and tells the sections. Playing starts the prepared player, with focus and
	 * position updates.
	 */
	final void setPlaybackState( final PlaybackState state )
	{
		playbackState = state;
		if ( playlist != null )
		{
			playlist.playerState = state;
		}
		// Playing with no prepared player only records the state; onPrepared calls this again once
		// the player is ready.
		if ( state == PlaybackState.Playing && isPrepared() )
		{
			requestFocus();
			playbackCommand.start();
			onPlayStart();
			// Removed before posting, so only one position chain ever runs.
			handler.removeCallbacks( positionUpdater );
			handler.post( positionUpdater );
		}
		Intent broadcast = new Intent( "com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED" );
		broadcast.putExtra( "com.mivorio.dev653868.app1073537.extra.STATE", state.name() );
		broadcast.putExtra( "com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", getServiceType() );
		localBroadcastManager.sendBroadcast( broadcast );
	}

	// ---- audio focus

	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder().setUsage( AudioAttributes.USAGE_MEDIA ).setContentType( AudioAttributes.CONTENT_TYPE_MUSIC ).build();
	}

	AudioFocusRequest getAudioFocusRequest()
	{
		// Built once, so that abandoning passes the object the request used.
		if ( focusRequest == null )
		{
			focusRequest = new AudioFocusRequest.Builder( AudioManager.AUDIOFOCUS_GAIN ).setAudioAttributes( getAudioAttributes() ).setOnAudioFocusChangeListener( focusController ).build();
		}
		return focusRequest;
	}

	void requestFocus()
	{
		if ( focusState != FocusState.Focused && focusController != null )
		{
			// Before Android O the listener form is used, and abandonFocus uses the matching
			// listener form.
			boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusController.request( getAudioFocusRequest() ) : focusController.request( AudioManager.AUDIOFOCUS_GAIN );
			if ( granted )
			{
				focusState = FocusState.Focused;
			}
		}
	}

	void abandonFocus()
	{
		if ( focusState == FocusState.Focused && focusController != null )
		{
			boolean released = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusController.abandon( getAudioFocusRequest() ) : focusController.abandon();
			// If abandoning is not granted, the state stays Focused, so a later call tries again.
			if ( released )
			{
				focusState = FocusState.NoFocus;
			}
		}
	}

	// ---- notification

	String getNotificationTitle()
	{
		return nowPlayingText.length() > 0 ? nowPlayingText : getString( R.string.app_name );
	}

	/** Builds the notification with this title; a foreground service shows it at once. */
	void updateNotification( final String title )
	{
		// From Android 12 a PendingIntent needs a mutability flag; FLAG_IMMUTABLE exists from
		// Android M.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
		PendingIntent stopIntent = PendingIntent.getService( this, 0, new Intent( getStopAction(), null, this, getClass() ), flags );
		NotificationCompat.Builder builder = new NotificationCompat.Builder( this, NOTIFICATION_CHANNEL )
				.setSmallIcon( android.R.drawable.ic_media_play )
				.setContentTitle( title )
				.setOnlyAlertOnce( true )
				.setShowWhen( false )
				.setOngoing( playbackState == PlaybackState.Playing )
				.addAction( android.R.drawable.ic_menu_close_clear_cancel, getString( R.string.audio_notification_stop ), stopIntent );
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage( getPackageName() );
		if ( launchIntent != null )
		{
			builder.setContentIntent( PendingIntent.getActivity( this, 0, launchIntent, flags ) );
		}
		notification = builder.build();
		// Reposted only while in the foreground; otherwise the notification is kept for the next
		// startForeground.
		if ( foreground && notificationManager != null )
		{
			notificationManager.notify( R.id.audio_playback_notification, notification );
		}
	}

	final void startForeground()
	{
		if ( notification == null )
		{
			updateNotification( getNotificationTitle() );
		}
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
		{
			// From Android Q the foreground service type is passed, and it must match the type the
			// service declares in the manifest.
			startForeground( R.id.audio_playback_notification, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK );
		}
		else
		{
			startForeground( R.id.audio_playback_notification, notification );
		}
		foreground = true;
	}

	// ---- broadcasts

	private void setNowPlayingText( final String text )
	{
		// A null title becomes "", so getNotificationTitle falls back to the app name.
		nowPlayingText = text != null ? text : "";
		Intent broadcast = new Intent( "com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED" );
		broadcast.putExtra( "com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT", nowPlayingText );
		localBroadcastManager.sendBroadcast( broadcast );
	}

	private void broadcastTrackChanged( final int index )
	{
		Intent broadcast = new Intent( "com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED" );
		broadcast.putExtra( EXTRA_TRACK_INDEX, index );
		localBroadcastManager.sendBroadcast( broadcast );
	}

	private void broadcastPosition( final int position )
	{
		Intent broadcast = new Intent( "com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED" );
		broadcast.putExtra( "com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", position );
		localBroadcastManager.sendBroadcast( broadcast );
	}

	private void broadcastError( final String message )
	{
		Intent broadcast = new Intent( "com.mivorio.dev653868.app1073537.broadcast.ERROR" );
		broadcast.putExtra( EXTRA_ERROR_MESSAGE, message );
		localBroadcastManager.sendBroadcast( broadcast );
	}
}
