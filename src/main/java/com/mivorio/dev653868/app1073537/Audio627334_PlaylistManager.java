/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Load reads a file through a PlaylistLoader
 * and checks its age. Expand builds a full Playlist from string-array resources on top of the
 * static currentPlaylist. Save writes currentPlaylist, or the just-expanded list, to a file. Each
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, which the
 * static isLoading, isExpanding and isSaving helpers read. Cancel requests skip the queue in
 * onStartCommand and flag the loader, the expander and the cancelled field, which the worker
 * checks after each step.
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

public class Audio627334_PlaylistManager extends IntentService
{    
    /**
     * Request actions all start with getPrefix(), so the intents callers build must use these
     * exact strings; createLoadIntent uses ACTION_LOAD_PLAYLIST.
     */
    private static final String ACTION_LOAD_PLAYLIST =
        getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
        getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
        getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL_ACTIVITY =
        getPrefix() + "action.CANCEL";

    /**
     * Result actions go through LocalBroadcastManager, so only receivers registered in this
     * process get them; each intent also carries CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION =
        getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION =
        getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
        getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST_ACTION =
        getPrefix() + "broadcast.ERROR";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
        getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys are shared by request intents and result broadcasts, and are package-private so
     * other classes in this package can build requests and read results.
     */
    static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME =
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS =
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
     
    /**
     * SharedPreferences file and key where setStatus stores the latest status name for readStatus
     * to read back.
     */
    private static final String PREFS_NAME =
        "com.mivorio.dev653868.app1073537.Audio627334.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Static so it outlives each service instance. The load and expand broadcasts and
     * setCurrentPlaylist set it; expand uses it as the base and save writes it out.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a cancel request and never reset here, so every later request to the same
     * instance counts as cancelled.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    public Audio627334_PlaylistManager()
    {
        // The name given here is used for the worker thread that runs onHandleIntent.
        super("Audio627334_PlaylistManager");
    }
    
    // Prefix of the intent actions handled and broadcast by this service
    public static String getPrefix()
    {
        return "com.mivorio.dev653868.app1073537.Audio627334.PlaylistManager.";
    }
    
