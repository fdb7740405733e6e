/*
 * Loads, expands and saves playlists on a background worker thread, in response to intents whose
 * action names share one prefix. onHandleIntent dispatches LOAD through loadPlaylist, EXPAND
 * through a PlaylistExpander fed from string-array resources (optionally followed by
 * savePlaylist), and SAVE through savePlaylist. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding queries can read progress from any context. Outcomes go out as local broadcasts, and
 * a loaded or expanded list becomes the static current playlist that later EXPAND and SAVE
 * requests work from. CANCEL is acted on in onStartCommand, so it can reach work already running.
 */
package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev653868.app1073537.Playlist.PlaylistExpander;
import com.mivorio.dev653868.app1073537.Playlist.PlaylistLoader;
import com.mivorio.dev653868.app1073537.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627259_PlaylistManager extends IntentService {
    /**
     * loader and expander are volatile because onStartCommand and onDestroy cancel them from the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and not cleared anywhere in this class, so it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status set; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND write it, and EXPAND and
     * SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so senders and receivers must build names from it to match.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev653868.app1073537" + ".Audio627259." + "PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Audio627259_PlaylistManager() {
        super("Audio627259_PlaylistManager");
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and is fresh
     * enough; otherwise it returns null and leaves the reason in status. A maxAgeMillisecs of zero
     * or less turns off the age check. Example: with a limit of 86,400,000 and a stored timestamp
     * 90,000,000 ms before now, age exceeds the limit, so status becomes STALE and null is
     * returned. A timestamp later than now gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
        Playlist list = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // now is read before the load starts, so age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, path);

                // A cancelled or failed load returns null and records a cancelled or error status.
                boolean cancelledOrFailed = (loader.isCancelled() || loader.hasFailed());

                if (!cancelledOrFailed) {
                    long age = now - loader.timestamp;

                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        list = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the list here, before onHandleIntent sets the
                        // current playlist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(list);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age is set to 0L, which disables
     * the staleness check in loadPlaylist; without that extra, onHandleIntent would fall back to
     * one day.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio627259_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", path);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
 
    /**
     * On success it sets SAVED, broadcasts PLAYLIST_SAVED and returns early. A null list, a null
     * or empty path, or an IOException all fall through to ERROR_SAVING and an error broadcast
     * carrying the path, which may be null.
     */
    private void savePlaylist(Playlist list, String path) {
        if (list != null && path != null && !path.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(list);
            if (loader != null) {
                try {
                    loader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(path);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this one sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor =  settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    /**
     * Reads the stored status rather than the field, so callers need no instance of this service;
     * the result is UNKNOWN until a status has been stored. valueOf throws if the stored string is
     * not a constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true while EXPANDING, the same state isLoading accepts.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses broadcastManager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load is cancelled, as is a save unless the status is SAVING, in which case the
        // save is left to finish; a running or pending expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = LoaderState.CANCELLED; // cancel
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel(); // cancel
        }
        super.onDestroy();
    }

    /**
     * Sends ERROR with the current status name; path and playlistId are added only when non-null,
     * so receivers can tell which request failed.
     */
    private void broadcastError(String path, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS", status.name());
        if (path != null) {
            intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", path);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String path) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the path is checked, so isLoading reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
                // The default max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // 1 day
                Playlist list = null;

                if (path == null || path.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
                }

                list = loadPlaylist(path, maxAgeMillisecs);

                // If the service-wide, loader or expander cancellation flag is set, the outcome
                // becomes CANCELLED_LOADING and an error broadcast, even when a list was returned.
                if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (list != null) {

                        if (list != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only after an uncancelled load, so
                            // later EXPAND and SAVE requests use this list.
                            setCurrentPlaylist(list);
                            loadedIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", path);
                            loadedIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", list.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // A null list without cancellation sends PLAYLIST_NOT_LOADED with the
                        // status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", path);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(path, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on the current playlist; without one it ends in ERROR_EXPANDING
                // with neither a path nor an id.
                Playlist basePlaylist = getCurrentPlaylist();
                String baseId = "";
                Playlist list = null;
                if (basePlaylist != null) {
                    baseId = basePlaylist.id;
                    // Each id names a string-array resource; 0 is the default when an extra is
                    // missing.
                    int filesResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveAs = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a FILENAME other than ""; a missing FILENAME
                    // (null) still passes this test, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveAs)
                            && intent.getBooleanExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            String[] files = null, titles = null, descriptions = null, trackTypes = null;
                            // The expander is stored in the field before expand runs, so CANCEL or
                            // onDestroy can reach it while the work is in progress.
                            expander = new PlaylistExpander(basePlaylist.id, basePlaylist.folder);
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(typesResId);
                                // The base playlist's author, image URL, description and link are
                                // copied so the expanded list carries them.
                                expander.author = basePlaylist.author;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.description = basePlaylist.description;
                                expander.link = basePlaylist.link;
                                list = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if it produced a list.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (list != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener receives the expanded list.
                        AudioService.onPlaylistExpanded(list);

                        if (list != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(list);
                            expandedIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", list.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save comes after PLAYLIST_EXPANDED is broadcast, so receivers see
                        // the expansion before PLAYLIST_SAVED or a save error.
                        if (saveAfterExpanding) {
                            savePlaylist(list, saveAs);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes the current playlist; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist list = getCurrentPlaylist();
                final String path = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
                savePlaylist(list, path); // will broadcast result
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // not processed here - see onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED; // cancel
                }
                if (expander != null) {
                    expander.cancel(); // cancel
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation of any
                // active loader or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
