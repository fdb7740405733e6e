/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app listeners through LocalBroadcastManager. Each step writes a
 * PlaylistStatus both to a field and to private SharedPreferences. The static isLoading,
 * isExpanding and isSaving checks can therefore read the state from any context without holding
 * the service. A successful load or expand replaces the static currentPlaylist, which a later
 * expand uses as its base and a later save writes out, so expand and save need an earlier load or
 * setCurrentPlaylist. Cancel intents are caught in onStartCommand before they join the queue, and
 * they mark the loader, the expander and the cancelled flag.
 */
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

public class Audio627315_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance in the process. It is written on the worker thread after a load or
	 * expand and by setCurrentPlaylist, and read as the base for expand and the source for save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and change the loader on the main thread,
	 * while the worker thread replaces it for each load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS, and
     * onDestroy checks it so that a running save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared, so every later load and expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio627315_PlaylistManager() {
        super("Audio627315_PlaylistManager");
    }
    
    /**
     * Builds an explicit load intent addressed to this service class; the action constant is
     * private, so other classes start a load through this method.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627315_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough. Every other outcome returns null and leaves the reason in status: STALE,
     * NOT_FOUND or ERROR_LOADING, or the caller's LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
    	Playlist playlist = null;
    	
    	this.loader = new Playlist.PlaylistLoader();

    	if (this.loader != null) {
            try {
                // Taken before load starts, so the time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
	    		this.loader.load(this, filename);
	    		if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long ageMs = now - this.loader.timestamp;
                    // A non-positive limit accepts any age; otherwise the age must lie in
                    // 0..maxAgeMs, so a timestamp in the future also counts as stale. Example:
                    // with a one-day limit of 86,400,000 ms, a file stamped 25 hours (90,000,000
                    // ms) before now is STALE, and null is returned.
                    if (maxAgeMs <= 0L || ((ageMs >= 0L) && (ageMs <= maxAgeMs))) {
                        playlist = this.loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sets
                        // currentPlaylist and sends PLAYLIST_LOADED.
                        com.mivorio.dev653868.app1073537.AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
	    		} else if (this.loader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	} catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}

    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts pessimistic: error stays true unless the save completes. A null playlist, a null
        // or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast that
        // carries that status.
        boolean error = true;
        
    	if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Putting the save in the loader field lets onDestroy see it through the same
                // isSaving check it uses for loads.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader != null) {
                    try {
                        this.loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        error = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
    	}
    	
    	if (error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * Every state change goes through here so the field and the stored copy agree; commit writes
     * synchronously, so the stored value is in place before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences savedStatus = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (savedStatus != null) {
            SharedPreferences.Editor editor = savedStatus.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A status that was never stored reads as UNKNOWN; a stored name is turned back into the enum
     * with valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading too, besides being what isExpanding reports.
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
	}

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving, as it does for isLoading.
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status field, so callers set the error status first; the filename and the playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Handled here on the main thread because onHandleIntent runs queued intents one at a
            // time, so a cancel queued there would only arrive after the work it is meant to stop.
            // The loader is cancelled by setting its state, and the expander through cancel().
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onCreate() {
		super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
        // A loader that is still loading or saving is marked cancelled only when the status is not
        // SAVING. A pending or running expansion is always cancelled.
        if ((this.status != PlaylistStatus.SAVING)
            && (this.loader != null)
            && (this.loader.isLoading() || this.loader.isSaving())) {

            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((this.expander != null)
            && (this.expander.isPending() || this.expander.isRunning())) {

            this.expander.cancel();
        }

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents that omit this extra default to a one-day limit. Intents
                // from createLoadIntent pass 0, which accepts any age.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMs);

                    // Cancellation is checked first, so a playlist that loaded completely is still
                    // reported as CANCELLED_LOADING and is not stored in currentPlaylist.
                    if (cancelled
                        || ((this.loader != null) && this.loader.isCancelled())
                        || ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            successIntent.putExtra(EXTRA_FILENAME, filename);
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(successIntent);
                        }
                    } else {
                        Intent unsuccessfulIntent = new Intent();
                        unsuccessfulIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        unsuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status that loadPlaylist left tells receivers why nothing was
                        // loaded, for example STALE or NOT_FOUND.
                        unsuccessfulIntent.putExtra(EXTRA_STATUS, status.name());
                        unsuccessfulIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(unsuccessfulIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the whole expansion works from one base even if currentPlaylist is
                // replaced meanwhile.
                final Playlist base = currentPlaylist;

                if (base != null) {
                    final String baseId = base.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename)
                                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;

                    // A cancel that arrived before this intent ran stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the base id and folder here and the descriptive
                            // fields below, so it carries the base's description, image URL,
                            // author and link.
                            this.expander = new Playlist.PlaylistExpander(base.id, base.folder);

                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.expander.description = base.description;
                                this.expander.imageUrl = base.imageUrl;
                                this.expander.author = base.author;
                                this.expander.link = base.link;

                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over a built playlist, which is then
                    // dropped without updating currentPlaylist.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which then replaces
                        // currentPlaylist.
                        com.mivorio.dev653868.app1073537.AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(Audio627315_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(successIntent);
                        }
                        // Runs after the expanded broadcast on the same worker thread, and saves
                        // the playlist just stored as current.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    // There is no base playlist to expand, so the error broadcast carries neither
                    // a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; if it is null, the save
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
		}
	}

    private static final String PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627315.PlaylistManager";
    private static final String PACKAGE_NAME = "com.mivorio.dev653868.app1073537";

    /**
     * PREFS_NAME plus a dot is the common prefix of every ACTION_ constant below, so callers can
     * recognise this service's actions and broadcasts by it.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Extra keys take the package name as prefix, while actions and broadcast actions take
     * PREFS_NAME.
     */
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
}
