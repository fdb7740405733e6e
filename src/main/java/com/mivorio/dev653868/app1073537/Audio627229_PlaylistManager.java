package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService running LOAD, EXPAND and SAVE requests one at a time on a worker thread,
 * publishing progress as a PlaylistStatus in shared preferences and results as local broadcasts.
 * CANCEL is the only action acted on when it arrives, in onStartCommand, not in its turn on the
 * worker.
 */
public class Audio627229_PlaylistManager extends IntentService
{
	private static final String PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627229.PlaylistManager";
	/**
	 * Shared preference key holding the name of the last PlaylistStatus set; the static is*
	 * queries read it from any context.
	 */
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_PREFIX =
		"com.mivorio.dev653868.app1073537.Audio627229.PlaylistManager.action.";

	private static final String BROADCAST_PREFIX =
		"com.mivorio.dev653868.app1073537.Audio627229.PlaylistManager.broadcast.";

	// Action that cancels any loading or expanding in progress.
	static final String ACTION_CANCEL =	ACTION_PREFIX + "CANCEL";

	/// Broadcast intent actions sent by this service.
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/// Extras that are included with Intents.
	public static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so the playlist outlives each service instance; SAVE and EXPAND work on whatever was
	 * last loaded, expanded or set here.
	 */
	private static Playlist sCurrentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these while
	 * the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	private android.support.v4.content.LocalBroadcastManager mBroadcastManager;
	/**
	 * Set once by CANCEL and never cleared in this instance, so later intents queued in the same
	 * instance see it too.
	 */
	private volatile boolean mCancelled;
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;


	/**
	 * Returns an intent for loading a playlist.
	 * @param context Application context.
	 * @param filename Name of playlist file to load.
	 * @return The intent.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, context, Audio627229_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check; if the extra is absent, onHandleIntent falls back to one
		// day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		// No max age: a stored playlist of any age is accepted.
		return intent;
	}

	/**
	 * Loads a stored playlist.  If maxAgeMillisecs is greater than zero, a stored playlist whose age is negative
	 * or exceeds maxAgeMillisecs is treated as stale and is not read.
	 * IMPORTANT NOTE: This method should only be called from a separate thread.
	 * @param filename Name of file to load.
	 * @param maxAgeMillisecs Maximum accepted age of the stored playlist; zero or less accepts any age.
	 * @return The loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		long now;
		long age;

		// Kept in the field before opening so a CANCEL on the main thread can mark this loader
		// cancelled while it reads.
		mPlaylistLoader = new Playlist.PlaylistLoader();
		if(mPlaylistLoader != null)
		{
			try
			{
				// Taken before open so the time spent opening does not count toward the playlist's
				// age.
				now = System.currentTimeMillis();

				mPlaylistLoader.load(this, filename);

				if(!mPlaylistLoader.isCancelled())
				{
					if(!mPlaylistLoader.hasFailed())
					{
						// A negative age means the stored timestamp is later than now; when a max
						// age is set, that is treated as stale, not fresh.
						age = now - mPlaylistLoader.timestamp;

						if((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
						{
							playlist = mPlaylistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told only on a fresh read; stale, cancelled or
							// failed loads return null without notifying it.
							AudioService.onPlaylistLoaded(playlist);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gets a prefix that may be combined with a string to create an intent filter.
	 * @return The prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev653868.app1073537.Audio627229.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		sCurrentPlaylist = playlist;
	}

	/**
	 * Saves a playlist;
	 * @param playlist The playlist to save.
	 * @param filename Name of file to save.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename falls through to the ERROR_SAVING broadcast
		// below.
		if((playlist != null) && (filename != null) && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			mPlaylistLoader = new Playlist.PlaylistLoader(playlist);

			if(mPlaylistLoader == null)
				return;
			
			try
			{
				mPlaylistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returns here so the error status and broadcast after the block run only on
				// failure.
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets and stores the current status.
	 * @param status The status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		mStatus = status;
		// Stored as well as kept in the field so other components can query progress without
		// binding to the service.
		storeStatus(KEY_STATUS, status);
	}

	/**
	 * Broadcast intent to indicate that a playlist has been saved.
	 */
	private void broadcastSaved(String filename)
	{
		// Broadcast intent to indicate that playlist has been saved.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores a shared preference.
	 * @param key The preference key.
	 * @param status The status to store.
	 */
	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if(sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error together with the current status.
	 * @param filename Name of the playlist file, or null.
	 * @param playlistId Id of the playlist, or null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast intent to report the error.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, mStatus.name());

		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Determines if the playlist manager is in the middle of expanding a playlist.
	 * @param context The application context.
	 * @return True if the playlist manager is in the process of expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * Gets the current playlist maintained by the static state in the service manager.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return sCurrentPlaylist;
	}

	/**
	 * Determines if the playlist manager is in the middle of loading a playlist.
	 * @param context The application context.
	 * @return True if the playlist manager is in the process of loading a playlist.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading because an expand may go on to save and also replaces the
		// current playlist.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ? true : false;
	}

	/**
	 * Determines if the playlist manager is in the middle of saving a playlist.
	 * @param context The application context.
	 * @return True if the playlist manager is in the process of saving a playlist.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) ? true : false;
	}

	/**
	 * Reads the status of the playlist manager that is stored in a shared preference.
	 * @param context The application context.
	 * @return The playlist loader status.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if((sharedPrefs != null) && sharedPrefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Constructor.
	 */
	public Audio627229_PlaylistManager()
	{
		super("Audio627229_PlaylistManager");
	}

