/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. Load reads a save file through a
 * Playlist.PlaylistLoader and may reject it as too old. Expand builds a larger playlist from
 * string-array resources through a Playlist.PlaylistExpander. Save writes the static current
 * playlist back to a file. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers can read progress from other components. A cancel intent is
 * handled on the main thread in onStartCommand, where it marks the running loader or expander as
 * cancelled.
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

public class Audio627265_PlaylistManager extends IntentService {
	
    /**
     * Shared by saveStatus, which writes, and the static readStatus, which reads; both must use
     * the same name or the status queries always see UNKNOWN.
     */
    private static final String   PREFS_FILENAME                  = "com.mivorio.dev653868.app1073537.Audio627265.PlaylistManager";
    
	/****** Actions ******/
    private static final String   ACTION_PREFIX                   = "com.mivorio.dev653868.app1073537.Audio627265.PlaylistManager.";
    /** Load Playlist Intent Action name. */
    private static final String   ACTION_LOAD                     = ACTION_PREFIX + "action.LOAD";

	/** Expand Playlist Intent Action name. */
	private static final String   ACTION_EXPAND                   = ACTION_PREFIX + "action.EXPAND";

    /** Save Playlist Intent Action name. */
	private static final String   ACTION_SAVE                     = ACTION_PREFIX + "action.SAVE";
	
    /** Cancel (load/save/expand) Playlist Intent Action name. */
    private static final String   ACTION_CANCEL                   = ACTION_PREFIX + "action.CANCEL";

	/************************************************************************/
	
	private static final String   PREF_STATUS                     = "STATUS";

	/********************************************/
	/****** Broadcast Intent Action Prefix ******/
	/********************************************/

	/** BROADCAST_PREFIX. */
	private static final String   BROADCAST_PREFIX                = ACTION_PREFIX + "broadcast.";

	/** Notification Playlist Loaded. */
	private static final String   BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/** Notification Playlist not Loaded. */
	private static final String   BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/** Notification Playlist Saved. */
	private static final String   BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/** Notification Playlist Expanded. */
	private static final String   BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/** Notification Error. */
	private static final String   BROADCAST_ERROR                 = BROADCAST_PREFIX + "ERROR";
	
	/************************************************************************/

	/***************************************/
	/****** Intent Extra Playlist File******/
	/***************************************/
	/** Extra containing the name of the playlist file to load or save. */
	static final String           EXTRA_FILENAME                  = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";

	/**************************************/
	/****** Intent Extra Playlist ID ******/
	/**************************************/
	/** Extra containing the Playlist ID. */
	static final String           EXTRA_PLAYLIST_ID               = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";

	/** The max age in milliseconds for the save file.  If specified and not 0, then
	 *  the save file will not load unless it is younger than this value. */
	static final String           EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/************************************************************************/

	/******************************/
	/****** Status Broadcasts ******/
	/******************************/
	/** Extra containing the name of the current status. */
	static final String           EXTRA_STATUS                    = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";

	/************************************************************************/

	/*************************************/
	/****** Playlist Expansion Parameters ******/
	/*************************************/

	/** Resource ID of the Files. */
	static final String           EXTRA_FILES_RES_ID              = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";

	/** Resource ID of the Titles. */
	static final String           EXTRA_TITLES_RES_ID             = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";

	/** Resource ID of the Descriptions. */
	static final String           EXTRA_DESCRIPTIONS_RES_ID       = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Resource ID of the Track Types. */
	static final String           EXTRA_TRACK_TYPES_RES_ID        = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Set this flag to save the expanded Playlist. */
	static final String           EXTRA_SAVE_AFTER_EXPANDING      = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/************************************************************************/
	
	private volatile PlaylistStatus   status;
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast below has a
	 * manager to send through.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and write its state
	 * while the worker thread is loading or saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it survives across service instances; set after a successful load, after
	 * expansion or through setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist         currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand and not cleared anywhere in this class; load
	 * and expand check it to report cancellation.
	 */
	private volatile boolean          cancelled = false;

