/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. Each request moves a PlaylistStatus through setStatus, which keeps it in
 * memory and also writes it to private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving queries can read it from any context. CANCEL intents are caught in onStartCommand on
 * the main thread, where they flag the active loader or expander while the worker is busy. The
 * static currentPlaylist links the requests: a load or expand stores its result there, and EXPAND
 * and SAVE read it, so it must be set before those actions are sent.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio627262_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix; broadcasts add "broadcast." so
     * they never match an action string.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627262.";
    public static final String PLAYLIST_MANAGER_ACTION_PREFIX = ACTION_PREFIX + "PlaylistManager.";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";

    public static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    public static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    public static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

    public static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    public static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    // Extra Parameter constants
    private static final String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Name of the SharedPreferences file that holds the last status under STATUS_KEY, so the
     * status outlives this service instance.
     */
    private static final String statusStore = ACTION_PREFIX + "PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set only by the cancel branch of onStartCommand and read by the worker; nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader and expander so the cancel path on the main thread can reach
     * whichever one is working.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static and shared by every instance; written by setCurrentPlaylist and the loaded and
     * expanded broadcasts, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an IntentService.
     */
    public Audio627262_PlaylistManager() {
        // The name passed to super is the name of the worker thread.
        super("Audio627262_PlaylistManager");
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancellation is handled here and not in onHandleIntent because intents are handled one at a
     * time; a queued CANCEL would only run after the load or expand it is meant to stop.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // CANCEL is still passed on and queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the last status is SAVING the loader is not flagged, so a save in progress is left
        // to finish; the expander is cancelled in either case.
        if (PlaylistStatus.SAVING != status) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Saves the current playlist and broadcasts {@link #PLAYLIST_SAVED_BROADCAST} or a {@link #ERROR_BROADCAST}.
     *
     * @param playlist Playlist to be saved.
     * @param filename Filename for the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails without a save attempt; the error
        // broadcast includes the filename only when it is non-null.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the field before save starts so onStartCommand and onDestroy can flag
            // it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Every status change goes through here, so the in-memory and stored values stay the same.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(statusStore, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is readable through readStatus
                // once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Handles the load, expand and save actions and broadcasts the result.
     *
     * @param intent Intent with the action and its extras.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Loads from file. loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING; that
            // status is reported by the broadcasts below.
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra allows a saved playlist up to one day old.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist that loaded just
                    // before a cancel is reported as an error. Note that by then loadPlaylist may
                    // already have set FRESH and passed the playlist to AudioService. A loader
                    // that was cancelled without failing returns null and leaves the status at
                    // LOADING; this test also catches that case.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // Loading or Expanding cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if (playlist != null) {
                        // Good, non-null Playlist.
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // No playlist was loaded (not found, stale or unreadable).
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename skips loading and reports ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist to expand is whatever currentPlaylist holds when this intent is
                // handled. If it is null, the outer else reports ERROR_EXPANDING with no filename
                // or id.
                final Playlist unexpandedPlaylist = currentPlaylist;

                Playlist playlist = null;
                String playlistId = null;
                if (null != unexpandedPlaylist) {
                    playlistId = unexpandedPlaylist.id;

                    // get the string array resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each resource id defaults to 0 when its extra is absent and is passed
                    // unchanged to getStringArray below, so callers must supply all four.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. With the flag true,
                    // saveAfterExpand is then true, and savePlaylist rejects the null name with
                    // ERROR_SAVING after the expansion itself succeeds.
                    boolean saveAfterExpand = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before any expander existed is seen only through the
                    // flag; returning here leaves currentPlaylist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                        playlist = null;
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources res = getResources();
                        if (null == res) {
                            playlist = null;
                        } else {
                            // Stored in the field before expand runs so a cancel from the main
                            // thread can stop the expansion while it is in progress.
                            this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copy metadata and options from the unexpanded playlist.
                                expander.description = unexpandedPlaylist.description;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expander.author = unexpandedPlaylist.author;
                                expander.link = unexpandedPlaylist.link;

                                // The expanded playlist keeps the id and folder of the unexpanded
                                // one, so playlistId in later broadcasts still matches.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancelled expander takes priority over any playlist it built, so a partial
                    // result is never published.
                    if ((expander != null) && expander.isCancelled()) { // Expansion Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (null != playlist) { // Successful expansion.
                        // AudioService receives the playlist before the broadcast, and
                        // broadcastPlaylistExpanded replaces currentPlaylist. A later SAVE
                        // therefore writes the expanded version.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Passes the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        // Saving moves the status on to SAVED or ERROR_SAVING, so after a save the
                        // stored status no longer reads EXPANDED.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else { // Null Playlist means error expanding.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again for valid
                // input or ERROR_SAVING for invalid input.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // handled via onStartCommand.
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return; // Cannot broadcast a null playlist
        }

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the id goes into the intent; the playlist object itself is left in the static
        // currentPlaylist, set just before sending.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or ERROR_LOADING,
        // so receivers can tell why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Load and save errors pass a filename, expand errors pass a playlist id; each extra is added
     * only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, the playlist object stays in currentPlaylist and only its id and
            // filename travel with the broadcast.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Create an intent to load a Playlist file.
     *
     * @param context Context
     * @param filename Filename of Playlist file to load.
     *
     * @return A new load intent.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        // The explicit component sends the intent to this service rather than resolving it by
        // action alone.
        final Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio627262_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 accepts a saved playlist of any age.
        return intent;
    }

    /**
     * Reads the stored status rather than an instance field, so it works without a running
     * service. An expansion also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving as well, so during an expansion isLoading, isExpanding and
        // isSaving are all true.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise maps the enum name written by
     * saveStatus back with valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(statusStore, Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Load a playlist from a file.
     *
     * @param filename       Filename for the playlist
     * @param maxAgeMillisecs <code>0</code> or less, try to load any available playlist;
     *                       otherwise only a playlist whose time difference between the current time
     *                       and its saved time is not more than this value in milliseconds.
     * @return The loaded playlist if it could be read and is fresh enough; otherwise, <code>null</code>.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Returns null for a stale, missing, failed or cancelled load. A load that was cancelled
        // without failing leaves the status unchanged.
        Playlist playlist = null;

        // Stored in the field so onStartCommand can mark it CANCELLED while load runs.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) { // Attempt to load playlist from file.
            try {
                // The time is taken before load, so the time spent reading the file does not add
                // to the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAgeMillisecs of 86,400,000 (one day), a playlist saved two hours
                    // earlier has fileAge 7,200,000 and is FRESH, while one saved 25 hours earlier
                    // has fileAge 90,000,000 and is STALE. A timestamp later than now gives a
                    // negative age, which is STALE unless maxAgeMillisecs is 0 or less.
                    long fileAge = now - loader.timestamp;

                    // Use the saved playlist only if it is not older than maxAgeMillisecs.
                    if ((maxAgeMillisecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
}
