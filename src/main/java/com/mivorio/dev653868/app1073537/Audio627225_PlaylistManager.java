/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, the playlist id or a status
 * name. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read progress
 * without a service instance. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which expand and save requests then read, so a load or a setCurrentPlaylist call must come
 * first. Cancel requests are caught in onStartCommand on the main thread, where they set a flag
 * and cancel the loader or expander the worker is using.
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

public class Audio627225_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read it to cancel work while onHandleIntent
     * replaces it on the worker thread; it holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set only by an expand request; onStartCommand and onDestroy cancel it while it is still
     * running or pending.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel request and checked after a load and before an expansion. Nothing in this
     * class clears it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the latest status; broadcastError and the not-loaded broadcast send its
     * name, so updateStatus must run before them.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    // Broadcast notifications
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so it outlives each service instance: set after a successful load or expansion, or
     * through setCurrentPlaylist, and read by expand and save requests.
     */
    private static Playlist currentPlaylist;


    // Actions this IntentService can perform
    public static final String ACTION_LOAD_PLAYLIST =
            "com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager." + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST =
            "com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager." + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST =
            "com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager." + "action.SAVE";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager." + "action.CANCEL";


    /**
     * Request extra keys; EXTRA_FILENAME is also put on outgoing broadcasts so receivers can match
     * them to a file.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev653868.app1073537" + ".PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds a loaded playlist may be old; a value of 0 or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev653868.app1073537" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the string arrays an expand request passes to the expander; each reads as 0
     * when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev653868.app1073537" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev653868.app1073537" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev653868.app1073537" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev653868.app1073537" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev653868.app1073537" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // Shared preferences
    private static final String PREFS_NAME =
            "com.mivorio.dev653868.app1073537" + ".Audio627225.PlaylistManager";
    /**
     * Key under which updateStatus stores the name of the status constant.
     */
    private static final String PREF_STATUS = "STATUS";

    // Broadcast actions that we can provide.
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager." + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager." + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager." + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager." + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR =
            "com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager." + "broadcast.ERROR";


    private static final String EXTRA_STATUS =
            "com.mivorio.dev653868.app1073537" + ".PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev653868.app1073537" + ".PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Returns the same prefix that every action and broadcast constant starts with, so callers can
     * match them by prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager.";
    }

    public Audio627225_PlaylistManager() {
        // The name passed here names the IntentService worker thread.
        super("Audio627225_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, so loadPlaylist skips the staleness check and the
     * one-day default in onHandleIntent never applies to these intents.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD_PLAYLIST, null, context,
                Audio627225_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or the file
     * is missing; each null case except cancel leaves a matching status behind.
     */
    private Playlist loadPlaylist(
            String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        playlistLoader =
                new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured against the time this request
                // began.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() ||
                        playlistLoader.hasFailed()) {
                    // A cancelled or failed load returns null; a failure is recorded here, while a
                    // cancel is left for the caller to handle.
                    if (playlistLoader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with a one-day max of 86,400,000 ms and a timestamp 90,000,000 ms
                // earlier, the age exceeds the max and the result is STALE; a timestamp in the
                // future gives a negative age, which also counts as stale.
                long playlistAge = now - playlistLoader.timestamp;

                if (maxAgeMilliseconds > 0 &&
                        (playlistAge < 0 ||
                                playlistAge > maxAgeMilliseconds)) {
                    // Playlist is too old
                    updateStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.getPlaylist(
                        this);

                updateStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is an IOException, so its catch must stay first to report
                // NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets other code replace the shared playlist that expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise saves through a new loader kept in playlistLoader, where a cancel or
     * onDestroy can reach it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this class goes
     * through here.
     */
    private void updateStatus(
            PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void saveStatus(
            String name, PlaylistStatus playlistStatus) {
        SharedPreferences prefs =
                getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, playlistStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Sends the current status name; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The static status checks read SharedPreferences rather than the field, so they work from any
     * ContextWrapper without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true while the status is EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(
            ContextWrapper context) {
        PlaylistStatus playlistStatus =
                PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null &&
                prefs.contains(PREF_STATUS)) {
            String statusText =
                    prefs.getString(
                            PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name());
            playlistStatus =
                    PlaylistStatus.valueOf(
                            statusText);
        }

        return playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method sends through it.
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save in progress is left running; otherwise a loader that is still loading or saving
        // is marked CANCELLED, and a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isLoading() ||
                        playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isRunning() ||
                        playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // This default applies only when the request has no max-age extra.
        final int STALE_FILE_DAYS = 1;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true from the
                // start of the request.
                updateStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (DAY_IN_MILLIS times STALE_FILE_DAYS) only when the extra is
                // absent.
                final long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS * STALE_FILE_DAYS);

                if (filename == null ||
                        "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist =
                        loadPlaylist(filename, maxAgeMilliseconds);

                // A cancel seen here, whether from the flag, the loader or an expander left from
                // an earlier request, overrides the result, even a playlist that did load.
                if (cancelled ||
                        (playlistLoader != null &&
                                playlistLoader.isCancelled()) ||
                        (playlistExpander != null &&
                                playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status name tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, as set by loadPlaylist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expands the shared playlist, so an earlier load or setCurrentPlaylist call is
                // required; without one the request ends with ERROR_EXPANDING.
                Playlist playlistBeingExpanded =
                        currentPlaylist;
                if (playlistBeingExpanded == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId =
                        playlistBeingExpanded.id;

                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;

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
                // A null filename passes the empty-string test, so with the flag set, savePlaylist
                // later rejects it with ERROR_SAVING.
                final boolean thenSave =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistBeingExpanded.id);
                    return;
                } else if (playlistBeingExpanded != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander =
                                new Playlist.PlaylistExpander(
                                        playlistBeingExpanded.id,
                                        playlistBeingExpanded.folder);

                        if (playlistExpander != null) {
                            // The four arrays are read with the request's resource ids and passed
                            // together to expand, which builds the new playlist.
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata carried over from the playlist being expanded, since the
                            // expander is built from only its id and folder.
                            playlistExpander.description = playlistBeingExpanded.description;
                            playlistExpander.imageUrl = playlistBeingExpanded.imageUrl;
                            playlistExpander.author = playlistBeingExpanded.author;
                            playlistExpander.link = playlistBeingExpanded.link;

                            playlist =
                                    playlistExpander.expand(
                                            files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion takes precedence over a built playlist.
                if (playlistExpander != null
                        && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded result, which currentPlaylist also
                    // becomes just below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs only after the expanded playlist has been stored as
                    // currentPlaylist and broadcast.
                    if (thenSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stops the service, which leads to onDestroy; super.onStartCommand still passes the
            // intent on, and onHandleIntent does nothing for ACTION_CANCEL.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
