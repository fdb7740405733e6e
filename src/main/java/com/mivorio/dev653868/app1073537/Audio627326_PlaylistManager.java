package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev653868.app1073537.Playlist.PlaylistExpander;
import com.mivorio.dev653868.app1073537.Playlist.PlaylistLoader;
import com.mivorio.dev653868.app1073537.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * A simple service for loading, expanding, and saving Playlists.
 * You can construct a LOAD intent and pass a filespec, or an EXPAND intent and pass
 * resource IDs, or a SAVE intent and pass a filespec. EXPAND and SAVE work on the
 * sharedPlaylist.
 *  
 * On completion, it broadcasts an appropriate LocalBroadcast Intent and keeps the
 * resulting Playlist in the sharedPlaylist.
 * 
 */
public class Audio627326_PlaylistManager extends IntentService {

	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, so it is
	 * volatile; the persisted copy in preferences is what the static
	 * isLoading/isSaving/isExpanding checks read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent in onStartCommand and never reset, so every later LOAD or EXPAND
	 * handled by this service instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	 
	/**
	 * Static, so it survives between service instances; LOAD replaces it on success, EXPAND
	 * replaces it with the expanded result, and SAVE writes whatever it holds.
	 */
	static private Playlist sharedPlaylist = null;
	 
	private static final String PREFERENCE_NAME = "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Creates an IntentService.
	 */
	public Audio627326_PlaylistManager() {
		super("Audio627326_PlaylistManager");
	}

	/**
	 * Creates a load Intent - provides a convenience method for putting 
	 * extras into an Intent. Specifies a max age of 0, which disables
	 * the age check so the playlist is loaded regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent loadIntent = new Intent(
				ACTION_LOAD, null, 
				context, Audio627326_PlaylistManager.class);
		loadIntent.putExtra(
				EXTRA_FILENAME, playlistFile);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);		
		return loadIntent;
	}

	/**
	 * Creates a Playlist object by loading the file with the given fileName.<br/><br/>
	 * If maxAgeMillis is greater than 0, files older than maxAgeMillis (or modified in the
	 * future) are treated as stale and not loaded. Specify 0 or less to skip the age check.<br/><br/>
	 * Returns the loaded Playlist, or null if nothing was loaded.
	 * @param playlistFile Filename of the file to load.
	 * @param maxAgeMillis Maximum age of the playlist file's last modification time
	 * 
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {

		Playlist diskPlaylist = null;

		// set the playlistStore var to somewhere other than NULL so we 
		// cancel it if requested
		playlistStore = new PlaylistLoader();

		if (playlistStore != null) {

			try {
				long now = System.currentTimeMillis();

				// The current time is sampled before loading so a slow load does not add to the
				// measured age.
				playlistStore.load(this, playlistFile);

				if (!playlistStore.isCancelled() && ! playlistStore.hasFailed()) {
					if (maxAgeMillis > 0) {
						// A negative age means the file's timestamp is later than the clock
						// reading taken before loading; such files are treated as stale too.
						// Example: max age 86400000 and a file modified 90000000 ms ago gives
						// STALE and a null result.
						long ageMillis = now - playlistStore.timestamp;
						if (ageMillis < 0 || ageMillis > maxAgeMillis) {
							// don't use stale playlist files!
							setStatus(PlaylistStatus.STALE);
							return diskPlaylist; // null
						}
					}
					// Only reached when the loader finished without being cancelled or failing;
					// otherwise the method returns null, with ERROR_LOADING set on failure.
					diskPlaylist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Let the AudioService know about the loaded playlist
					AudioService.onPlaylistLoaded(diskPlaylist);
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// a missing file is reported as NOT_FOUND, not logged as an error
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return diskPlaylist;
	}

	/**
	 * Prefix for every Action and Category passed to a PlaylistManager object.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Audio627326_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	/**
	 * Saves a Playlist to disk, records the status in sharedPrefs,
	 * and notifies app with a local broadcast.
	 * 
	 * @param playlist the Playlist to save
	 * @param playlistFile the name of the file to write
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {

		// An empty or null filename, or no playlist, falls through to the ERROR_SAVING status and
		// error broadcast below.
		if (playlist != null && playlistFile != null && ! "".equals(playlistFile)) {

			setStatus(PlaylistStatus.SAVING);

			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore == null) return;

			try {
				playlistStore.save(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFile);
				// Returning here skips the error path below, which runs both for rejected
				// arguments and for an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFERENCE, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		intent.putExtra(EXTRA_FILENAME, fileName);				
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences giosPrefs = 
				getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (giosPrefs != null) {
			SharedPreferences.Editor giosPrefEditor = giosPrefs.edit();
			if (giosPrefEditor != null) {
				giosPrefEditor.putString(key, status.name());
				giosPrefEditor.commit();
			}
		}
	}

	/**
	 * Sends a local broadcast to the application with the given filename 
	 * and/or playlist identifier. The status property always identifies the
	 * error condition - the reason for the error. The filename identifies the
	 * file being loaded or saved. The playlist identifer identifies the 
	 * ID of the playlist being expanded.    
	 *  
	 * @param filename name of playlist file being saved or loaded
	 * @param playlistId unique ID of playlist being expanded
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);			
		// The status extra carries whatever status was set last, so callers must set the failure
		// status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);				
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);				
		}
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper appContext) {
		return readStatus(appContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the most recently loaded or expanded Playlist.  
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isLoading(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		// EXPANDING counts as saving because an EXPAND intent may save right after expanding.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences giosPrefs = 
				appContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (giosPrefs != null) {
			if (giosPrefs.contains(STATUS_PREFERENCE)) {
				// valueOf throws if the stored string is not a PlaylistStatus constant, for
				// example after a constant is renamed.
				status = PlaylistStatus.valueOf(giosPrefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	

	/**
	 * Stop loading or expanding if you're asked to die.
	 */
	@Override
	public void onDestroy() {

		// Cancel a running load, unless a save is in progress.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = LoaderState.CANCELLED;
		}

