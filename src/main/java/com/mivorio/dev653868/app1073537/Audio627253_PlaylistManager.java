/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reports each
 * outcome through local broadcasts and keeps a status name in private shared preferences so static
 * helpers can query it from any context. A LOAD goes through loadPlaylist, which fetches with a
 * Playlist.PlaylistLoader, checks the data's age and, on success, hands the playlist to
 * broadcastPlaylist, which stores it in the static currentPlaylist. EXPAND builds a new playlist
 * from currentPlaylist plus four string-array resources with a Playlist.PlaylistExpander, replaces
 * currentPlaylist and may then save it. CANCEL is caught in onStartCommand on the main thread,
 * where it sets flags that the running worker checks. broadcastManager is set in onCreate, before
 * any intent is handled.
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
public class Audio627253_PlaylistManager extends IntentService {
    /**
     * Preference file shared by setStatus, which writes on the service instance, and the static
     * getStatus; the STATUS key holds a PlaylistStatus constant name.
     */
    final private static String PREF_NAME = "com.mivorio.dev653868.app1073537.Audio627253.PlaylistManager";
    final private static String PREF_KEY_STATUS = "STATUS";

    // Actions
    final private static String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627253.PlaylistManager.";
    /**
     * Actions are matched as ACTION_PREFIX plus one of these suffixes, e.g. ACTION_PREFIX +
     * "action.LOAD".
     */
    final private static String ACTION_LOAD = "action.LOAD";
    final private static String ACTION_EXPAND = "action.EXPAND";
    final private static String ACTION_CANCEL = "action.CANCEL";
    final private static String ACTION_SAVE = "action.SAVE";

    // Broadcasts
    final private static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Sent actions are BROADCAST_PREFIX plus one of these names, that is ACTION_PREFIX +
     * "broadcast." + name, always with CATEGORY_DEFAULT.
     */
    final private static String BROADCAST_LOADED = "PLAYLIST_LOADED";
    final private static String BROADCAST_EXPANDED = "PLAYLIST_EXPANDED";
    final private static String BROADCAST_SAVED = "PLAYLIST_SAVED";
    final private static String BROADCAST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    final private static String BROADCAST_ERROR = "ERROR";

    // Extras
    final private static String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.";
    /**
     * Extra keys use EXTRA_PREFIX, which lacks the Audio627253 segment found in ACTION_PREFIX, so
     * senders must build keys as EXTRA_PREFIX + key exactly.
     */
    final private static String EXTRA_MAX_AGE_MILLISECS = "extra.MAX_AGE_MILLISECS";
    final private static String EXTRA_FILENAME = "extra.FILENAME";
    /**
     * This and the next two keys carry string-array resource ids read only by EXPAND, where an
     * absent key yields 0.
     */
    final private static String EXTRA_FILES_RES_ID = "extra.FILES_RES_ID";
    final private static String EXTRA_TITLES_RES_ID = "extra.TITLES_RES_ID";
    final private static String EXTRA_DESCRIPTIONS_RES_ID = "extra.DESCRIPTIONS_RES_ID";
    final private static String EXTRA_TRACK_TYPES_RES_ID = "extra.TRACK_TYPES_RES_ID";
    final private static String EXTRA_PLAYLIST_ID = "extra.PLAYLIST_ID";
    final private static String EXTRA_STATUS = "extra.STATUS";
    final private static String EXTRA_SAVE_AFTER_EXPANDING = "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance; written after a successful LOAD or EXPAND
     * and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so later LOAD or EXPAND intents
     * handled by the same instance also see it.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio627253_PlaylistManager() {
        super("Audio627253_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any successful load counts as
     * FRESH.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX+ACTION_LOAD, null, context, Audio627253_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the built playlist only when the fetch succeeded, was not cancelled and is fresh
     * enough; otherwise returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or left
     * at LOADING on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stored in the field, not a local, so onStartCommand and onDestroy can cancel it while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                Playlist playlist = null;
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader that has not failed matches neither branch, so status stays
                // LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge of one day (86400000) and a timestamp two days before
                    // startTime, age is 172800000, which exceeds maxAge, so status becomes STALE;
                    // a timestamp after startTime gives a negative age and is also STALE unless
                    // maxAge <= 0.
                    long age = startTime - loader.timestamp;
                    if (maxAge <= 0l || (age >= 0l && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts and sets
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before its superclass IOException so a missing file maps to NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * carrying the filename, without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel during the save reaches this saving loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and the persisted copy; commit writes synchronously, so static
     * queries see the value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX+BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus aStatus) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The extra carries the current status name so receivers can tell which step failed; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX+BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These static checks read the persisted status, so they reflect the last value written by any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String statusStr = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If being saved, let the loader do it
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whenever it is pending or running, whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX+ACTION_LOAD).equals(action)) {
                // Written before the filename is checked so isLoading is true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                // Defaults to one day when the caller gives no max age.
                final long maxAge = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns because a CANCEL can arrive during the load;
                // the expander test sees one left by an earlier EXPAND on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylist(filename, playlist);
                }
                else {
                    // The status extra holds what loadPlaylist set: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING after a cancelled load.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX+BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PREFIX+EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX+EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            else if ((ACTION_PREFIX+ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already stored by a successful LOAD or by
                // setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                String playlistId = playlist.id;
                int filesId = intent.getIntExtra(EXTRA_PREFIX+EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_PREFIX+EXTRA_TITLES_RES_ID, 0);
                int descId = intent.getIntExtra(EXTRA_PREFIX+EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesId = intent.getIntExtra(EXTRA_PREFIX+EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);

                // Be sure we have something to save to specified
                boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false);


                // Checked before any resources are read, so a CANCEL received earlier skips the
                // expansion work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descs = res.getStringArray(descId);
                            String[] types = res.getStringArray(typesId);
                            // Copies the image, description, author and link of the current
                            // playlist so the expanded one keeps them.
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            newPlaylist = expander.expand(files, titles, descs, types).build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notifies the audio service with the expanded playlist object before
                    // currentPlaylist is replaced by it.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX+BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast, so status moves from EXPANDED to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (doSave) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            else if ((ACTION_PREFIX+ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes currentPlaylist; when it is null savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename  = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            else if ((ACTION_PREFIX+ACTION_CANCEL).equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent processes intents one at a time, so a CANCEL
            // queued behind a running LOAD or EXPAND would arrive only after that work ended.
            if ((ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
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
        // The CANCEL intent is still queued by super, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets currentPlaylist before sending, so receivers of PLAYLIST_LOADED read the new playlist.
     */
    private void broadcastPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PREFIX+BROADCAST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PREFIX+EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
