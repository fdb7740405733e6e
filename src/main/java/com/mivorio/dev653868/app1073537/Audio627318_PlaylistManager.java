/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in a private SharedPreferences file, so the static isLoading,
 * isExpanding and isSaving checks can read progress from any context without binding to the
 * service. A loaded or expanded playlist is kept in the static currentPlaylist, which later expand
 * and save requests read, so a load or setCurrentPlaylist call must come before them. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the running loader and
 * expander and stops the service.
 */
package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev653868.app1073537.Playlist.PlaylistExpander;
import com.mivorio.dev653868.app1073537.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627318_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them, and each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the action and broadcast names, with no Audio627318
	 * segment, so senders and receivers must match them exactly as written.
	 */
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";

	/**
	 * Name of the SharedPreferences file whose STATUS key holds the last status name; it outlives
	 * the service, so getStatus still reports the last state after the service has stopped.
	 */
	private static final String FLAGS_FILENAME =
			"com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager";
	private static final String FLAGS_KEY_STATUS = "STATUS";

	/**
	 * 86,400,000 ms fits in an int before it is widened to long; it is the max age used when a
	 * load intent has no max-age extra.
	 */
	private static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;

	/**
	 * These fields are volatile because onStartCommand writes the cancel state on the main thread
	 * while onHandleIntent reads it on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name, so each caller sets the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance, which stops once its queue drains.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	public Audio627318_PlaylistManager()
	{
		super("Audio627318_PlaylistManager");
	}


	/**
	 * Return a load intent for the supplied file, with no maximum age.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio627318_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is used
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get a playlist from the supplied file.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		Playlist result = null;
		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null)
		{
			try {
				// Record the time before loading the playlist to use when deciding whether or not the saved file is up to date.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader was cancelled, no status is set here and the result stays null;
				// onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Example: with now at 10,000, a timestamp of 2,000 and a max age of 5,000,
					// the age is 8,000, so the status becomes STALE and null is returned. A
					// negative age, meaning a timestamp later than now, also counts as stale.
					final long savedFileAge = now - playlistLoader.timestamp;
					if ((maxAgeMilliseconds > 0) && ((savedFileAge < 0) || (savedFileAge > maxAgeMilliseconds)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or an IOException from save, falls through to ERROR_SAVING and an
	 * error broadcast. Only a successful save returns early, after the SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus newStatus)
	{
		// commit writes synchronously on the worker thread, so getStatus sees the new value before
		// the next step runs.
		status = newStatus;
		saveStatus(FLAGS_KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus newValue)
	{
		SharedPreferences preferences = getSharedPreferences(FLAGS_FILENAME, Audio627318_PlaylistManager.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, newValue.name());		// Store the enum name
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * isLoading and isSaving also return true while EXPANDING, so a caller checking for expansion
	 * should use this method.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(FLAGS_FILENAME, Audio627318_PlaylistManager.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(FLAGS_KEY_STATUS))
		{
			// valueOf reverses the enum name written by saveStatus. A missing file or key leaves
			// the result as UNKNOWN.
			result = PlaylistStatus.valueOf(preferences.getString(FLAGS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while status is SAVING, so destroying the service does not
		// cut off a save. The expander is cancelled if it is pending or running.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving()))
		{
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Handle the load, expand and save actions.
	 *
	 * @param intent The intent to be processed.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// LOADING is set before the filename is checked, so isLoading is true from the moment
			// the request starts.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// puts 0.
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);	// Default to one day

			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// Any of the three cancel signals turns the outcome into CANCELLED_LOADING, even
				// if a playlist was loaded.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist == null)
					{
						// A null playlist reaches here with status NOT_FOUND, STALE or
						// ERROR_LOADING, which receivers read from EXTRA_STATUS.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null)
					{
						// ACTION_LOAD complete: deliver loaded playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only the id is broadcast. Receivers read the playlist itself through
						// getCurrentPlaylist, and later EXPAND and SAVE requests use it as well.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = (playlist != null? playlist.id : null);
			Playlist result = null;

			// All four ids must be supplied, because getStringArray throws
			// Resources.NotFoundException for 0 or an unknown id.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check, so with the save flag set savePlaylist later
			// rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// The cancelled flag stays set for the rest of this service instance's life once any
			// cancel arrives.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				final Resources resources = getResources();
				if (resources != null)
				{
					// The expander takes the source playlist's id, folder and metadata, so the
					// built playlist keeps them alongside the expanded tracks.
					playlistExpander = new PlaylistExpander(playlist.id, playlist.folder);
					if (playlistExpander != null)
					{
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] track_types = resources.getStringArray(trackTypesResId);
						playlistExpander.description = playlist.description;
						playlistExpander.imageUrl = playlist.imageUrl;
						playlistExpander.author = playlist.author;
						playlistExpander.link = playlist.link;
						result = playlistExpander.expand(files, titles, descriptions, track_types).build();
					}
				}
			}

			// A cancel that arrives during expand takes priority over any result that was built.
			if ((playlistExpander != null) && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (result != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is passed the expanded result, which also becomes currentPlaylist.
				AudioService.onPlaylistExpanded(result);
				if (result != null)
				{
					// ACTION_EXPAND complete: deliver expanded playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the expanded broadcast, so receivers see EXPANDED before
				// SAVING and SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
				{
					savePlaylist(result, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again itself; a null currentPlaylist gives ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs on the main thread before the intent is queued, so this flag
				// and the loader and expander state change while the worker may still be busy. The
				// cancel intent is still passed to super, so it later reaches onHandleIntent,
				// which ignores it.
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