		// Cancel a running expansion.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// In response to a LOAD intent, load the file into a Playlist
			// object stored in sharedPlaylist.

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// Intents built by createLoadIntent always carry 0, which disables the age check;
				// the one-day default only applies to LOAD intents built without this extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (playlistFile != null && !"".equals(playlistFile)) {

					// Load the playlist file
					Playlist sharedPlaylist = loadPlaylist(playlistFile, maxAgeMillis);

					// A cancel can arrive while loadPlaylist runs, so cancellation is checked
					// after it returns rather than before.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())
							) {
						if (sharedPlaylist != null) {
							if (sharedPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);					
								Audio627326_PlaylistManager.sharedPlaylist = sharedPlaylist;										
								loadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
								// The static field is replaced before the broadcast goes out, so
								// receivers calling getSharedPlaylist see the new playlist.
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);					
							// Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
							// telling receivers why nothing was loaded.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFile);															
							broadcastManager.sendBroadcast(notLoadedIntent);	
						}	
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					}		

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}

				// Handle an EXPAND action - expand the sharedPlaylist with the
				// resources (files, titles, descriptions, track types) and save
				// the result, if asked to do so.
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				if (sharedPlaylist != null) {
					String playlistId = sharedPlaylist.id;					
					boolean wasSuccessful = true;

					// Expand the sharedPlaylist with the file and resource
					// arrays from the application's Resources object.

					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);		
					// The filename is read twice; a missing filename passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(intent.getStringExtra(EXTRA_FILENAME)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					String [] media, titles, descriptions, trackTypes;
					if (cancelled) {
						wasSuccessful = false;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPlaylist.id);
						return;
					} else if (sharedPlaylist != null) {
						Resources appResources = getResources();
						if (appResources != null) {
							playlistExpander = new PlaylistExpander(sharedPlaylist.id, sharedPlaylist.folder);
							if (playlistExpander != null) {
								// A zero or invalid resource ID makes getStringArray throw, which
								// is not caught here.
								media = appResources.getStringArray(filesResourceId);
								titles = appResources.getStringArray(titlesResourceId);
								descriptions = appResources.getStringArray(descriptionsResourceId);
								trackTypes = appResources.getStringArray(trackTypesResourceId);
								// The expander starts from the current shared playlist's tracks
								// and appends the resource arrays to them.
								playlistExpander.description = sharedPlaylist.description;
								playlistExpander.imageUrl = sharedPlaylist.imageUrl;
								playlistExpander.author = sharedPlaylist.author;
								playlistExpander.link = sharedPlaylist.link;
								playlist = playlistExpander.expand(media, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						wasSuccessful = false;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
						} else {
							wasSuccessful = false;
							setStatus(PlaylistStatus.ERROR_EXPANDING);	
							broadcastError(null, playlistId);
						}
					}

					if (wasSuccessful) {
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);								
							// Only on success does the expanded playlist replace the shared one;
							// on failure the previous playlist stays.
							Audio627326_PlaylistManager.sharedPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);					
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}						
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(null, null);
				}

				// Handle a SAVE action. Save the sharedPlaylist
				// to the given fileName.
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = sharedPlaylist;

				// Save the playlist to the playlist file.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {

				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Process incoming startService() calls containing a CANCEL intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time and would only see it after the running load or expansion ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}	
		}

		// Passing the call on lets the superclass queue the intent, so CANCEL also reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
