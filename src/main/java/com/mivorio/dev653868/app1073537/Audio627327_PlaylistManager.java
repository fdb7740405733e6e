/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: load a
 * playlist from a file, expand the current playlist from resource string arrays, or save it back
 * to a file. Each step records a status both in a volatile field and in private SharedPreferences,
 * so the static helpers can query progress from other components. Results go out as local
 * broadcasts whose action is BROADCAST_PREFIX plus a suffix, with extras keyed by EXTRA_PREFIX
 * plus a name. The static currentPlaylist is shared state: a successful load or expand replaces
 * it, and expand and save read it, so both need an earlier load or setCurrentPlaylist. A cancel
 * intent is caught in onStartCommand on the main thread, which flags the loader, expander and
 * service while queued work is still running.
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

public class Audio627327_PlaylistManager extends IntentService
{
    private static final String LC_TAG = "Audio627327_PlaylistManager";

    /**
     * Intent actions are ACTION_PREFIX plus a *_ACTION_NAME suffix, and extras are EXTRA_PREFIX
     * plus an *_EXTRA_NAME; EXTRA_PREFIX has a different value from ACTION_PREFIX, so senders must
     * build keys from these constants.
     */
    public static final String ACTION_PREFIX              = "com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.";
    public static final String LOAD_ACTION_NAME           = "action.LOAD";
    public static final String SAVE_ACTION_NAME           = "action.SAVE";
    public static final String EXPAND_ACTION_NAME         = "action.EXPAND";
    public static final String CANCEL_ACTION_NAME         = "action.CANCEL";
    public static final String EXTRA_PREFIX               = "com.mivorio.dev653868.app1073537.PlaylistManager.";
    public static final String STATUS_EXTRA_NAME          = "extra.STATUS";
    public static final String FILENAME_EXTRA_NAME        = "extra.FILENAME";
    public static final String PLAYLIST_ID_EXTRA_NAME     = "extra.PLAYLIST_ID";
    public static final String MAX_AGE_MILLISECS_EXTRA_NAME = "extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID_EXTRA_NAME    = "extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA_NAME   = "extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA_NAME = "extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA_NAME = "extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_FLAG_NAME = "extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PREFIX           = "com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.broadcast.";
    public static final String LOADED_BROADCAST_ACTION    = "PLAYLIST_LOADED";
    public static final String NOT_LOADED_BROADCAST_ACTION    = "PLAYLIST_NOT_LOADED";
    public static final String SAVED_BROADCAST_ACTION     = "PLAYLIST_SAVED";
    public static final String EXPANDED_BROADCAST_ACTION  = "PLAYLIST_EXPANDED";
    public static final String ERROR_BROADCAST_ACTION     = "ERROR";

    /**
     * Preferences file that holds the last status as an enum name under STATE_PREF, so getStatus
     * can read it with any context without a service instance.
     */
    private static final String STATE_PREFS_NAME          = "com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager";
    private static final String STATE_PREF                = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError and the not-loaded broadcast send status.name(), so setStatus must run before
     * them for receivers to see the right value.
     */
    private volatile PlaylistStatus status                        = PlaylistStatus.UNKNOWN;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and touch
     * them while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
     * service instance and later load or expand intents in it end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by all instances and outlives any single service run while the
     * process is alive.
     */
    private static Playlist currentPlaylist;

