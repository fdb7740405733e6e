/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Progress is kept as a status that lives
 * in a volatile field and is also written to shared preferences, so the static query helpers can
 * read it without a service instance. LOAD reads a file through a PlaylistLoader and, if it is
 * young enough, publishes it as the shared current playlist. EXPAND rebuilds that playlist from
 * string-array resources with a PlaylistExpander and can go on to save it, while SAVE writes the
 * current playlist to a file. A CANCEL intent is acted on in onStartCommand on the main thread,
 * setting flags that the worker checks after its long steps.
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

import java.io.IOException;

public class Audio627236_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Starts as UNKNOWN. It is volatile because the worker thread writes it while onDestroy on the
     * main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save. It is volatile so that onStartCommand and onDestroy on the
     * main thread see the loader the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent. The worker reads it after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a destroyed service instance and is visible through the static
     * getter. It is written by a successful load, a successful expansion and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio627236_PlaylistManager() {
        super("Audio627236_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent reaches onStartCommand or onHandleIntent, so every broadcast
        // helper can rely on it being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any load or expand activity going on in the background: only if we
        // weren't in the middle of saving.
        //
        if (status != PlaylistStatus.SAVING && playlistLoader != null  &&  (playlistLoader.isLoading()  ||  playlistLoader.isSaving()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // A finished expander is left alone; only one that is pending or running is cancelled.
        if (playlistExpander != null  &&  (playlistExpander.isPending()  ||  playlistExpander.isRunning()))
            playlistExpander.cancel();

        // The superclass runs last, after the loader and expander have already been flagged.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // The ONLY intent we can deal with from here is a CANCEL intent: the other intents all go through
            // onHandleIntent.
            //
            String action = intent.getAction();
            // CANCEL is acted on here because onStartCommand runs on the main thread while the
            // worker may still be busy. Queued through onHandleIntent, it would only run after the
            // work it is meant to stop.
            if ("com.mivorio.dev653868.app1073537.Audio627236.PlaylistManager.action.CANCEL".equals(action)) {
                // Attempt to cancel the loading or expanding process by setting this flag.
                //
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Ask to be shut down.
                //
                stopSelf();
            }
        }

        // The superclass still queues every intent, CANCEL included, so onHandleIntent later
        // receives the CANCEL and its empty branch ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.Audio627236.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
                // The default is one day. createLoadIntent sends 0, which
                // loadPlaylist treats as no age limit.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the request with ERROR_LOADING. When the filename
                // is null, broadcastError leaves out the FILENAME extra.
                if (filename == null  ||  "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
                // and returns a playlist only in the FRESH case.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // If we were cancelled before we finished, or if the loader or expander
                // got cancelled, notify that we couldn't load, and don't broadcast the
                // SUCCESS message.
                //
                if (cancelled  ||  (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    // Notify that we have loaded this one
                    //
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // We failed to load: the playlist file was missing, stale or unreadable.
                    //
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio627236.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist
                Playlist playlist = currentPlaylist;
                // Without a current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept because playlist is reassigned to the expanded result below.
                // Errors still report the original id.
                String playlistId = playlist.id;

                // Also, get the integer resource IDs for the various string arrays to be included
                //
                int filesResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", 0);
                // Each of these extras defaults to 0 when absent; the four ids are later passed to
                // getStringArray.
                int titlesResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                // And, the filename of the playlist to be saved after being expanded, if provided.
                //
                String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
                // Requires both the flag and a filename that is not empty. A missing filename is
                // null and passes this test, but savePlaylist then rejects it. Example: no
                // FILENAME and a true flag give saveAfterExpanding true, then
                // savePlaylist(playlist, null) ends in ERROR_SAVING with no FILENAME extra.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A CANCEL that arrived during earlier work stops the expansion before it begins.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {

                    // Expand and flatten the filenames.  We need to access the application's resources for that...
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs so a CANCEL or onDestroy can
                        // reach it mid-expansion. The constructor takes the id and folder, and the
                        // remaining metadata is copied just below.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (playlistExpander != null) {
                            // The arrays are passed to expand in the order files, titles,
                            // descriptions, track types.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                            // Let the PlaylistExpander do the work
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;
                            // The playlist is replaced by the built result, which is why its id
                            // was saved earlier for the error paths.
                            playlist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypeStrings)
                                    .build();

                        } else
                            playlist = null;

                    } else
                        playlist = null;
                }

                // Checked even after expand returns, so a cancel reported by the expander wins
                // over any result and nothing is published or saved.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // On success the status becomes EXPANDED, the playlist goes to AudioService,
                // currentPlaylist is replaced and its id broadcast. An optional save then moves
                // the status to SAVING and then SAVED or ERROR_SAVING.
                if (playlist != null) {
                    // Expansion success
                    setStatus(PlaylistStatus.EXPANDED);

                    // Retain this for future use by the service
                    AudioService.onPlaylistExpanded(playlist);

                    // Notify that we have expanded this one
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev653868.app1073537.Audio627236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so any receiver calling getCurrentPlaylist
                        // gets the expanded playlist.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }

                    // Invoke a SAVE if requested
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio627236.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again on valid input. A null current playlist, or a
                // filename that is null or empty, ends in ERROR_SAVING instead.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev653868.app1073537.Audio627236.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }

    /**
     * Returns null whenever the load is cancelled, fails or finds the data too old; the status
     * records which of these happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL can mark it as cancelled while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // Suppose we've loaded this same playlist recently; we may just want to reuse it
            // rather than reloading it unnecessarily.
            //
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled load leaves the status at LOADING; onHandleIntent then sees isCancelled
            // and reports CANCELLED_LOADING.
            if (playlistLoader.isCancelled()  ||  playlistLoader.hasFailed())
                return playlist;

            // Measures age from the loader's timestamp to the time taken just before the load.
            // Example: with the one-day default of 86,400,000 ms and a timestamp two days old,
            // ageMillis is about 172,800,000, which is too large, so the status becomes STALE. A
            // maxAgeMillis of 0 accepts any age. A negative age is rejected unless maxAgeMillis is
            // 0 or below.
            long ageMillis = now - playlistLoader.timestamp;
            if (maxAgeMillis <= 0  ||  ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Retain this for future use by the service
                AudioService.onPlaylistLoaded(playlist);
            } else
                setStatus(PlaylistStatus.STALE);
        } catch (java.io.FileNotFoundException e) {
            // This catch must come before the IOException catch, its superclass, or the code would
            // not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a loader and writes it to the file. saved stays false for a null
     * playlist, a null or empty filename, or an IOException, and each of these ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist  !=  null  &&  filename  !=  null  &&  !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader in the field. onDestroy skips cancelling it while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);

                // Notify that we have saved this one
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent successfulLoad = new Intent();
        successfulLoad.setAction("com.mivorio.dev653868.app1073537.Audio627236.PlaylistManager.broadcast.PLAYLIST_LOADED");
        successfulLoad.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before the broadcast so receivers that call getCurrentPlaylist see the new
        // playlist.
        currentPlaylist = playlist;
        successfulLoad.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
        successfulLoad.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(successfulLoad);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent successfulSave = new Intent();
        successfulSave.setAction("com.mivorio.dev653868.app1073537.Audio627236.PlaylistManager.broadcast.PLAYLIST_SAVED");
        successfulSave.addCategory(Intent.CATEGORY_DEFAULT);
        successfulSave.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(successfulSave);
    }

    /**
     * Carries the status name, so a receiver can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent missingPlaylist = new Intent();
        missingPlaylist.setAction("com.mivorio.dev653868.app1073537.Audio627236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        missingPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
        missingPlaylist.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS", status.name());
        missingPlaylist.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(missingPlaylist);
    }

    /**
     * Shared by the load, expand and save failures. The status is always included, while the
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent loadError = new Intent();
        loadError.setAction("com.mivorio.dev653868.app1073537.Audio627236.PlaylistManager.broadcast.ERROR");
        loadError.addCategory(Intent.CATEGORY_DEFAULT);
        loadError.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            loadError.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            loadError.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(loadError);
    }

    /**
     * Every change is persisted as well as held in the field, so callers of the static queries see
     * the worker's progress.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void saveStatus(String settingsId, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev653868.app1073537.Audio627236.PlaylistManager", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }

        editor.putString(settingsId, status.name());
        // commit writes synchronously on the worker thread, so the stored value is in place before
        // the broadcast that follows most status changes.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when nothing is stored. The stored string is turned back into a constant
     * with valueOf, which throws IllegalArgumentException for a name that is not a PlaylistStatus
     * constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences("com.mivorio.dev653868.app1073537.Audio627236.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null  &&  settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Sends a maximum age of 0, which loadPlaylist treats as no limit, unlike the one-day default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627236.PlaylistManager.action.LOAD", null, context, Audio627236_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a running instance. It
     * reflects whatever setStatus last wrote, even from an instance that has since been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Every action and broadcast name used here begins with this prefix; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev653868.app1073537.Audio627236.PlaylistManager.";
    }
}
