/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static isExpanding-style helpers can query progress from an activity
 * without a service instance. The static currentPlaylist is the shared state: a successful LOAD
 * sets it, EXPAND reads it and replaces it with the expanded result, and SAVE writes it out, so
 * EXPAND and SAVE need a prior LOAD or a call to setCurrentPlaylist. CANCEL is caught on the main
 * thread in onStartCommand, which flips volatile flags that the worker thread checks after loading
 * or expanding.
 */
package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Broadcasts:
//		PLAYLIST_LOADED
//		PLAYLIST_NOT_LOADED
//		PLAYLIST_SAVED
//		PLAYLIST_EXPANDED
//		ERROR
// Intents:
//		LOAD
//		EXPAND
//		SAVE
//		CANCEL
//
public class Audio627222_PlaylistManager extends IntentService {

	// Broadcast actions (appended to ACTION_PREFIX)
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	/**
	 * The full broadcast action is ACTION_PREFIX plus this suffix, for example the prefix followed
	 * by "broadcast.ERROR".
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	// Intent actions
	static final String ACTION_LOAD = "com.mivorio.dev653868.app1073537.Audio627222.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev653868.app1073537.Audio627222.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev653868.app1073537.Audio627222.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev653868.app1073537.Audio627222.PlaylistManager.action.CANCEL";

	// Extras
	static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
	/**
	 * A long value; 0 disables the staleness check, and a LOAD intent without this extra gets a
	 * limit of one day in onHandleIntent.
	 */
	static final String EXTRA_MAX_AGE_MILLISEC = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays; the four arrays are passed to the expander in the order
	 * files, titles, descriptions, track types, and each id reads as 0 when its extra is absent.
	 */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Ignored when the filename extra is the empty string, so no save is attempted then.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Saved status
	private static final String STATUS = "STATUS";

	// Action prefix
	private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627222.PlaylistManager.";

	// Preferences file name
	private static final String PREF_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, the default maximum age for LOAD.
	 */
	private static final int MILLISECS_PER_DAY = 86400000;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled; every broadcast in this class
	 * is sent through it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Current playlist
	private static Playlist currentPlaylist = null;
	
	// Expands the current playlist; also used to cancel an expansion in progress
	private volatile Playlist.PlaylistExpander expander;

	// Loads or saves a playlist file; also used to cancel that work
	private volatile Playlist.PlaylistLoader fileLoader;

	// Set to true when a CANCEL action arrives
	private volatile boolean cancelled;
	
