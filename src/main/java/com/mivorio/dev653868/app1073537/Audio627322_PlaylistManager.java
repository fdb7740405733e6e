/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast carrying the filename, playlist id or status name.
 * Every step records a PlaylistStatus in a private preferences file through setStatus, so other
 * components can query progress through the static isLoading, isSaving and isExpanding helpers
 * without binding to the service. The playlist is kept in a static field that load and expand
 * replace and that save and expand read, so an EXPAND or SAVE needs an earlier LOAD or a
 * setCurrentPlaylist call. Cancellation happens in onStartCommand on the main thread, which flags
 * the running loader or expander while the worker is still busy.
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

public class Audio627322_PlaylistManager extends IntentService {

    /**
     * Each action and broadcast name starts with the string returned by getActionPrefix.
     */
    static final String ACTION_LOAD = "com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.action.CANCEL";

    /**
     * The extra names use a shorter prefix than the actions, so getActionPrefix does not match
     * them.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The service sends these through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.ERROR";

    static final String PREF_FILE = "com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager";
    // key under which the current status is kept in the preferences
    static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it is shared by every service instance and outlives onDestroy for as long as the
     * process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Kept in memory so the broadcasts can put status.name() in EXTRA_STATUS without reading the
     * preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save, so onStartCommand and onDestroy only act on the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets a one-day limit.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Audio627322_PlaylistManager.ACTION_LOAD, null, context, Audio627322_PlaylistManager.class);
        intent.putExtra(Audio627322_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio627322_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeds and the data is fresh; a stale, missing,
     * failed or cancelled load returns null, and the status it sets tells the caller which case
     * happened.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before load runs, so the age is measured from when the request
            // started and not from when the slow load ended.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);

            boolean isFailed = loader.hasFailed();
            boolean isCancelled = loader.isCancelled();
            boolean isMaxAge = false;
            if (!isFailed && !isCancelled) {
                // If the loader was cancelled, no status is set here and it stays
                // LOADING.
                long diff = currentTime - loader.timestamp;
                // Example: with a limit of 86,400,000 ms and a saved timestamp 90,000,000 ms older
                // than currentTime, diff exceeds the limit and the status becomes STALE; a
                // timestamp later than currentTime gives a negative diff, which also counts as
                // stale.
                if (maxAgeMilliSecs > 0) {
                    isMaxAge = diff < 0 || diff > maxAgeMilliSecs;
                }
                if (!isMaxAge) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is only told about fresh playlists; stale ones are reported to
                    // listeners only through the NOT_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (isFailed) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so this clause has to come
            // before the general one.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Matches the ACTION_ and BROADCAST_ constants; PREF_FILE is the same string without the
     * trailing dot.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a missing playlist, fails before any I/O and still sends an
     * error broadcast, so a caller always gets exactly one SAVED or ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            boolean saved = false;
            // Assigning the field lets a cancel from onStartCommand reach this save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (saved) {
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Both the in-memory copy and the preferences are updated, so readStatus in another component
     * sees the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the new status is stored
                // before the broadcast that follows goes out.
                spe.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so callers must call setStatus before
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the stored status rather than the live field, so it works without a service instance
     * and keeps reporting the last value after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading as well, and also counts as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(Audio627322_PlaylistManager.PREF_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(Audio627322_PlaylistManager.STATUS_KEY)) {
                String statusName = sp.getString(Audio627322_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text does not name a
                // PlaylistStatus constant.
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return playlistStatus;
    }

    public Audio627322_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio627322_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method calls
        // broadcastManager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled here when status is SAVING, so a save in
        // progress can finish writing; any running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            boolean isActive = loader != null && (loader.isLoading() || loader.isSaving());
            if (isActive) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        boolean isActive = expander != null && (expander.isRunning() || expander.isPending());
        if (isActive) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent reaches this method when the system restarts the service without
        // redelivering one.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An absent max age falls back to 1000*60*60*24 = 86,400,000 ms, one day.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // A cancel that arrives during the load sets cancelled or the loader state,
                // turning the result into CANCELLED_LOADING even when a playlist was read;
                // expander is whatever an earlier EXPAND left in this instance.
                boolean success = !cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled());
                if (success) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for stale, missing or failed loads; EXTRA_STATUS tells receivers
                        // which case it was.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the current static playlist, so it needs a successful LOAD or a
            // setCurrentPlaylist call first, or it ends in ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            boolean saveAfterExpanding = false;
            if (playlist != null) {
                final String id = playlist.id;
                final String filename;
                // A missing resource id reads as 0, which Resources.getStringArray rejects with
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it, setting
                // ERROR_SAVING and sending an error broadcast after the EXPANDED one.
                saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expand runs, so a cancel
                        // arriving mid-expansion can reach it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] strTrackTypes = resources.getStringArray(trackTypesResId);
                            // Only these four metadata fields and the id and folder are copied
                            // from the current playlist; the tracks come from the four string
                            // arrays.
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expandedPlaylist = expander.expand(files, titles, descriptions, strTrackTypes)
                                    .build();
                        }
                    }
                }
                // The cancel check comes first, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING even when build returned a playlist.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else {
                    if (expandedPlaylist != null) {
                        // EXPANDED is set before the optional save, which then moves the status to
                        // SAVING and on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else {
                // No playlist was loaded, so the error broadcast carries neither a filename nor an
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again or switches to ERROR_SAVING on invalid input, so this
            // first write only marks the request as started.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // do nothing. Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startid) {
        // onStartCommand runs on the main thread while the worker may still be inside a load or
        // expand, which is why the flags are written here instead of waiting for the queued
        // intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the loader and expander again.
            stopSelf();
        }
        // Every intent, CANCEL included, still goes to the IntentService queue; the CANCEL copy
        // does nothing when onHandleIntent reaches it.
        return super.onStartCommand(intent, flags, startid);
    }
}