    public Audio627327_PlaylistManager() {
        super(LC_TAG);
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist; a load intent without this
     * extra gets a one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent result = new Intent(ACTION_PREFIX + LOAD_ACTION_NAME, null, ctx, Audio627327_PlaylistManager.class);
        result.putExtra(EXTRA_PREFIX + FILENAME_EXTRA_NAME, filename);
        result.putExtra(EXTRA_PREFIX + MAX_AGE_MILLISECS_EXTRA_NAME, 0L);
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh; otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status,
     * or LOADING after a cancel. Example: maxAgeMillis 86400000 with a timestamp two days old
     * gives an age of 172800000, which is greater, so the status becomes STALE. A timestamp in the
     * future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load(), so the time spent loading does not count toward
                // the age.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    boolean isFresh = true;
                    if (maxAgeMillis > 0) {
                        long lastModifiedAgeMillis = nowMillis - playlistLoader.timestamp;
                        if (lastModifiedAgeMillis < 0 || lastModifiedAgeMillis > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            isFresh = false;
                        }
                    }
                    if (isFresh) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller updates currentPlaylist
                        // or broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or if save() throws, the
     * status ends as ERROR_SAVING and an error broadcast carries the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    success = false;
                }
            }
        }
        // ERROR_SAVING is set before broadcastError because that broadcast reads the status field.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field and the preferences together, so instance code and the static
     * readers agree.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(STATE_PREF, s);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(name, status.name());
                // commit() writes synchronously and returns only when the write is done, so
                // getStatus sees the new value as soon as setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PREFIX + SAVED_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PREFIX + FILENAME_EXTRA_NAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Always includes the current status name; the filename and playlist id extras are left out
     * when they are null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PREFIX + ERROR_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PREFIX + STATUS_EXTRA_NAME, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_PREFIX + FILENAME_EXTRA_NAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PREFIX + PLAYLIST_ID_EXTRA_NAME, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATE_PREF)) {
                s = PlaylistStatus.valueOf(prefs.getString(STATE_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it too.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The manager must exist before any broadcast; onCreate runs before the first intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is marked cancelled only when the service is not in SAVING.
        if ( (status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving()) ) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( (playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + LOAD_ACTION_NAME).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME_EXTRA_NAME);
                // With no extra the max age is one day; createLoadIntent passes 0 to skip the age
                // check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + MAX_AGE_MILLISECS_EXTRA_NAME, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, and any of the three sources
                    // wins over a loaded playlist, so the result is dropped and CANCELLED_LOADING
                    // is reported.
                    if ( cancelled ||
                              (playlistLoader != null && playlistLoader.isCancelled()) ||
                              (playlistExpander != null && playlistExpander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PREFIX + LOADED_BROADCAST_ACTION);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PREFIX + FILENAME_EXTRA_NAME, filename);
                        i.putExtra(EXTRA_PREFIX + PLAYLIST_ID_EXTRA_NAME, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        // Reached with status STALE, NOT_FOUND or ERROR_LOADING; the status extra
                        // lets receivers tell these apart.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PREFIX + NOT_LOADED_BROADCAST_ACTION);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_PREFIX + STATUS_EXTRA_NAME, status.name());
                        i.putExtra(EXTRA_PREFIX + FILENAME_EXTRA_NAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A missing or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ((ACTION_PREFIX + EXPAND_ACTION_NAME).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A snapshot of the shared playlist; expansion keeps its id and folder and builds
                // a new playlist.
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) {
                    // A missing extra gives resource id 0 to getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + FILES_RES_ID_EXTRA_NAME, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + TITLES_RES_ID_EXTRA_NAME, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + DESCRIPTIONS_RES_ID_EXTRA_NAME, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + TRACK_TYPES_RES_ID_EXTRA_NAME, 0);
                    final String saveFileName = intent.getStringExtra(EXTRA_PREFIX + FILENAME_EXTRA_NAME);
                    // "".equals(null) is false, so a null filename with the flag set still gives
                    // true, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_PREFIX + SAVE_AFTER_EXPANDING_FLAG_NAME, false));
                    // A cancel that arrived before expansion starts ends the intent here, with no
                    // expander built.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.folder);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId) ;
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // These metadata fields are copied from the original so the
                                // expanded playlist keeps them.
                                playlistExpander.description = origPlaylist.description;
                                playlistExpander.imageUrl = origPlaylist.imageUrl;
                                playlistExpander.author = origPlaylist.author;
                                playlistExpander.link = origPlaylist.link;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander may be cancelled from the main thread during expand(), so its
                    // state is checked before the result is used.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and currentPlaylist is
                        // replaced only afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PREFIX + EXPANDED_BROADCAST_ACTION);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PREFIX + PLAYLIST_ID_EXTRA_NAME, playlist.id);
                        broadcastManager.sendBroadcast(i);
                        // Saving runs only after the expanded broadcast, so the status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((ACTION_PREFIX + SAVE_ACTION_NAME).equals(action)) {
                // savePlaylist sets SAVING again; with a null currentPlaylist the save ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME_EXTRA_NAME);
                savePlaylist(currentPlaylist, filename);

            } else if ((ACTION_PREFIX + CANCEL_ACTION_NAME).equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the superclass queues the
     * intent for onHandleIntent, so a cancel reaches running work at once. The cancel intent is
     * still passed to super and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + CANCEL_ACTION_NAME).equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the service to stop, and onDestroy then checks the loader and
                // expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
