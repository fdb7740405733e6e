/*
 * Runs playlist work on an IntentService worker thread. Each phase is stored as a PlaylistStatus
 * in private SharedPreferences, and each outcome is reported through local broadcasts.
 * onHandleIntent dispatches on the action. Load reads a file through a PlaylistLoader. Expand
 * builds a new playlist from the shared current playlist and four string-array resources through a
 * PlaylistExpander. Save writes a playlist through a new loader. The static currentPlaylist is
 * shared with other components and is replaced just before a loaded or expanded broadcast is sent.
 * Cancel requests are handled in onStartCommand, which flags and stops the live loader and
 * expander.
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

public class Audio627255_PlaylistManager extends IntentService
{
    /**
     * Shared by the action and broadcast names, while EXTRA_PREFIX, used for the extras, has no
     * Audio627255 segment.
     */
    private static final String PREFIX = "com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager";
    /**
     * Used as the one whole key under which readStatus and saveStatus keep the status name.
     */
    private static final String STATUS_PREFIX = "STATUS";
    /**
     * Default maximum playlist age when a load intent has no max-age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private static final long OneDayMilliSecs = 86400000L;

    /**
     * Load, expand and save run in onHandleIntent; cancel is acted on in onStartCommand.
     */
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static String getActionPrefix()
    {
        return PREFIX;
    }

    /**
     * Static so it is shared across service instances and with callers of getCurrentPlaylist;
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio627255_PlaylistManager()
    {
        super("Audio627255_PlaylistManager");
    }

    /**
     * Builds the intent that starts a load of the named file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627255_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // zero means the loaded playlist is never treated as stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns the loaded playlist, or null when the file is stale, missing or unreadable, or the
     * load was cancelled. It only records the reason with setStatus; onHandleIntent does the
     * broadcasting.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            Playlist list = null;

            try
            {
                // Taken before loading, so the age is measured from when the load began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                // A cancelled load that did not fail leaves list null and the status at LOADING;
                // onHandleIntent reports the cancellation.
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    long age = now - this.loader.timestamp;

                    // With the one-day default and a timestamp 90,000,000 ms before now, the age
                    // 90,000,000 exceeds 86,400,000, so the result is STALE and null. A max age of
                    // 0 skips this test.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                    {
                        //If there was a problem getting last modified or if the playlist is too old
                        setStatus(PlaylistStatus.STALE);

                        return null;
                    }
                    else
                    {
                        list = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the list before broadcastLoaded makes it the
                        // current playlist.
                        AudioService.onPlaylistLoaded(list);
                    }
                }
                else if (this.loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return list;
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Keeps the field and the stored value in step, so the static status queries see what this
     * instance sees.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_PREFIX, status);
    }

    private void broadcastSaved(String filename)
    {
        Intent i = new Intent();

        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so the value is stored before the broadcast that follows.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name carries the reason; the filename and playlist id are attached only when they
     * are non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId)
    {
        Intent i = new Intent();

        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (currentPlaylistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }

        this.broadcastManager.sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Counts EXPANDING as well, since an expand request can end in a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains(STATUS_PREFIX))
            {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFIX, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, because onHandleIntent runs only after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left alone; a load in progress is marked cancelled, and a running
        // or pending expansion is cancelled.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
            {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Stored first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // sends 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, OneDayMilliSecs);

                if (filename != null && !"".equals(filename))
                {
                    Playlist list = loadPlaylist(filename, maxAgeMilliSecs);

                    // Checked before the result, so a cancelled load reports CANCELLED_LOADING
                    // even if a list came back. A cancelled expander left from an earlier expand
                    // on this instance also counts.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (list != null)
                    {
                        broadcastLoaded(filename, list);
                    }
                    else
                    {
                        // Reached for stale, missing or unreadable files; the status in the
                        // broadcast tells them apart.
                        broadcastNotLoaded(filename);
                    }
                }
                else
                {
                    // A null or empty filename is reported as ERROR_LOADING without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
                // partway through the expansion.
                Playlist currentPlaylist = Audio627255_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null)
                {
                    Playlist list = null;
                    String currentPlaylistId = currentPlaylist.id;
                    // Each id goes straight to getStringArray, so the caller must supply all four
                    // resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set leaves
                    // it on, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The expander takes the id and folder of the current playlist; its
                            // description, image, author and link are copied in below.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);

                            if (this.expander != null)
                            {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.expander.description = currentPlaylist.description;
                                this.expander.imageUrl = currentPlaylist.imageUrl;
                                this.expander.author = currentPlaylist.author;
                                this.expander.link = currentPlaylist.link;
                                list = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes priority over any list that was built.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (list != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here; it becomes current in
                        // broadcastExpanded.
                        AudioService.onPlaylistExpanded(list);

                        if (list != null)
                        {
                            broadcastExpanded(list);
                        }

                        // The save runs after the expanded broadcast and moves the status on from
                        // EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(list, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the shared current playlist is at this point.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a new loader stored in this.loader, so cancel and onDestroy act on the
     * save. A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist list, String filename)
    {
        if (list != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(list);
            if (this.loader == null)
            {
                return;
            }
            try
            {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while earlier work
     * is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;

                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation checks.
                this.stopSelf();
            }
        }

        // Every intent, cancel included, is still queued for onHandleIntent, which does nothing
        // for cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sent when a load returns no playlist without being cancelled.
     */
    private void broadcastNotLoaded(String filename)
    {
        Intent i = new Intent();

        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        i.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Makes the list current before sending, so receivers that call getCurrentPlaylist get the new
     * playlist.
     */
    private void broadcastLoaded(String filename, Playlist list)
    {
        if (list != null)
        {
            Intent i = new Intent();

            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = list;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, list.id);

            this.broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Like broadcastLoaded, this replaces the shared playlist before receivers are told.
     */
    private void broadcastExpanded(Playlist list)
    {
        Intent i = new Intent();

        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = list;
        i.putExtra(EXTRA_PLAYLIST_ID, list.id);

        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Lets other components replace the shared playlist directly, without sending an intent.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
}
