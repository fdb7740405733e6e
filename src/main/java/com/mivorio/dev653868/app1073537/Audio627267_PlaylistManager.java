/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. Loading goes
 * through a PlaylistLoader. Expanding builds a PlaylistExpander from four string-array resources
 * applied to the static currentPlaylist. Saving writes a playlist back through a loader. Every
 * status change is kept in a volatile field and also committed to shared preferences, so the
 * static isLoading/isExpanding/isSaving helpers can read progress from any context. Cancel intents
 * are intercepted in onStartCommand, which flips the volatile flags the worker checks between
 * steps.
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

public class Audio627267_PlaylistManager extends IntentService {
    /**
     * Prefix shared by every action and broadcast name; getActionPrefix returns it plus
     * "PlaylistManager.", which still prefixes all of them but not the extras below.
     */
    private static final String ACTION_BASE = "com.mivorio.dev653868.app1073537.Audio627267.";

    private static final String ACTION_LOAD = ACTION_BASE + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "PlaylistManager.action.CANCEL";

    /**
     * Extras read by onHandleIntent; the four resource-id extras fall back to 0 when absent, and
     * createLoadIntent sets only the filename and max age.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process registered with that
     * manager get them; each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_BASE = ACTION_BASE + "PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Set on outgoing broadcasts; EXTRA_STATUS holds the PlaylistStatus enum name, not its
     * ordinal.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";

    /**
     * Preferences file and key where setStatus stores the last status name, so getStatus can read
     * it after this service instance is gone.
     */
    public static final String PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627267.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the worker thread and read by onDestroy and the broadcast methods, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and checked by the worker; once set it stays true
     * for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the running job so onStartCommand and onDestroy, on the main thread, can
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared by all instances and callers; set by a successful load or expand
     * broadcast and by setCurrentPlaylist, and used as the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio627267_PlaylistManager() {
        super("Audio627267_PlaylistManager");
    }

    /**
     * Passing 0 as max age disables the staleness test in loadPlaylist (it only applies when
     * maxAgeMillisecs > 0), so any saved timestamp is accepted; without this extra the default
     * would be one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627267_PlaylistManager.class);
        intent.putExtra(Audio627267_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio627267_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast method can rely on it being
        // non-null.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is marked cancelled on teardown unless the status is SAVING, so a save
        // in progress is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true for the whole load, including the
                // empty-filename error path that follows.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null filename gives an error broadcast without a filename extra, because
                // broadcastError omits null values.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // loadPlaylist returns null on cancellation without changing the status, so
                // CANCELLED_LOADING is set here; a cancel aimed at an earlier expander also aborts
                // this load.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist covers the STALE, NOT_FOUND and ERROR_LOADING outcomes; the
                // not-loaded broadcast carries the status name so receivers can tell them apart.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied to a local so a concurrent setCurrentPlaylist cannot
                // swap the playlist partway through the expansion.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts after expansion, where only the id is reported.
                String playlistId = playlistToExpand.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save needs both the extra set to true and a filename other than ""; for
                // example, filename "" gives false whatever the flag says. A null filename passes
                // this test, but savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // The cancel flag is checked before any resources are read, so a cancel that
                // arrived while earlier work was queued skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes id and folder from the source playlist, then its
                        // description, author, image URL and link. It expands the four parallel
                        // resource arrays and builds a new playlist.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            expander.description = playlistToExpand.description;
                            expander.author = playlistToExpand.author;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.link = playlistToExpand.link;
                            expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // The expander may have been cancelled from the main thread while expand was
                // running; that result is discarded.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist is passed here, the same one listeners receive in
                    // the broadcast below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // This broadcast also stores the expanded playlist in currentPlaylist, so a
                    // later SAVE action writes the expanded version.
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load, expansion or setCurrentPlaylist stored; a null
                // currentPlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh, setting a status for each
     * outcome. For example, with a one-day max age (86,400,000 ms) and a file saved two days ago,
     * age is 172,800,000 ms, which is over the limit: the status becomes STALE and null is
     * returned. A timestamp in the future gives a negative age and is treated as stale too.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // Captured before loading, so the time spent reading the file does not count toward
            // the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()) return null;
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = now - loader.timestamp;
            if ((maxAgeMillisecs > 0) && ((age < 0L) || (age > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // AudioService is told about the playlist before the loaded broadcast goes out
                // from onHandleIntent.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so a cancel arriving during the save can reach this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the queue that
        // IntentService works through one at a time. Handling cancel here reaches the running job
        // instead of waiting behind it, and the cancel intent is then a no-op in onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping triggers onDestroy, which repeats the cancellation checks for any loader or
            // expander still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates both the in-memory status used by the broadcasts and the persisted copy read by the
     * static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously; it runs on the worker thread, so the status is on
                // disk before the next step or broadcast.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending, so receivers of the loaded broadcast can fetch the playlist
        // with getCurrentPlaylist.
        currentPlaylist = playlist;
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included; filename and playlist id are added only when
        // non-null.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, so both report true
        // during an expansion.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Reads the persisted status, so it works even when no service instance is running; it returns
     * UNKNOWN when the key has never been written.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE + "PlaylistManager.";
    }
}
