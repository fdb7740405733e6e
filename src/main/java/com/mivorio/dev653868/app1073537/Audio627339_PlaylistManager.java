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
 * IntentService that loads, expands and saves one playlist at a time on its worker thread. Its
 * status lives both in a field and in a private preferences file, so other components can read it
 * through the static isLoading, isExpanding and isSaving methods without binding.
 */
public class Audio627339_PlaylistManager extends IntentService {

    //Name of the preferences file the status is stored in
    private static final String PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627339.PlaylistManager";

    //Prefix of all PlaylistManager action strings
    private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627339.PlaylistManager.";

    //Broadcast actions
    private static final String BA_PLAYLIST_LOADED = "com.mivorio.dev653868.app1073537.Audio627339.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BA_PLAYLIST_NOT_LOADED = "com.mivorio.dev653868.app1073537.Audio627339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BA_PLAYLIST_SAVED = "com.mivorio.dev653868.app1073537.Audio627339.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BA_PLAYLIST_EXPANDED = "com.mivorio.dev653868.app1073537.Audio627339.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BA_ERROR = "com.mivorio.dev653868.app1073537.Audio627339.PlaylistManager.broadcast.ERROR";

    //Service commands
    private static final String LOAD_PLAYLIST = "com.mivorio.dev653868.app1073537.Audio627339.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST = "com.mivorio.dev653868.app1073537.Audio627339.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST = "com.mivorio.dev653868.app1073537.Audio627339.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.mivorio.dev653868.app1073537.Audio627339.PlaylistManager.action.CANCEL";

    //Intent extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Create an Intent that will load a playlist.
     *
     * @param context The application context to create the Intent in.
     * @param filename The path to the file containing the playlist.
     *
     * @return The newly created Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent;

        loadIntent = new Intent(LOAD_PLAYLIST, null, context, Audio627339_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means no limit, so a load started here accepts a file of any age. A LOAD
        // intent that lacks this extra falls back to 24 hours in onHandleIntent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return loadIntent;
    }


    /**
     * Get the prefix for actions used by PlaylistManager broadcasts
     *
     * @return The prefix that has been prepended to all PlaylistManager action strings.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Static, so the playlist outlives each service instance. EXPAND reads it as its input and
     * SAVE writes it.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. It is never reset, so once a CANCEL arrives it holds for the rest of
     * this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public Audio627339_PlaylistManager() {
        super("Audio627339_PlaylistManager");
    }


    /**
     * Save the playlist to a file.
     *
     * @param playlist The playlist to save.
     * @param filename The file to save to.
     */