	/**
	 * Service creation callback.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Service is being terminated by Android.
	 */
	@Override
	public void onDestroy()
	{
		// An active save is not cancelled on destroy, so a playlist being written is not left half
		// saved.
		if((mStatus != PlaylistStatus.SAVING) && (mPlaylistLoader != null))
		{
			if(mPlaylistLoader.isLoading() || mPlaylistLoader.isSaving())
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(mPlaylistExpander != null)
		{
			if(mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())
				mPlaylistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service. When this method returns, IntentService stops the service, as appropriate.
	 * @param intent The intent to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if((ACTION_PREFIX + "LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of one day applies only when the extra is missing;
				// newLoadIntent always sends zero.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist;

				if((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load a playlist and broadcast the resulting Playlist object.
				playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading because CANCEL may arrive while loadPlaylist runs; a
				// cancelled load reports CANCELLED_LOADING even if a playlist was read.
				if(mCancelled || ((mPlaylistLoader != null) && mPlaylistLoader.isCancelled()) || ((mPlaylistExpander != null) && mPlaylistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(playlist != null)
				{
					broadcastLoaded(filename, playlist);
				}
				else
				{
					// Indicate that the playlist could not be loaded.
					Intent b_intent = new Intent();
					b_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					b_intent.addCategory(Intent.CATEGORY_DEFAULT);
					b_intent.putExtra(EXTRA_STATUS, mStatus.name());
					b_intent.putExtra(EXTRA_FILENAME, filename);
					mBroadcastManager.sendBroadcast(b_intent);
				}
			}
			else if((ACTION_PREFIX + "EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = sCurrentPlaylist;

				if(currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;
				// Captured before expansion so error broadcasts still name the original playlist
				// after sCurrentPlaylist is replaced.
				String playlistId = currentPlaylist.id;

				// Zero means the extra was missing; getStringArray would then fail on resource id
				// zero.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;

				// A null filename passes this test, so saving can be requested with no name;
				// savePlaylist then reports ERROR_SAVING.
				if(!"".equals(filename))
				{
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if(mCancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else
				{
					Resources resources = getResources();

					if(resources != null)
					{
						// Assigned to the field before expanding so onStartCommand can cancel it
						// mid-run.
						mPlaylistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);

						if(mPlaylistExpander != null)
						{
							String fileValues[] = resources.getStringArray(filesResId);
							String titleValues[] = resources.getStringArray(titlesResId);
							String descriptionValues[] = resources.getStringArray(descriptionsResId);
							String trackTypesValues[] = resources.getStringArray(trackTypesResId);
							// Preload the new playlist with the same information as the old playlist.
							mPlaylistExpander.description = currentPlaylist.description;
							mPlaylistExpander.imageUrl = currentPlaylist.imageUrl;
							mPlaylistExpander.author = currentPlaylist.author;
							mPlaylistExpander.link = currentPlaylist.link;

							expandedPlaylist = mPlaylistExpander.expand(fileValues, titleValues, descriptionValues,
								trackTypesValues).build();
						}
					}
				}

				// Cancellation takes priority over a result, so a cancelled expand never
				// broadcasts EXPANDED or saves.
				if((mPlaylistExpander != null) && mPlaylistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// This also makes the expanded playlist the current one, so a save requested
					// afterwards acts on it.
					broadcastExpanded(expandedPlaylist);

					if(saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if((ACTION_PREFIX + "SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sCurrentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Flag, loader state and expander are all marked so the worker stops whichever step it
			// is in.
			mCancelled = true;

			if(mPlaylistLoader != null)
			{
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if(mPlaylistExpander != null)
			{
				mPlaylistExpander.cancel();
			}

			// stopSelf still leaves the worker thread running; it ends only when onHandleIntent
			// returns.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcasts loaded playlist.
	 * @param filename A string containing the filename.
	 * @param playlist The loaded playlist.
	 */
	private void broadcastLoaded(String filename, Playlist playlist)
	{
		if(playlist != null)
		{
			// Broadcast intent to indicate that playlist has been loaded.
			Intent b_intent = new Intent();
			b_intent.setAction(BROADCAST_PLAYLIST_LOADED);
			b_intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static current playlist is replaced only when the broadcast is actually sent.
			sCurrentPlaylist = playlist;	// Save the loaded playlist.
			b_intent.putExtra(EXTRA_FILENAME, filename);
			b_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mBroadcastManager.sendBroadcast(b_intent);
		}
	}

	/**
	 * Broadcasts an expanded playlist.
	 * @param playlist The expanded playlist.
	 */
	private void broadcastExpanded(Playlist playlist)
	{
		if(playlist != null)
		{
			// Broadcast intent to indicate that playlist has been expanded.
			Intent b_intent = new Intent();
			b_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			b_intent.addCategory(Intent.CATEGORY_DEFAULT);
			sCurrentPlaylist = playlist;	// Save the expanded playlist.
			b_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mBroadcastManager.sendBroadcast(b_intent);
		}
	}
}
