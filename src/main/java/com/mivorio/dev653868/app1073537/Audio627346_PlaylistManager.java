/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * action intent at a time. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so the static query helpers can read it through any ContextWrapper. Results
 * go out as in-process local broadcasts. A successful load or expand stores its playlist in the
 * static lastPlaylist and notifies AudioService, and later EXPAND and SAVE requests work from that
 * playlist. CANCEL is handled in onStartCommand on the calling thread, setting volatile flags that
 * the worker thread checks between steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio627346_PlaylistManager extends IntentService {
    /**
     * Action names for incoming intents: LOAD, SAVE and EXPAND are dispatched in onHandleIntent,
     * while CANCEL takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev653868.app1073537.Audio627346.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev653868.app1073537.Audio627346.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev653868.app1073537.Audio627346.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev653868.app1073537.Audio627346.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev653868.app1073537.Audio627346.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev653868.app1073537.Audio627346.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev653868.app1073537.Audio627346.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev653868.app1073537.Audio627346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev653868.app1073537.Audio627346.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys are shared by incoming request intents and outgoing broadcasts; for example,
     * FILENAME and PLAYLIST_ID appear in both.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file; STATUS is the key under which the current
     * PlaylistStatus enum name is stored.
     */
    private static final String SHARED_PREFS = "com.mivorio.dev653868.app1073537.Audio627346.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance; it is set by a successful load or expand
     * and by setLastPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader currentLoader;
    private volatile Playlist.PlaylistExpander currentExpander;
    /**
     * Set to true only by a CANCEL request and not reset in this class; a new service instance
     * starts with false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast read this field
     * rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio627346_PlaylistManager() {
        super("Audio627346_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which load treats as "accept any age"; an intent without this extra
     * would fall back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627346_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the leading part of the action, broadcast and preferences names, but not the extra
     * keys, which lack the Audio627346 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev653868.app1073537.Audio627346.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylistImport() {
        return lastPlaylist;
    }

    /**
     * The static queries read the persisted status, not an instance field, so they work without a
     * running service and report the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored value must be an exact enum name, or
     * valueOf throws IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the loaded playlist or null. A null result leaves status STALE, ERROR_LOADING or
     * NOT_FOUND, or still LOADING when the loader was cancelled without failing, which
     * onHandleIntent then turns into CANCELLED_LOADING.
     */
    private Playlist load(String filename, long maxAgeMillisecs) {
        currentLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (currentLoader != null) {
            PlaylistStatus status;
            try {
                // The start time is taken before loading, so a playlist's age is measured from
                // when this request began, not from when reading finished.
                long startTime = System.currentTimeMillis();
                currentLoader.load(this, filename);
                if (!currentLoader.isCancelled() && !currentLoader.hasFailed()) {
                    // A non-positive maximum age accepts a playlist of any age.
                    long millisecsSinceLastLoad = startTime - currentLoader.timestamp;
                    // Example: maxAge 3600000, startTime 10000000, timestamp 5000000 gives an age
                    // of 5000000 > 3600000, so the result is STALE and null. A timestamp later
                    // than startTime gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0L && (millisecsSinceLastLoad < 0L || millisecsSinceLastLoad > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = currentLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (currentLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper relies on this instance, so it must be set before any intent is
        // handled; IntentService guarantees onCreate precedes onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish; in any other status
        // a busy loader is flagged cancelled. A running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (currentLoader != null && (currentLoader.isLoading() || currentLoader.isSaving())) {
                currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (currentExpander != null && (currentExpander.isRunning() || currentExpander.isPending())) {
            currentExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, so requests run one after another
        // in arrival order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Safety default = 1 day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = load(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back. An expander left cancelled
                    // on this instance also counts.
                    if (cancelled || currentLoader != null && currentLoader.isCancelled() || currentExpander != null && currentExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers that call
                            // getLastPlaylistImport see the new playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status name so receivers can tell STALE, NOT_FOUND,
                        // ERROR_LOADING and LOADING apart.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the last loaded or expanded playlist; with none, it
                // reports ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of the four extras must name a string-array resource; the fallback 0 is
                    // not a valid resource id for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename null with the flag true yields true here, and save then
                    // rejects the null name with ERROR_SAVING. An empty filename yields false, so
                    // no save is attempted.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlistExpanded = null;
                    // Checked before any resources are read, so a CANCEL that arrived earlier
                    // stops expansion at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the source playlist's id and folder, and the
                            // following lines copy its metadata, so only the track lists come from
                            // the resources.
                            currentExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (currentExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                currentExpander.description = playlist.description;
                                currentExpander.imageUrl = playlist.imageUrl;
                                currentExpander.author = playlist.author;
                                currentExpander.link = playlist.link;
                                playlistExpanded = currentExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during expand takes precedence over any partial result, which is
                    // discarded.
                    if (currentExpander != null && currentExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlistExpanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The order is AudioService first, then lastPlaylist and the EXPANDED
                            // broadcast, then the optional save. The final status is therefore
                            // SAVED or ERROR_SAVING when saving was requested.
                            AudioService.onPlaylistExpanded(playlistExpanded);
                            if (playlistExpanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = playlistExpanded;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                save(playlistExpanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds now; save sets SAVING again and reports
                // ERROR_SAVING if that is null.
                setStatus(PlaylistStatus.SAVING);
                save(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING. Success
     * sets SAVED before broadcasting. The new loader replaces currentLoader, so onDestroy and
     * CANCEL act on this save.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            currentLoader = new Playlist.PlaylistLoader(playlist);
            if (currentLoader == null) {
                return;
            }
            try {
                currentLoader.save(this, filename);
                // SAVED is written before the broadcast, so a receiver that queries the status
                // sees SAVED.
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

    private void setStatus(PlaylistStatus newStatus) {
        // Both the field and the preferences are updated; the broadcasts read the field and the
        // static helpers read the preferences.
        status = newStatus;
        saveStatus(STATUS, status);
    }

    // Broadcast that the playlist has been saved.
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is persisted by
                // the time setStatus returns.
                editor.commit();
            }
        }
    }

    // Broadcast an error together with the current status.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller must call setStatus before
        // broadcastError, as every call site here does.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches work already
        // in progress. The CANCEL intent is still passed to super and reaches onHandleIntent,
        // which does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (currentLoader != null) {
                    // Only the state is changed here; Playlist.PlaylistLoader must check it for a
                    // load or save in progress to stop.
                    currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (currentExpander != null) {
                    currentExpander.cancel();
                }
                // Stops the service, which leads to onDestroy and its second round of cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
