/*
 * Runs playlist load, expand and save requests, sent as intents, one at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. onStartCommand
 * handles cancel requests on the main thread before they are queued; onHandleIntent then picks the
 * branch for each action. Every status change is stored in SharedPreferences so the static
 * isLoading, isExpanding and isSaving checks can read it from any context. The playlist that was
 * loaded or expanded is kept in a static field that lasts beyond a single service instance. Expand
 * and save read that field, so a load, or setLoadedPlaylist, must come first.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio627227_PlaylistManager extends IntentService {

    /**
     * Created in onCreate; every broadcast helper uses it, so they work only after onCreate has
     * run.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it equal to the stored preference value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and read by the worker; nothing in this class
     * clears it again.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance. Load and expand write it, and expand and save
     * read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Holds the most recent loader, used either for loading or for saving; a cancel request and
     * onDestroy change its state from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private String makePlaylistNotLoadedBroadcastAction() {
        return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev653868.app1073537.Audio627227.PlaylistManager.";
    }

    /**
     * Updates the field and the stored preference together, so the static readers and this
     * instance agree on the status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        String broadcastAction = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        Intent intent = new Intent();
        intent.setAction(broadcastAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private static final String NAME = "com.mivorio.dev653868.app1073537.Audio627227.PlaylistManager";

    static final String STATUS_KEY = "STATUS";

    /**
     * commit writes synchronously and stores the enum name; readStatus turns that name back into
     * the enum with valueOf.
     */
    private void storeStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    public Audio627227_PlaylistManager() {
        super("Audio627227_PlaylistManager");
    }

    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; without this extra,
     * onHandleIntent would use one day instead.
     */
    static Intent createLoadIntent(Context context, String fileResName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627227_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileResName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static final String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private String makeErrorBroadcastAction() {
        return getActionPrefix() + "broadcast.ERROR";
    }

    /**
     * The status extra holds whatever status the caller set just before this call; the filename
     * and id extras are left out when they are null.
     */
    private void broadcastError(String filename, String playlistId) {
        String broadcastAction = makeErrorBroadcastAction();
        Intent intent = new Intent();
        intent.setAction(broadcastAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, getStatus().name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private String makePlaylistLoadedBroadcastAction() {
        return getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    }

    private String makePlaylistExpandedBroadcastAction() {
        return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    }

    private PlaylistStatus getStatus() {
        return status;
    }

    /**
     * Returns null unless the load succeeds and is fresh enough. For example, entry at 10000 ms
     * with a loader timestamp of 4000 gives delta 6000; with a max age of 5000 the status becomes
     * STALE. A timestamp later than entry gives a negative delta, which also counts as stale
     * unless the max age is 0 or less. If the loader was cancelled without failing, the status
     * stays as it was.
     */
    private Playlist loadPlaylist(String fileResName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long enter = System.currentTimeMillis();
                loader.load(this, fileResName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistLoadedAt = loader.timestamp;
                    long delta = enter - playlistLoadedAt;
                    if (maxAgeMillisecs <= 0 || (delta >= 0 && delta <= maxAgeMillisecs)) {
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
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success the method returns early, so the error broadcast is skipped. A null playlist, a
     * null or empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* Cancel the loader if it is still loading or saving. */
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        /* Cancel the expander if it is still running. */
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        // Cancellation above only changes state flags; the work on the worker thread sees them
        // when it checks.
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio627227_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileResName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always puts 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileResName == null || "".equals(fileResName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileResName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileResName, maxAgeMilliSecs);
                    // Cancellation is checked after loading, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back. A cancelled expander left
                    // over from an earlier expand in this instance also counts.
                    if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileResName, null);
                    } else if (playlist != null) {
                        // send PLAYLIST_LOADED
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(makePlaylistLoadedBroadcastAction());
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileResName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers stale, not found and failed loads; receivers tell them apart by
                        // the status extra.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(makePlaylistNotLoadedBroadcastAction());
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, getStatus().name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileResName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (Audio627227_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared static playlist; with none set, it ends in
                // ERROR_EXPANDING with neither id nor filename.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId_Startup = sourcePlaylist.id;
                    // Any missing resource-id extra comes through as 0 and is passed to
                    // getStringArray unchanged.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = !"".equals(savedPlaylistFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel received earlier in this instance stops the expansion before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The source id and folder go to the constructor. The remaining
                            // metadata is copied field by field so the expanded playlist keeps
                            // them.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descr = res.getStringArray(descId);
                                final String[] types = res.getStringArray(trackTypeId);
                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.link = sourcePlaylist.link;
                                expandedPlaylist = expander.expand(filenames, titles, descr, types).build();
                            }
                        }
                    }
                    // A cancelled expander takes priority over a playlist it may have built
                    // anyway.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId_Startup);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // send PLAYLIST_EXPANDED Broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(makePlaylistExpandedBroadcastAction());
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later save or
                            // expand works on it.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs within this same worker call after the broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, savedPlaylistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId_Startup);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio627227_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded, this produces ERROR_SAVING and an error
                // broadcast.
                savePlaylist(loadedPlaylist, filename);
            } else {
                if (Audio627227_PlaylistManager.ACTION_CANCEL.equals(action)) {
                    // cancellation is handled in onStartCommand
                }
            }
        }
    }

    /**
     * Reads the stored status, so it reflects the last value written by any instance. EXPANDING
     * also counts as loading here.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well as SAVING.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for a name that is not a PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets callers supply the shared playlist directly, so expand or save can run without a load
     * first.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio627227_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy with an earlier request.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio627227_PlaylistManager.ACTION_CANCEL.equals(action)) {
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
        // Queues the intent for onHandleIntent, including cancel intents, which do nothing further
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
}