    private void savePlaylist(Playlist playlist, String filename) {

        // An empty or missing filename or playlist ends with ERROR_SAVING, and the error broadcast
        // goes out even when filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, so onStartCommand and onDestroy can see a save in progress.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Load a playlist from a file.
     *
     * @param filename The file containing the playlist.
     * @param maxAgeMillis Fail and return null if the file is older thatn this many milliseconds. 0 means no max.
     *
     * @return The playlist or null if there was an error or the file did not exist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // The time is taken before the load, so a file modified during the load gets a
                // negative age. With a nonzero max age that counts as STALE.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                //Check to see if the loader was cancelled before it completed successfully.
                if ( (!loader.isCancelled()) && (!loader.hasFailed()) ) {

                    //If the playlist isn't too old, then get the playlist
                    long age = currentTime - loader.timestamp;
                    // Example: with maxAgeMillis 86400000, a file modified 90000000 ms earlier is
                    // STALE and the method returns null.
                    if ( (maxAgeMillis <= 0) || ( (age >= 0) && (age <= maxAgeMillis)) ) {

                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only on a fresh load. A stale or failed load leaves
                        // it untouched.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else setStatus(PlaylistStatus.STALE);
                }
                else if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status;

        status = readStatus(context);

        // EXPANDING counts as loading and also, in isSaving, as saving, because an expand may end
        // in a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status;

        status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Set the playlist that is currently in use.
     *
     * @param playlist The playlist to use.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Read the status from storage
     *
     * @param context The context to get the status from
     *
     * @return The current status
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status;
        SharedPreferences prefs;

        status = PlaylistStatus.UNKNOWN;

        prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Any status name that was not written by saveStatus makes valueOf throw.
        if ( (prefs != null) && (prefs.contains("STATUS")) ) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Write the status to storage.
     *
     * @param status The status to write.
     */

    private void setStatus(PlaylistStatus status) {

        this.status = status;

        // The status is written synchronously with commit, so a readStatus from another component
        // sees it at once. The result of commit is ignored.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {

            editor = prefs.edit();
            if (editor != null) {

                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent;

        intent = new Intent();
        intent.setAction(BA_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent;

        intent = new Intent();
        intent.setAction(BA_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status field, so setStatus has to run before each broadcastError call.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Get the local broadcast manage to allow broadcasting messages
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

    // A save in progress is not cancelled on destroy, so the file write can finish. Loads and
    // expands are cancelled.
    if (status != PlaylistStatus.SAVING) {

            if (loader != null) {
            if (loader.isLoading() || loader.isSaving()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (LOAD_PLAYLIST.equals(action)) {

                // LOADING is written before validation, so even a bad request moves the stored
                // status off its previous value.
                setStatus(PlaylistStatus.LOADING);

                //Get the filename
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                //Get the max age
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);

                //Make sure a filename was passed in.
                if ( (filename == null) || ("".equals(filename)) ) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                //Load the playlist
                final Playlist playlist = loadPlaylist(filename, maxAge);

                //If the thread was cancelled, broadcast the cancellation and return.
                if ( (cancelled == true) ||
                     ( (loader != null) && (loader.isCancelled()) ) ||
                     ( (expander != null) && (expander.isCancelled()) ) ) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                //If the loader wasn't created or failed to get the playlist, signal an error.
                if (playlist != null) {

                    //Broadcast that the playlist has been loaded
                    if (playlist != null) {

                        Intent broadcastIntent;

                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BA_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // At this point the static current playlist is already set, so receivers
                        // of PLAYLIST_LOADED can read it through getCurrentPlaylist.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BA_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // This carries the status loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers can tell the reasons apart.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                //Get the playlist that is to be expanded. It is assumed that the original playlist is still loaded.
                final Playlist playlist = currentPlaylist;

                //Nothing can be expanded without a playlist.
                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                String playlistId = playlist.id; //Needed later to broadcast an error

                //Get the IDs for the track data.
                final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                //Save the playlist to a file is a filename is provided and EXTRA_SAVE_AFTER_EXPANDING is true.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this empty-string test. savePlaylist then turns it into
                // ERROR_SAVING.
                final boolean saveAfterExpanding =    (!("".equals(filename))) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                //Try to expand to a file and get the new playlist
                Playlist expandedPlaylist = null;
                if (cancelled ) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {

                    Resources resources = getResources();
                    if (resources != null) {

                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {

                            //Parse the array data resources into simple string arrays.
                            final String[] files = resources.getStringArray(FILES_RES_ID);
                            final String[] titles = resources.getStringArray(TITLES_RES_ID);
                            final String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                            final String[] trackTypes = resources.getStringArray(TRACK_TYPES_RES_ID);

                            //Copy the settings of the original playlist to the expander.
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;

                            //Expand the playlist and get the expanded plylist
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                //If the thread was cancelled, broadcast the cancellation and return.
                if ( (expander != null) && (expander.isCancelled()) ) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                //Broadcast the result and possibly save the playlist
                if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist here, which also becomes the
                    // current playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    //Broadcast that the playlist has been expanded.
                    if (expandedPlaylist != null) {

                        Intent broadcastIntent;

                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BA_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(expandedPlaylist);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so its status, SAVED or
                    // ERROR_SAVING, overwrites EXPANDED.
                    if (saveAfterExpanding) {

                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                //Get the filename specified
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                //Save the playlist.
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL.equals(action)) {
                //Nothing is done here since the command should have been processed in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action;

        if (intent != null) {

            action = intent.getAction();
            if (CANCEL.equals(action)) {

                // Cancellation is handled here on the main thread because onHandleIntent takes
                // intents one at a time, so a CANCEL queued there would only run after the work it
                // means to stop.
                cancelled = true;

                //Make sure the loader (if any) doesn't continue loading.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                //Make sure the expander (if any) doesn't continue expanding.
                if (expander != null) expander.cancel();

                // stopSelf leads to onDestroy, which cancels once more. The CANCEL intent is still
                // queued and later does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
