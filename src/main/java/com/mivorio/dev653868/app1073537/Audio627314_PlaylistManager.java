/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, reports each outcome as a local broadcast and writes a status name to shared
 * preferences. onHandleIntent picks the job from the action. LOAD reads a file through a
 * PlaylistLoader and keeps the result in the static currentPlaylist. EXPAND builds a new playlist
 * from four string-array resources plus the current playlist's id, folder and metadata, replaces
 * currentPlaylist and can then save it. SAVE writes currentPlaylist, so EXPAND and SAVE need an
 * earlier successful LOAD or a setCurrentPlaylist call. CANCEL is acted on in onStartCommand on
 * the main thread, which flags and cancels whatever loader or expander the worker is using.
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

public class Audio627314_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcast names are built from INTENT_PREFIX, while extra keys are built from
	 * INTENT_PREFIX_FOR_PLAYLIST, so senders and receivers must use these exact strings.
	 */
	private static final String INTENT_PREFIX = "com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager.";
	private static final String INTENT_PREFIX_FOR_PLAYLIST = "com.mivorio.dev653868.app1073537.PlaylistManager.";
	private static final String EXTRA_PREFIX = INTENT_PREFIX_FOR_PLAYLIST + "extra.";
	// Actions:
	private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	// Extras:
	private static final String EXTRA_FILENAME = INTENT_PREFIX_FOR_PLAYLIST + "extra.FILENAME";
	/**
	 * When this extra is absent, onHandleIntent uses one day; zero or a negative value turns off
	 * the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_PREFIX_FOR_PLAYLIST + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = INTENT_PREFIX_FOR_PLAYLIST + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = INTENT_PREFIX_FOR_PLAYLIST + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_PREFIX_FOR_PLAYLIST + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_PREFIX_FOR_PLAYLIST + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string; a missing filename still
	 * reaches savePlaylist, which then reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_PREFIX_FOR_PLAYLIST + "extra.SAVE_AFTER_EXPANDING";
	// Broadcasts:
	private static final String BROADCAST_PREFIX = INTENT_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	// Broadcast extras:
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	// States:
	private static final String STATE_PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager";
	/**
	 * Key under which updateStatus stores the status name and readStatus reads it back.
	 */
	private static final String STATE_STATUS = "STATUS";
	/**
	 * In-memory copy of the last status written; error and not-loaded broadcasts send its name.
	 * onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy reach it from the main
	 * thread while onHandleIntent uses it on the worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance; IntentService stops itself once its
	 * queue is empty, and the next instance in the same process still sees it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent and not cleared anywhere here, so LOAD and EXPAND intents still
	 * handled by this instance afterwards report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio627314_PlaylistManager() {
		super("Audio627314_PlaylistManager");
	}

	public static String getActionPrefix() {
		return INTENT_PREFIX;
	}

    /**
     * Builds an explicit intent for this service; the zero age means a saved file is accepted
     * however old it is.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio627314_PlaylistManager.ACTION_LOAD, null, context, Audio627314_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the maximum age check.
        return intent;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast goes through this manager, so only receivers registered in this app's
    	// process get them.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running, so a write in progress is not
        // marked cancelled; any other loading or saving loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String filename;
            final String action = intent.getAction();
            if (Audio627314_PlaylistManager.ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; buildLoadIntent always
                // sends 0.
                final long maxMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Without a filename there is nothing to load.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxMillis);
                    // Any cancel signal overrides the result, so a playlist that did load is
                    // dropped and currentPlaylist keeps its previous value.
                    if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Load failed, notify the app.
                        final Intent broadcastIntent = new Intent();
                        // The status sent here names the reason for the failure, as set in
                        // loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        // Notify the app.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio627314_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (Audio627314_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Get the currently loaded playlist.
                final Playlist currentPlaylist = Audio627314_PlaylistManager.currentPlaylist;

                String playlistId = null;
                Playlist expandedPlaylist = null;
                updateStatus(PlaylistStatus.EXPANDING);
                if (currentPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = currentPlaylist.id;
                    // The four IDs name string-array resources; the arrays are read below and
                    // passed to expand in the order files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The operation was cancelled before it started.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        // Expand the loaded playlist.
                        if (currentPlaylist != null) {
                            // Load the files and metadata from the resources.
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new expander is made for every EXPAND and kept in the field,
                                // so onStartCommand and onDestroy can cancel it while expand is
                                // running.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copies the loaded playlist's metadata onto the expander
                                    // before expand and build run.
                                    expander.description = currentPlaylist.description;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expander.author = currentPlaylist.author;
                                    expander.link = currentPlaylist.link;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if ((expander != null) && (expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Null here covers both a null Resources and a null result from build.
                        if (expandedPlaylist == null) {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // The listener gets the expanded playlist, which the static field
                            // below is also set to.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                // Notify the app.
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio627314_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later SAVE
                                // writes the expanded version.
                                Audio627314_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                // Broadcasts the Intent to receivers in this app.
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving happens after the expanded broadcast, and its outcome arrives
                            // separately as a saved or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                }
            } else if (Audio627314_PlaylistManager.ACTION_SAVE.equals(action)) {
                // With no playlist loaded, savePlaylist turns this into ERROR_SAVING plus an error
                // broadcast.
                updateStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist currentPlaylist = Audio627314_PlaylistManager.currentPlaylist;
                savePlaylist(currentPlaylist, filename);
            } else if (Audio627314_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
    		// effect while an earlier intent is still running; stopSelf then leads to onDestroy.
    		// The CANCEL intent is still handed to super and reaches onHandleIntent, which does
    		// nothing with it.
    		if (Audio627314_PlaylistManager.ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null) expander.cancel();
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before load, so age is measured from the start of the load.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a timestamp one hour old gives age 3,600,000, which is within a
                    // one-day limit of 86,400,000, so the playlist is FRESH. A timestamp in the
                    // future gives a negative age and is treated as STALE.
                    final long age = now - loader.timestamp;
                    if (maxMillis > 0L && (age < 0 || age > maxMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // AudioService is told about the playlist only when the load is fresh and
                    // neither failed nor was cancelled.
                    playlist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Every change is written to preferences at once, so the static helpers in other components
     * see the worker's latest state.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus(STATE_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, is rejected before any file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist; while the status is
			// SAVING, onDestroy leaves it alone.
			this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) return;
	        try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
	        }
        }
    }

	/**
	 * Stores a status in the shared preferences.
	 *
	 * @param key is the name of the attribute to store.
	 * @param value is the value of the attribute to store.
	 */
	private void storeStatus(final String key, final PlaylistStatus value) {
		// commit writes synchronously, which keeps the worker thread blocked until the status is
		// on disk.
		final SharedPreferences prefs = getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
	}

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must cope
     * with either one being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Also true during EXPANDING, so an expansion counts as loading to callers.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving here as well, even when that expansion does not save
        // afterwards.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATE_STATUS))) {
        	// valueOf throws on a name that is not a PlaylistStatus constant; in this code only
        	// updateStatus writes this key, and it always stores an enum name.
        	status = PlaylistStatus.valueOf(prefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
        return status;
	}
}
