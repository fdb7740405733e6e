/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through in-app local broadcasts. onHandleIntent dispatches
 * on the action. Load reads a file through a PlaylistLoader and accepts it only if it is young
 * enough. Expand builds a new playlist from four string-array resources through a
 * PlaylistExpander. Save writes the shared playlist through a PlaylistLoader. The last accepted
 * playlist lives in a static field shared with other classes, and each status change is also
 * written to private SharedPreferences so static helpers can read it from any context. Cancel
 * intents are caught in onStartCommand on the main thread, which sets flags the worker checks
 * after loading or expanding.
 */
package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627238_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627238.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.";
	
	// Incoming intent actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Outgoing broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extra parameters
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Outgoing extra parameters
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Static, so it outlives each service instance; replaced only after a fresh load or a
	 * successful expand, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
	
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread but read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; the loader field is also reused as the saver.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set by a cancel intent on the main thread; nothing here clears it, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio627238_PlaylistManager()
	{
		super("Audio627238_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast below goes through this manager, so only receivers inside the same app
		// process see them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop any loading/expanding that is still running (but not while saving)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Pending expansions are cancelled too, not only running ones.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, so a cancel takes effect while onHandleIntent is
		// still busy on the worker; the intent is then passed on to super and queued, where
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			// Stop the loading/expanding/saving
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Load playlist
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				// Get parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; createLoadIntent passes 0, which
				// turns the age check off in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// Check that we have a filename
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist
				final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// If loading or expanding was cancelled, report the cancellation and quit.
				if (cancelled || (loader != null && loader.isCancelled())
				              || (expander != null && expander.isCancelled()))
				{
					// Overrides whatever status loadPlaylist left, even FRESH, so receivers see
					// the cancellation rather than the load result.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Broadcast to listeners that the loading was successful
				if (newPlaylist != null)
				{
					if (newPlaylist != null)
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a fresh load replaces the shared playlist; a stale, missing or
						// failed load leaves the previous one in place.
						currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				
				// If the load failed, report that back to the activity
				else
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(Audio627238_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
			
			// Expand playlist
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the playlist currently held in memory
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				
				if (playlist != null)
				{
					playlistId = playlist.id;
					
					// Resource ids of the string arrays that supply the files, titles,
					// descriptions and track types; each defaults to 0 when the extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;					
					
					// Saving needs both the flag and a filename that is not empty; a null filename
					// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
					if (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
						saveAfterExpanding = true;
					
					// First check if we've been cancelled yet
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
						
					// Check again that we still have a playlist and the resources
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Expand the playlist
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expander is built from only the id and folder, so the rest
								// of the playlist's metadata is copied over by hand.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
									
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even when build() still returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
												
						// Passes the expanded playlist, as the broadcast and
						// currentPlaylist do.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						// Broadcast to listeners that the playlist has been expanded
						if (newPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist, so a later save intent writes the
							// expanded version.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						
						// Save the playlist?
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, saveFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				}
				else
				{
					// Nothing has been loaded yet, so the error broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// Save playlist to file
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Get parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever the static field holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			
			// Cancelling is handled in onStartCommand
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads and is young enough; otherwise it returns null
	 * and the status records why: NOT_FOUND, ERROR_LOADING or STALE, or it stays LOADING when the
	 * load was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Try to load the playlist
				final long startedAt = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// See if the playlist is too old
				final long ageMillis = startedAt - loader.timestamp;
				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
				{
					// OK, so the playlist was fresh enough to load.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told only about fresh loads, never about stale ones.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// Report that the playlist can't be loaded
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				// Report that the playlist can't be loaded
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets other classes seed or replace the shared playlist that the expand and save actions work
	 * on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio627238_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit intent aimed at this service; a max age of 0 turns off the staleness check,
		// so any readable file loads.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio627238_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);		
		return intent;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Check that we have the playlist and filename
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set again here because the expand path calls this method directly, right after setting
		// EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		
		// Create a suitable saver
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		// Save the playlist to file
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast to listeners that the playlist was saved
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			// Report that the playlist couldn't be saved
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	/**
	 * The volatile field feeds the broadcasts from this instance; the persisted copy lets the
	 * static helpers read the status without a service instance.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus newValue)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev653868.app1073537.Audio627238.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, newValue.name());
				// commit() writes synchronously on the worker thread, so the stored status is up
				// to date before the caller sends its broadcast.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);				
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed or was cancelled, for example
		// ERROR_SAVING or CANCELLED_EXPANDING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
		localBroadcastManager.sendBroadcast(broadcast);						
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reads the persisted status, so it works from any context even when no service instance
		// is running.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// An expansion in progress also counts as loading.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev653868.app1073537.Audio627238.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			// Only saveStatus writes this key in the code shown, and it always stores an enum
			// name, so valueOf maps it back; a missing key yields UNKNOWN.
			newStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return newStatus;
	}
}
