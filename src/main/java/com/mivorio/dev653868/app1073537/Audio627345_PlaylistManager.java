/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and cancels
 * them from the main thread. onHandleIntent dispatches on the intent action to loadPlaylist, the
 * expand branch or savePlaylist. Each of these records its progress through updateStatus, which
 * keeps the in-memory status and a copy in shared preferences, and then reports the outcome with a
 * local broadcast. The static currentPlaylist holds the last loaded or expanded playlist, and
 * expand and save work on it, so a load or setCurrentPlaylist must come first. The static
 * isLoading, isSaving and isExpanding read the stored status, so other components can check
 * progress without binding.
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

public class Audio627345_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, so it is volatile to
	 * make the latest value visible there. It stays UNKNOWN until the first request.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String ACTION_LOAD = "com.mivorio.dev653868.app1073537.Audio627345.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev653868.app1073537.Audio627345.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev653868.app1073537.Audio627345.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev653868.app1073537.Audio627345.PlaylistManager.action.CANCEL";
    
    private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627345.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
    
	/**
	 * Used only when a load intent carries no max-age extra; createLoadIntent always puts 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000; // one day
    
	private static final String PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627345.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static so it outlives each service instance and is shared with the static accessors. It is
	 * replaced only after a successful load or expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced on each load or save. onStartCommand and onDestroy mark it cancelled from the main
	 * thread while the worker may be using it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL request in onStartCommand. The expand branch checks it before expanding, and
	 * the load branch checks it after loading.
	 */
	private volatile boolean cancelled = false;

	public Audio627345_PlaylistManager() {
		super("Audio627345_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load playlist contents,
	 * without any limit on the age of the playlist file.
	 * 
	 * @param context the context
	 * @param filename the filename of the playlist (.csv) file
	 * @return the created intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, 
				Audio627345_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns the playlist only when loading succeeded and the file is young enough. Otherwise it
	 * returns null with the reason left in status (ERROR_LOADING, STALE or NOT_FOUND); if the
	 * loader was cancelled, status is left unchanged and onHandleIntent detects the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started, not from when reading finished.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;
				long playlistAge = timeNow - loader.timestamp;
				// A max age of zero or less disables the check. Example: a max age of 86,400,000,
				// a timeNow of 100,000,000 and a timestamp of 10,000,000 give an age of
				// 90,000,000, so the playlist is STALE and null is returned. A timestamp later
				// than timeNow gives a negative age and is also STALE.
				if (maxAgeMillisecs <= 0 || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
					p = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
                    // AudioService is given the playlist before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(p);
				} else {
					updateStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * @return the prefix for playlist manager actions, broadcasts, etc.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Every outcome
	 * ends with a broadcast: SAVED with the filename, or an error broadcast carrying ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (success) {
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every state change goes through here, so the field and the stored copy read by readStatus
	 * stay in step.
	 */
	private void updateStatus(PlaylistStatus st) {
		status = st;
		saveStatus(PREF_STATUS, st);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is in preferences before any
				// broadcast that follows reports it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status recorded at call time, so callers set the failure status with updateStatus
	 * before calling this. The filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report busy while an
	 * expansion runs.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside this app's process, so receivers must register with the same
		// LocalBroadcastManager.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks a running loader cancelled unless the recorded status is SAVING, which leaves a
		// save under way to finish. A pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && 
			loader != null && 
			(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop loading
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
		    expander.cancel(); // stop expanding
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService calls this on one worker thread, one intent at a time, so a load, an
			// expand and a save never overlap.
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				Intent broadcast;
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins over the result: even if p was returned, a cancel flag on the
				// service, the loader or the expander turns the outcome into CANCELLED_LOADING
				// with an error broadcast.
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (p != null) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so a receiver that calls
					// getCurrentPlaylist sees the new playlist.
					currentPlaylist = p;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcaster.sendBroadcast(broadcast);
				} else {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status left by loadPlaylist tells receivers why nothing was loaded:
					// STALE, NOT_FOUND or ERROR_LOADING, or LOADING if none was set.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expansion works on the static currentPlaylist, so a load must have completed
				// first; without one, the branch ends in ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
				    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				    final String filename = intent.getStringExtra(EXTRA_FILENAME);
				    // Only an empty filename turns saving off. A null filename passes this test,
				    // and savePlaylist then reports ERROR_SAVING.
				    final boolean saveAfterExpanding = !"".equals(filename) &&
				    	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A CANCEL received before this request ran stops the expansion before any
					// resources are read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
				        Resources res = getResources();
				        if (res != null) {
				        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
				        	if (expander != null) {
				        		// The resource ids come from the intent extras and default to 0.
				        		// An id that names no string array makes getStringArray throw
				        		// Resources.NotFoundException.
				        		String[] trackFilenames = res.getStringArray(filesResId);
				        		String[] trackTitles = res.getStringArray(titlesResId);
				        		String[] trackDescriptions = res.getStringArray(descriptionsResId);
				        		String[] trackTypes = res.getStringArray(trackTypesResId);
				        		// The description, image URL, author and link are carried over
				        		// from the current playlist onto the expander before expand runs.
				        		expander.description = playlist.description;
				        		expander.imageUrl = playlist.imageUrl;
				        		expander.author = playlist.author;
				        		expander.link = playlist.link;
				            	expanded = expander.expand(
			        				trackFilenames, 
			        				trackTitles,
			        				trackDescriptions,
			        				trackTypes).build();
				        	}
				        }
					}
					// Checked before the result, so a cancel during expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
				        	Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one only after
							// onPlaylistExpanded has been given it.
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcast);
				        }
				        // Saving happens after the EXPANDED broadcast, so the status moves on to
				        // SAVING and then to SAVED or ERROR_SAVING.
				        if (saveAfterExpanding) savePlaylist(expanded, filename);
					} else {
				        updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here so that isSaving is true from the start of the request; savePlaylist
				// sets SAVING again itself when its inputs are valid.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME)
				);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so a CANCEL takes effect at once even while
			// the worker is busy with an earlier intent. It flags the service, the current loader
			// and the expander, then stops the service.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop loading
				}
				if (expander != null) {
					expander.cancel(); // stop expanding
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
