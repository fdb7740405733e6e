/*
 * Runs playlist loading, expanding and saving as queued background jobs in an IntentService, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action:
 * LOAD reads a file through Playlist.PlaylistLoader and checks its age, EXPAND builds a larger
 * playlist from string-array resources with Playlist.PlaylistExpander, and SAVE writes the shared
 * playlist to a file. The static sharedPlaylist carries the result of a load or expansion to later
 * EXPAND and SAVE jobs, so one of those must have set it first. Every status change is also
 * written to SharedPreferences, so the static isLoading, isSaving and isExpanding checks work
 * without a service instance. A CANCEL intent is acted on in onStartCommand before it reaches the
 * queue.
 */
package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each intent to onHandleIntent one at a time on a single worker thread, while
 * onCreate, onStartCommand and onDestroy run on the main thread; the volatile fields below are
 * what those two threads share.
 */
public class Audio627252_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix, which getActionPrefix exposes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    // Extras use a prefix without the "Audio627252." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Preference file holding the last status under the PLAYLIST_STATUS key, read back by
     * readStatus.
     */
    private static final String PLAYLIST_MANAGER_PREF_FILE = "com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";
    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Current state of this instance; changed only through setStatus, which also persists it, and
     * sent as EXTRA_STATUS in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the running job, replaced by each load, save or expansion, so
     * onStartCommand and onDestroy can mark them cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by LOAD after loading and by EXPAND before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single job and a single service instance; written by
     * broadcast, broadcastExpanded and setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Created in onCreate; every broadcast method depends on it, so none may run before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio627252_PlaylistManager() {
        super("Audio627252_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio627252_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which applies only when
        // maxAge > 0; without this extra onHandleIntent would use the one-day default.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the loaded playlist, or null after setting a status that says why; the caller turns
     * null into a not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return null;
        }
        try {
            // Taken before load, so the age is measured from when loading started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example with maxAge 86400000: a timestamp 90000000 ms before now gives age 90000000
            // > maxAge, so the status becomes STALE and null is returned; a timestamp later than
            // now gives a negative age and is also treated as stale.
            long age = now - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the LOADED broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException nfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast carrying no playlist ID.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to save and becomes the current loader, so onStartCommand
        // can still mark it cancelled, while onDestroy leaves it alone as long as the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) {
            return;
        }
        boolean error = false;
        try {
            loader.save(this, filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            error = true;
        }
        // Only a save that throws no IOException is reported as SAVED.
        if (!error) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; the static readers see only the
     * persisted one.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, which in a job is the worker thread, so
     * the new status is stored before the job's next step.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, MODE_PRIVATE);
        if (null == settings) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (null == editor) {
            return;
        } else {
            editor.putString(key, value.name());
        }
        editor.commit();
    }

    /**
     * Carries the status name set just before the call, so receivers can tell which step failed;
     * filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so a caller sees an
        // expansion as both.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored enum name
     * back with valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, MODE_PRIVATE);
        if (null != settings && settings.contains(PLAYLIST_STATUS)) {
            String statusString = settings.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }
        return playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left unmarked while the status is SAVING; otherwise a loader still loading
        // or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING && null != loader) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent max-age extra defaults to one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after load returns, so a cancel during loading
                    // yields CANCELLED_LOADING and an error broadcast even if a playlist came
                    // back.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result is reported with PLAYLIST_NOT_LOADED carrying the status
                        // loadPlaylist set, such as STALE or NOT_FOUND.
                        if (null != playlist) {
                            broadcast(filename, playlist);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the whole expansion works from one playlist even if the
                // static field is replaced meanwhile.
                final Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist != null) {
                    String originalPlaylistId = sourcePlaylist.id;
                    // Each resource id extra defaults to 0 when absent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An absent filename extra is null, which passes the empty-string test, so
                    // with SAVE_AFTER_EXPANDING true savePlaylist is reached and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(sourcePlaylist, filesId, titlesId, descriptionsId, typesId);
                    }
                    // Expander cancellation is checked first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when a playlist was built.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here, and broadcastExpanded below also
                        // publishes it and replaces the shared playlist with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Report the new expanded playlist ID to the listeners:
                        if (null != expandedPlaylist) {
                            broadcastExpanded(expandedPlaylist);
                        }
                        // Saving runs after the EXPANDED broadcast, so listeners hear of the
                        // expansion before the saved or error result.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAsFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no shared playlist there is nothing to expand, so the error broadcast
                    // has neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE writes whatever the last load or expansion published; a null shared
                // playlist ends in ERROR_SAVING.
                final Playlist playlistToSave = sharedPlaylist;
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancellation is handled in onStartCommand */
            }
        }
    }

    /**
     * Builds the expanded playlist from four string arrays read from resources, and returns null
     * when there is no playlist or no resources.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesRes, int titlesRes,
            int descRes, int typesRes) {
        Playlist expandedPlaylist = null;
        if (null == playlist) {
            return null;
        }
        Resources res = getResources();
        if (null == res) {
            return null;
        }
        // The expander keeps the source playlist's id and folder, and the four metadata fields
        // below are copied across so the result carries them.
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
        if (null != expander) {
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descRes);
            String[] types = res.getStringArray(typesRes);
            expander.description = playlist.description;
            expander.imageUrl = playlist.imageUrl;
            expander.author = playlist.author;
            expander.link = playlist.link;
            expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
        }
        return expandedPlaylist;
    }

    /**
     * Publishes the loaded playlist as the shared playlist before sending PLAYLIST_LOADED, so a
     * receiver can read it with getSharedPlaylist.
     */
    private void broadcast(String filename, Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setSharedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Likewise replaces the shared playlist with the expanded one before PLAYLIST_EXPANDED goes
     * out with its ID.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setSharedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // would only see CANCEL after the running job ended; it flags cancellation, marks the
        // current loader and expander, then asks the service to stop.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent still goes to super and is queued, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