    @Override
    public void onCreate() 
    {
        super.onCreate();

        // Every broadcast helper uses broadcastManager. onCreate runs before onStartCommand and
        // onHandleIntent, so it is always set before they need it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and passed the age
     * check. In every other case it returns null, and status holds the reason: STALE,
     * ERROR_LOADING or NOT_FOUND. A cancelled load leaves status as LOADING. The loader is stored
     * in a field so a cancel request can flag it while the load runs.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge)
    {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The current time is taken before the read, so a slow load does not make the file
                // look older than it is.
                long now = System.currentTimeMillis();
                
                playlistLoader.load(this, playlistFilename);

                if (!playlistLoader.isCancelled())
                {
                    if (!playlistLoader.hasFailed())
                    {
                        // A maxAge of 0 or less turns the check off. Example: with maxAge 86400000
                        // (one day) and a timestamp two hours back, age is 7200000 and the
                        // playlist is accepted. A timestamp later than now gives a negative age,
                        // which is rejected as STALE.
                        long age = now - playlistLoader.timestamp;
                        // Check age, if required
                        if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                        {
                            result = playlistLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService gets the playlist here, before onHandleIntent checks
                            // for cancellation. It is therefore notified even when the client is
                            // later sent an error instead.
                            AudioService.onPlaylistLoaded(result);
                        }
                        else
                        {
                            // Too old or future date
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own NOT_FOUND status, apart from other read errors, so
                // the not-loaded broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist and then sends either PLAYLIST_SAVED or ERROR. A null playlist, a null
     * or empty filename, or an IOException each lead to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        boolean success = false;

        if (playlist != null && playlistFilename != null &&
                !"".equals(playlistFilename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, playlistFilename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (success)
        {
            broadcastPlaylistSaved(playlistFilename);
        }
        else
        {
            // ERROR_SAVING must be set before broadcastError, because that method copies the
            // current status into the intent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * The status name in the intent tells receivers which step failed or was cancelled. The
     * filename and playlist ID are added only when non-null, so receivers can check which one is
     * present.
     */
    private void broadcastError(String filename, String playlistID)
    {
        final Intent errorIntent = new Intent();

        errorIntent.setAction(ERROR_BROADCAST_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistID != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Reached when loading returned no playlist and was not cancelled. Status then holds STALE,
     * NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
     */
    private void broadcastPlaylistNotLoaded(String filename)
    {
        final Intent loadIntent = new Intent();

        loadIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra(EXTRA_STATUS, status.name());
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Also stores the playlist in currentPlaylist, which later expand and save requests work on;
     * nothing is sent for a null playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            final Intent loadIntent = new Intent();

            loadIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(loadIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent savedIntent = new Intent();

        savedIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Replaces currentPlaylist with the expanded list, so a later save writes the full version.
     * Receivers get only the ID and can read the playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent expandedIntent = new Intent();

            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    /**
     * Each change is saved with commit(), which blocks until written. Callers here run on the
     * worker thread, so a status query made right after the change sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatusPref(PREFS_KEY_STATUS, newStatus);
    }

    /**
     * Flags any unfinished loader or expander as cancelled, so work still running on the worker
     * thread can stop early.
     */
    @Override
    public void onDestroy() 
    {
        if (status != PlaylistStatus.SAVING)
        {
            // Don't cancel the save operation
            // but we can ask the other operations to 
            // stop early.
            if (playlistLoader != null &&
                    (playlistLoader.isLoading() || playlistLoader.isSaving()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (playlistExpander != null && 
                (playlistExpander.isPending()||playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch sets a starting status, does
     * the work, then checks for cancellation before choosing which broadcast to send.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) 
            {
                final Playlist playlist;
                
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing. createLoadIntent always passes 0,
                // which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    // The check below also looks at playlistExpander, which may still hold an
                    // expander cancelled during an earlier expand request. In that case this load
                    // also ends as CANCELLED_LOADING.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The user (or we ourselves) may have cancelled the load
                    // so, depending on status, we might not want to return
                    // a valid playlist.
                    if (cancelled || 
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        // Client cancelled, so even if we were 
                        // able to load a Playlist, they don't want it.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else
                    {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else
                {
                    // A null or empty filename fails before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) 
            {
                final Playlist bareBonesPlaylist;

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist already in currentPlaylist, from an earlier load,
                // expand or setCurrentPlaylist. Without one, the request fails at once with
                // ERROR_EXPANDING and no IDs.
                bareBonesPlaylist = currentPlaylist;
                if (bareBonesPlaylist != null)
                {
                    String playlistID = bareBonesPlaylist.id;
                    Playlist playlist = null;
                    // Each ID names a string-array resource. The four arrays are read together and
                    // passed to expand.
                    final int filesResID = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                    boolean save = false;
                    // An empty filename forces save off; otherwise EXTRA_SAVE_AFTER_EXPANDING
                    // decides. A null filename still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        save = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                            
                    if (cancelled)
                    {
                        // Do nothing, maybe we got a "cancel" as soon
                        // as the start was requested?
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, bareBonesPlaylist.id);
                        return;
                    }
                    else if (bareBonesPlaylist != null)
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it part-way.
                            playlistExpander = new Playlist.PlaylistExpander(
                                bareBonesPlaylist.id, bareBonesPlaylist.folder);
                            if (playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(
                                    filesResID);
                                final String[] titles = resources.getStringArray(
                                    titlesResID);
                                final String[] descriptions = resources.getStringArray(
                                    descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(
                                    trackTypesResID);
                                // Fields the resource arrays do not supply are copied from the
                                // base playlist, so the expanded playlist keeps them.
                                playlistExpander.author = bareBonesPlaylist.author;
                                playlistExpander.imageUrl = bareBonesPlaylist.imageUrl;
                                playlistExpander.description = bareBonesPlaylist.description;
                                playlistExpander.link = bareBonesPlaylist.link;
                                playlist = playlistExpander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expansion because the main thread can cancel the expander
                    // while expand runs. In that case any built playlist is thrown away.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        // Client wanted to cancel, and doesn't want this Playlist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Given the expanded playlist, the same one that is broadcast and
                        // saved.
                        AudioService.onPlaylistExpanded(playlist);
                        // The expanded broadcast is sent before saving, so receivers do not wait
                        // for the file write. The save then sends its own SAVED or ERROR
                        // broadcast.
                        broadcastPlaylistExpanded(playlist);
                        if (save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds. When it is null, savePlaylist sends
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL_ACTIVITY.equals(action)) 
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Cancel requests are handled here, before they
     * are queued for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread when the intent arrives, so a cancel can reach a load or expand
        // already running on the worker thread.
        if (intent != null &&
                ACTION_CANCEL_ACTIVITY.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels whatever is still running.
            stopSelf();
        }

        // The cancel intent is still passed on to the base class, and its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Can be called by other classes to initiate a 
     * 'load playlist' request.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Builds an explicit intent for this service with the load action and the given filename.
        final Intent serviceIntent = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Audio627334_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 means don't check the age
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
                (long)0);
        return serviceIntent;
    }
    
    /**
     * Lets other classes set the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    private void saveStatusPref(String key, PlaylistStatus status)
    {
        final SharedPreferences settings =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status, so other components can query it even when no service instance
     * exists. Returns UNKNOWN when no status has been saved, and turns the stored name back into
     * the enum with valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings =
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            if (settings.contains(PREFS_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Counts EXPANDING as well as LOADING as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    /**
     * Counts EXPANDING as well as SAVING. SAVED and ERROR_SAVING count as not saving.
     */
    static boolean isSaving(ContextWrapper context)
    {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    /**
     * Returns the shared static playlist, which stays null until a load, expand or
     * setCurrentPlaylist supplies one.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
}
