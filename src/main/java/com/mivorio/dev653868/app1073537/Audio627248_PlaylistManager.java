/*
 * Loads, expands and saves audio playlists on the IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it
 * from any context without a service instance. The most recent loaded or expanded playlist lives
 * in a static field, and expand and save requests work on it, so it must be set first by a load or
 * by setLoadedPlaylist, or they report an error. Cancel requests are handled in onStartCommand on
 * the main thread, which flags the loader and expander the worker is using and then stops the
 * service.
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
 * An {@link IntentService} subclass for loading, expanding and saving audio
 * playlists in a background thread.
 */
public class Audio627248_PlaylistManager extends IntentService {

    /**
     * Static so it outlives a single service instance; LOAD and EXPAND replace it on success, SAVE
     * reads it, and other classes reach it through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537."
            + "Audio627248.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537."
            + "PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    /**
     * The preferences file name is ACTION_PREFIX without its trailing dot.
     */
    private static final String STATUS_PREF_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);
    private static final String STATUS_PREF_ITEM_NAME = "STATUS";
    /**
     * The loader, expander, cancelled flag and status are volatile because onStartCommand and
     * onDestroy write them on the main thread while onHandleIntent reads them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio627248_PlaylistManager() {
        super("Audio627248_PlaylistManager");
    }

    /**
     * Creates intent for loading playlist
     *
     * @param context The context in which it is running
     * @param playlistFile The file containing the playlist
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        // A max age of 0 makes loadPlaylist accept a file of any age, unlike the 24-hour default
        // onHandleIntent applies when this extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627248_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads an existing playlist from a file
     *
     * @param playlistFile The name of the playlist file
     * @param maxAgeMilliSecs The maximum age of the playlist; 0 or less accepts any age
     * @return The loaded playlist
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFile);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long fileAge = now - playlistLoader.timestamp;
                    // For example, with the 86,400,000 ms default and a timestamp 90,000,000 ms
                    // old, fileAge exceeds the limit and the result is STALE. A timestamp in the
                    // future gives a negative age and is also treated as stale unless the limit is
                    // 0 or less.
                    if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist only on this fresh path; stale,
                        // missing or failed loads return null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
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

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file in the provided background
     * thread.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        // A null playlist or a null or empty filename is reported as an error. broadcastError
        // leaves out the filename extra when it is null.
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                // SAVED and the saved broadcast happen only if save returns without throwing
                // IOException.
                playlistLoader.save(this, playlistFile);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFile);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFile, null);
            }
        }
    }

    /**
     * Keeps the in-memory status, which the broadcasts use, in step with the persisted copy that
     * the static query methods read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_ITEM_NAME, status);
    }

    /**
     * @param key The preference key to store the status under
     * @param status The status to store
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                STATUS_PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }

    }

    /**
     * Broadcasts an error together with the current status
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status travels with the error, so receivers can tell cancellation apart from
        // a load, expand or save failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String playlistFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and also as saving in isSaving, because an expand
        // replaces the loaded playlist and may save it afterwards.
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                STATUS_PREF_NAME, MODE_PRIVATE);
        // A missing key yields UNKNOWN. Otherwise the stored string is the enum name written by
        // saveStatus, which valueOf maps back.
        if (preferences != null && preferences.contains(STATUS_PREF_ITEM_NAME)) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    STATUS_PREF_ITEM_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; IntentService runs onCreate before it hands intents to
        // onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so an in-progress save is left to
        // finish. A pending or running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent
                        .getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default limit is 24 hours, or 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (playlistFile != null && !"".equals(playlistFile)) {
                    playlist = loadPlaylist(playlistFile, maxAgeMilliSecs);
                    // Cancellation is checked after loadPlaylist returns, because onStartCommand
                    // may have set the flag or cancelled the loader while the worker thread was
                    // loading.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader
                            .isCancelled())
                            || (playlistExpander != null && playlistExpander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getLoadedPlaylist sees the new one.
                            loadedPlaylist = playlist;
                            bcIntent.putExtra(EXTRA_FILENAME, playlistFile);
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                    } else {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        bcIntent.putExtra(EXTRA_STATUS, status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so that the whole expansion uses one playlist even if the
                // static field changes meanwhile.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String resultFilename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag, and the filename must not be the empty string. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(
                            resultFilename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel check runs before any resources are read, so a pending cancel
                    // ends the request with only a CANCELLED_EXPANDING error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                            if (playlistExpander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // The expander takes the id and folder in its constructor, and the
                                // source's description, image, author and link are copied over, so
                                // the expanded playlist keeps the source's metadata.
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.link = sourcePlaylist.link;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes priority over a result: a cancelled expander gives
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist, not the source one, is passed here.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the static playlist becomes the expanded one before
                            // receivers are notified.
                            loadedPlaylist = expandedPlaylist;
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, resultFilename);
                        }
                    } else {
                        // This covers the cases where resources were unavailable or no playlist
                        // was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no playlist to expand, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist the last load, expand or setLoadedPlaylist left behind.
                // If none exists, savePlaylist reports ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader and expander while the worker thread is still busy instead of waiting its
        // turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any expander that is
            // still pending or running.
            stopSelf();
        }
        // Cancel intents still go to super and are queued, but onHandleIntent takes no action for
        // them.
        return super.onStartCommand(intent, flags, startId);
    }
}
