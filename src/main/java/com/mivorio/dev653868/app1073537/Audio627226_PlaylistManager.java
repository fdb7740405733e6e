/*
 * Runs playlist loading, expansion and saving as queued background work, keeps the active playlist
 * in a static field, and reports each outcome through local broadcasts. Each step goes through
 * setStatus, which also writes the status to shared preferences so the static isLoading, isSaving
 * and isExpanding checks can read it from other components. LOAD, EXPAND and SAVE intents are
 * handled one at a time in onHandleIntent, while a CANCEL intent is acted on at once in
 * onStartCommand by flagging the service and cancelling the live loader or expander. EXPAND needs
 * a current playlist, set by an earlier successful load, expansion or setCurrentPlaylist.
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

public class Audio627226_PlaylistManager extends IntentService {
    /**
     * Prefix for every broadcast action sent here; getActionPrefix exposes it so receivers can
     * build the same action names.
     */
    private static final String NAMESPACE = "com.mivorio.dev653868.app1073537.Audio627226.PlaylistManager.";
    /**
     * Static, so it outlives one service instance and is shared with getCurrentPlaylist; a
     * successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread; cancelled is only ever set to true.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the status; setStatus keeps it and the stored preference value in step.
     */
    private volatile PlaylistStatus status;

    public Audio627226_PlaylistManager() {
        super("Audio627226_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a playlist of any age, unlike the one-day default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(Context ctx, String relativeName) {
        Intent i = new Intent("com.mivorio.dev653868.app1073537.Audio627226.PlaylistManager.action.LOAD", null, ctx, Audio627226_PlaylistManager.class);
        i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", relativeName);
        i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns the loaded playlist only when it is fresh, and null in every other case, with the
     * reason left in status. The loader is stored in a field so onStartCommand and onDestroy can
     * cancel it. AudioService is told about a fresh playlist before this method returns.
     */
    private Playlist loadPlaylist(String relativeName, long maxAgeMillis) {
        PlaylistStatus errorStatus;
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, relativeName);
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    // Example with a one-day limit of 86,400,000 ms: a timestamp 2 hours before
                    // now gives 7,200,000 and counts as FRESH; 30 hours gives 108,000,000 and is
                    // STALE. A timestamp later than now gives a negative age, which is STALE
                    // unless the limit is 0 or less.
                    long age = now - this.loader.timestamp;
                    // A non-positive max age accepts a playlist of any age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return NAMESPACE;
    }

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist newCurrent) {
        currentPlaylist = newCurrent;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a
     * loader wrapping the playlist does the write, and success is reported with a PLAYLIST_SAVED
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so the in-memory value and the stored one never
     * disagree for long.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        storeStatus("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(NAMESPACE + "broadcast.PLAYLIST_SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msg);
    }

    private void storeStatus(String key, PlaylistStatus newStatus) {
        // This preferences name must match the one in getStoredStatus, or the static status checks
        // will read UNKNOWN.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev653868.app1073537.Audio627226.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the stored status is in place before the worker
                // goes on to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the failing status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(NAMESPACE + "broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            msg.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msg.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStoredStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * An expansion counts as loading here, and isSaving below also treats EXPANDING as saving.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    private static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev653868.app1073537.Audio627226.PlaylistManager", MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return retval;
        }
        // valueOf throws IllegalArgumentException for a string that is not a constant name; only
        // setStatus writes this key, always with name().
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager is only set here, so the broadcast helpers depend on onCreate having
        // run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load or save is cancelled unless the status is SAVING, which lets a save in
        // progress finish; a pending or running expander is cancelled too.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isLoading() || this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.expander == null || !(this.expander.isPending() || this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist = null;
            if ("com.mivorio.dev653868.app1073537.Audio627226.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
                // Without the extra, a one-day limit applies.
                long maxAge = intent.getLongExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns, so even a loaded playlist is
                // dropped here: currentPlaylist keeps its old value and an error broadcast with
                // CANCELLED_LOADING goes out.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent msg = new Intent();
                    msg.setAction(NAMESPACE + "broadcast.PLAYLIST_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    if (playlist != null) {
                        currentPlaylist = playlist;
                        msg.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
                        msg.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                } else {
                    // The status extra tells receivers why no playlist came back, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent msg = new Intent();
                    msg.setAction(NAMESPACE + "broadcast.PLAYLIST_NOT_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS", this.status.name());
                    msg.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(msg);
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio627226.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from a snapshot of currentPlaylist; with none set it fails at
                // once with ERROR_EXPANDING.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldId = oldPlaylist.id;
                // The four resource ids default to 0, which is not a valid id, so getStringArray
                // would throw Resources.NotFoundException; callers must supply all four.
                int filesResourceId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; a null filename still reaches savePlaylist,
                // which then reports ERROR_SAVING.
                boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && (filename == null || !"".equals(filename));
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in a field before expanding so a CANCEL can stop
                        // it; it starts from the old id and folder and copies the old metadata
                        // over.
                        this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
                        if (this.expander != null) {
                            // The four arrays are passed to expand in this order: files, titles,
                            // descriptions, track types.
                            String[] files = res.getStringArray(filesResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descriptions = res.getStringArray(descriptionsResourceId);
                            String[] trackTypes = res.getStringArray(trackTypesResourceId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.imageUrl = oldPlaylist.imageUrl;
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.link = oldPlaylist.link;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // With no expander, because getResources gave null, playlist stays null and this
                // ends in ERROR_EXPANDING.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told with the expanded playlist, before currentPlaylist
                        // is switched to it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent msg = new Intent();
                            msg.setAction(NAMESPACE + "broadcast.PLAYLIST_EXPANDED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            msg.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                        // Saving runs only after the PLAYLIST_EXPANDED broadcast, so receivers
                        // hear of the expansion before any save result.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldId);
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio627226.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev653868.app1073537.Audio627226.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because queued intents would only reach onHandleIntent after the
        // current work ends. The intent is still passed to super and queued, where onHandleIntent
        // does nothing with it.
        if (!(intent == null || !"com.mivorio.dev653868.app1073537.Audio627226.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
