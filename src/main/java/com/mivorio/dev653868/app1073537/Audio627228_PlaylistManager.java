package com.mivorio.dev653868.app1073537;

import static com.mivorio.dev653868.app1073537.PlaylistStatus.*;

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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio627228_PlaylistManager extends IntentService {
    /**
     * Process-wide slot for the current playlist, shared by every instance; it is written when a
     * load or expand succeeds and read by the expand and save actions.
     */
    private static Playlist loadedPlaylist;
    private static final String PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627228.PlaylistManager";
    /**
     * Action names and broadcast names share the prefix from getActionPrefix, while extras use a
     * different prefix, so the two kinds of key never collide.
     */
    private static final String ACTION_PREFIX = getActionPrefix() + "action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX =
            getActionPrefix() + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String BCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set it is never cleared, so after a cancel every later intent handled by this instance
     * is treated as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio627228_PlaylistManager() {
        super("Audio627228_PlaylistManager");
    }

    /**
     * Builds an intent that asks this service to load the given playlist file,
     * regardless of the file's age.
     * @param context The context from which this is running.
     * @param filename The name of the file containing the playlist
     * @return The load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio627228_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns off the staleness check in loadPlaylist, so the file is loaded
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Tests whether the persisted status is LOADING or EXPANDING.
     * @param context The context from which this is running.
     * @return True if a playlist is being loaded or expanded, or false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the prefix to use when building Actions
     * @return The prefix to use when building Actions
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev653868.app1073537.Audio627228.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests whether the persisted status is SAVING or EXPANDING.
     * @param context The context from which this is running.
     * @return True if a playlist is being saved or expanded, or false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(
            final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Get the current status of the playlist.
     * @param context The context from which this is running.
     * @return The persisted status of the playlist, or UNKNOWN if none was stored
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The status is read from the shared preferences rather than the field, so callers can ask
        // without a running service; a stored name that matches no constant makes valueOf throw.
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            result = PlaylistStatus.valueOf(prefs
                    .getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not marked cancelled
        // when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags,
                              int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent would only reach
            // it after the queued work before it had finished.
            if (ACTION_CANCEL.equals(action)) {
                handleActionCancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist =
                            loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel may arrive while loadPlaylist is running, so every cancel flag is
                    // checked again after it returns.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())){
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means stale, not found or failed;
                        // broadcastPlaylistLoaded then sends NOT_LOADED with the status set in
                        // loadPlaylist.
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    // The id is kept before expanding so the error broadcasts can still name the
                    // playlist.
                    final String playlistId = playlist.id;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    final boolean saveFileAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        expandedPlaylist =
                                expandPlaylist(filesResId, titlesResId, descriptionsResId,
                                        trackTypesResId, playlist);
                    }
                    // The expander is checked after the expand because a cancel delivered during
                    // it stops the expander and leaves no other trace here.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // Passes the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveFileAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // With no loaded playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handle action Cancel as soon as it is delivered to onStartCommand
     */
    private void handleActionCancel() {
        cancelled = true;
        if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
        // stopSelf leads to onDestroy, which cancels whatever loader or expander is still running.
        stopSelf();
    }

    /**
     * Helper method to reduce code duplication in onHandleIntent
     * @param filename The name of the file containing the playlist
     * @param maxAgeInMillisecs The maximum age of the file. If this parameter is
     *                          greater than 0 and the file is older (or dated in
     *                          the future), then the playlist is not loaded and
     *                          the PlaylistStatus will be set to STALE.
     * @return A {@link Playlist} representing the loaded playlist, or null
     * if the playlist was not loaded
     */
    private Playlist loadPlaylist(final String filename,
                                  long maxAgeInMillisecs) {
        // Replaces the field so cancel and onDestroy act on the loader for this request.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        PlaylistStatus failureStatus;
        if (loader != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the file's age.
                long currentTimeInMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = currentTimeInMilliSecs - loader.timestamp;
                    // A timestamp in the future gives a negative age and counts as stale. With a
                    // max age of 86400000, a file written 90000000 ms ago is stale and one written
                    // 3600000 ms ago is fresh.
                    if (maxAgeInMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMillisecs)) {
                        result = loader.getPlaylist(this);
                        setStatus(FRESH);
                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(ERROR_LOADING);
                }
                // The status stays LOADING when the loader was cancelled.
                return result;
            } catch (FileNotFoundException e) {
                failureStatus = NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return result;
    }

    /**
     * Helper method for onHandleIntent
     * @param playlist The playlist to save
     * @param filename The filename to use when saving the playlist
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // The loader field is reused for writing, so onDestroy can tell from the SAVING status
            // that it must not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returns early so the error status and broadcast below only follow a failure
                    // or a rejected argument.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Use this to ensure that the persisted value and the field are updated
     * simultaneously
     * @param status The current status of loading or expanding
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcast extras and onDestroy; the persisted copy feeds the static
        // status checks.
        this.status = status;
        persistStatus(STATUS_PREF_KEY, status);
    }

    /**
     * Helper method for onHandleIntent
     * @param playlist The expanded playlist, which becomes the loaded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes the shared loaded playlist before receivers are told.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(BCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status name tells receivers why nothing was loaded, for example STALE or
            // NOT_FOUND.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts the current status as an error.
     * @param filename The playlist file name, or null to leave it out
     * @param playlistId The playlist id, or null to leave it out
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_ERROR);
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

    /**
     * @param filename The file name the playlist was saved to
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Expands the playlist with the tracks listed in the given string array resources.
     * @param filesResId Resource id of the track files array
     * @param titlesResId Resource id of the track titles array
     * @param descriptionsResId Resource id of the track descriptions array
     * @param trackTypesResId Resource id of the track types array
     * @param playlist The playlist to expand
     * @return The expanded playlist, or null if it could not be expanded
     */
    private Playlist expandPlaylist(int filesResId, int titlesResId,
                                    int descriptionsResId,
                                    int trackTypesResId,
                                    Playlist playlist) {
        Playlist activePlaylist = null;
        Resources res = getResources();
        if (res != null) {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
            if (expander != null) {
                // An id of 0, the default when the extra is missing, is not a valid resource id,
                // so getStringArray throws.
                final String[] urlList = res.getStringArray(filesResId);
                final String[] titleList = res.getStringArray(titlesResId);
                final String[] descriptionList = res.getStringArray(descriptionsResId);
                final String[] trackTypeList = res.getStringArray(trackTypesResId);
                // Carry the playlist's properties over to the expander
                expander.description = playlist.description;
                expander.imageUrl = playlist.imageUrl;
                expander.author = playlist.author;
                expander.link = playlist.link;
                Playlist expanded = expander.expand(urlList, titleList, descriptionList, trackTypeList).build();
                if (expanded != null) {
                    activePlaylist = expanded;
                }
            }
        }
        return activePlaylist;
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes at once, so a status read straight after sees the new value.
                editor.commit();
            }
        }
    }
}