	// The service's status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Factory method to make the intent that loads a playlist file with no age limit
	 * @param context
	 * @param filename the playlist file name
	 * @return the LOAD intent
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// An explicit intent, so it is delivered to this service only.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio627222_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0L turns off the staleness check in loadPlaylist, overriding the one-day default used
		// when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
		return intent;
	}

	public Audio627222_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio627222_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio627222_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Handles LOAD action - load and parse playlist file into memory.
	 * 
	 * @param filename the name of the file to load
	 * @param maxAgeMilliSec the age after which the file counts as stale (0 for no limit)
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSec) {

		// Stays null unless the file loads, is not cancelled and is fresh enough; the caller tells
		// these cases apart through status and the cancel flags.
		Playlist playlist = null;
		// Stored in a field so onStartCommand and onDestroy, running on the main thread, can mark
		// it cancelled.
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) return playlist;
		try  {
			// Taken before the load, so the time spent loading does not count toward the file's
			// age.
			long timeNow = System.currentTimeMillis();
			fileLoader.load(this, filename);
			// If the loader was cancelled neither branch runs, status stays LOADING and null is
			// returned.
			if (!fileLoader.isCancelled() && fileLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			} else if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
				// Example: a limit of 86,400,000 and a timestamp 90,000,000 ms ago give STALE; a
				// negative age means a timestamp in the future, which is also treated as stale.
				long ageMilliSec = timeNow - fileLoader.timestamp;
				if (maxAgeMilliSec > 0 && (ageMilliSec < 0 || ageMilliSec > maxAgeMilliSec)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = fileLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told before onHandleIntent sends the PLAYLIST_LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}

			}
			
		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts either PLAYLIST_SAVED or ERROR
	 */
	private void savePlaylist(Playlist playlist, String saveToFilename) {
		
		// Null or empty input still broadcasts ERROR, with the filename extra left out when it is
		// null.
		if (playlist == null || saveToFilename == null || "".equals(saveToFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveToFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Loader that writes the playlist to file
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader == null) return;
		try {
			fileLoader.save(this, saveToFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(saveToFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveToFilename, null);
		}
	}
	
	/**
	 * The field feeds the EXTRA_STATUS of broadcasts, and the stored copy feeds readStatus, so the
	 * two are always written together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);

	}
	
	private void broadcastPlaylistSaved(String saveToFilename) {
		// Intent to tell the receiver that the playlist has been saved
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio627222_PlaylistManager.EXTRA_FILENAME, saveToFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		// commit writes synchronously, so the new status is visible to readStatus once setStatus
		// returns.
		SharedPreferences prefs = this.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name and parsed back with valueOf in readStatus, so a stored name
				// must match an existing constant.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers set the status before broadcasting.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	
	
	/**
	 * Reads the stored status rather than the field, so a value written by an earlier run remains
	 * until the next setStatus overwrites it.
	 */
	static boolean isExpanding(ContextWrapper activity) {
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = activity.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE); 
		// Without a stored value the result is UNKNOWN.
		if (prefs != null && prefs.contains(STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	/*
	 * Service lifecycle methods
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left to finish writing; loads are marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish; otherwise the file loader is cancelled
			if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// CANCEL is handled here rather than in onHandleIntent, so that it takes
	// effect while onHandleIntent is still busy with an earlier intent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent may be null, so it is checked before reading the action.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Requests the service to stop; onDestroy then cancels any loader or expander
				// still running.
				stopSelf();
			}
		}
		
		// Super still queues every intent, including CANCEL, whose branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit.
				final long period = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, MILLISECS_PER_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load the playlist from its file
				Playlist playlist = loadPlaylist(filename, period);
				// Any of the three cancel signals counts; the cancelled field is never reset in
				// this instance, so a later LOAD handled by the same instance also ends as
				// CANCELLED_LOADING.
				if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						// Intent to tell the receiver that the playlist has been loaded and is ready to be used
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set only on success, so a failed or stale load keeps the previous
						// playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Audio627222_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audio627222_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Reached when the file was not found, was stale or failed to load; EXTRA_STATUS
				// tells which.
				if (playlist == null) {					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);				
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);					
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist originalPlaylist;
				String originalPlaylistId;
				String saveToFilename;
				Playlist expandedPlaylist = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				
				// EXPAND works on whatever playlist an earlier LOAD or setCurrentPlaylist left.
				originalPlaylist = currentPlaylist; 
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				originalPlaylistId = originalPlaylist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes through here, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(saveToFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// If cancelled while starting up
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				
				else if (originalPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// Stored in the field before expanding so a CANCEL arriving mid-expansion
						// can reach it.
						this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = originalPlaylist.description;
							expander.imageUrl = originalPlaylist.imageUrl;
							expander.author = originalPlaylist.author;
							expander.link = originalPlaylist.link;
							// expand fills the expander from the four arrays and build produces
							// the new playlist.
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// If it was cancelled while doing the work
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				if (expandedPlaylist != null) {
					// Order matters: status EXPANDED, the audio service is told, currentPlaylist
					// is replaced and the broadcast is sent before any save changes the status to
					// SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// Let the audio service know the original playlist has been expanded
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// Intent to tell the receiver that the playlist has been expanded and is ready to be played
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Later SAVE intents therefore write the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(Audio627222_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveToFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				return;
				
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null currentPlaylist or a missing filename
				// ends in ERROR_SAVING and an ERROR broadcast.
				setStatus(PlaylistStatus.SAVING);
				String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, saveToFilename);
				
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}
	
}