    /**
     * Creates the service, naming its worker thread.
     */
    public Audio627265_PlaylistManager() {
        super("Audio627265_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the persisted value stays as it was until
		// the first setStatus.
		status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this extra
     * gets the one-day default in onHandleIntent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627265_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Loads the playlist from the given save file, unless the file is older than maxAgeMillis.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field rather than a local so that a cancel or onDestroy can reach the loader
        // while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
			try {
	            long t_start = System.currentTimeMillis();
	            loader.load(Audio627265_PlaylistManager.this, file);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the moment loading began back to the loader's
					// timestamp. Example: a one-day limit is 86,400,000 ms; with t_start
					// 100,000,000 and timestamp 10,000,000 the age is 90,000,000, so the file is
					// STALE. A negative age, where the timestamp lies after t_start, is also
					// rejected.
					long saveFileAge = t_start - loader.timestamp;
					if (maxAgeMillis > 0 && (saveFileAge < 0 || saveFileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						// Returns null without calling AudioService, and onHandleIntent then
						// broadcasts NOT_LOADED carrying STALE.
						return playlist;
					}
					playlist = loader.getPlaylist(Audio627265_PlaylistManager.this);
	                setStatus(PlaylistStatus.FRESH);
	                // AudioService is told before onHandleIntent sends the LOADED broadcast.
	                AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}

        return playlist;  // Could be null.
	}
	
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips the save entirely and falls through to
		// the ERROR_SAVING branch.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audio627265_PlaylistManager.this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// sendError reads the status field, so setStatus has to run first for the broadcast to
			// carry ERROR_SAVING.
			sendError(filename, null);
		}
	}

    /**
     * Writes both the field used in broadcasts and the persisted copy that readStatus returns to
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
    
    private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (sp != null) {
    		SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(prefKey, status.name());
				// commit() writes synchronously, so the new status can be read as soon as
				// setStatus returns on the worker thread.
				e.commit();
			}
   		}
	}

	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever the last setStatus stored, so callers set the status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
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
	 * A missing key gives UNKNOWN. Enum.valueOf throws IllegalArgumentException for a string that
	 * is not a constant name; saveStatus stores only name() values.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so an interrupted save is not
		// marked cancelled; a load or save is otherwise cancelled, and so is an expander that is
		// pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
     * This is a long running operation and we will queue the requests, processing them one at a time via
     * the IntentService
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(Audio627265_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename sets ERROR_LOADING and sends an error without
				// creating a loader.
				if (file != null && !"".equals(file)) {
					Playlist playlist = null;
					playlist = loadPlaylist(file, maxAgeMillis);
					// Cancellation can come from three places: the service flag, the loader's
					// state or the expander's state. Any one of them turns the result into
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Updated before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								bcastIntent.putExtra(EXTRA_FILENAME, file);
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bcastIntent);
							}
						} else {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, file);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(file, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(file, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String playlistId = playlist == null ? null : playlist.id;
				boolean saveAfterExpanding = false;
				String filename = null;

				if (playlist != null) {

					// All four array resource IDs must be supplied by the caller; an absent extra
					// reads as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here. Example: filename null with
					// the flag true gives true, and savePlaylist then rejects the null name and
					// reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point ends the request without building an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {

							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand() runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								String[] filesArr = r.getStringArray(filesResId);
								String[] titlesArr = r.getStringArray(titlesResId);
								String[] descsArr = r.getStringArray(descriptionsResId);
								String[] typesArr = r.getStringArray(trackTypesResId);

								// The metadata is copied from the current playlist; expand() and
								// build() then produce a new Playlist from the four parallel
								// string arrays.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expanded = expander.expand(filesArr, titlesArr, descsArr, typesArr).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, receivers and currentPlaylist all get the expanded
						// playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = expanded;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(bcastIntent);

						}
						// Saving runs after the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error goes out
					// with a null playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Marked as saving before the playlist and filename are read; savePlaylist sets
				// the same status again when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the request that is currently running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancellation
				// checks.
				stopSelf();
			}
		}
		// The superclass queues every intent for onHandleIntent, cancel intents included; there
		// the cancel branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
