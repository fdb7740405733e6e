/*
 * Loads, expands and saves a playlist on the IntentService worker thread, records each stage as a
 * PlaylistStatus in shared preferences, and reports results through local broadcasts. A load reads
 * a file through a Playlist.PlaylistLoader, rejects it if too old, and keeps it in the static
 * currentPlaylist. An expand takes that static playlist, builds a new one from four string-array
 * resources with a Playlist.PlaylistExpander, and can save it; a save writes currentPlaylist. So
 * expand and save need a prior load or setCurrentPlaylist call. Cancel is caught in onStartCommand
 * on the main thread and reaches the running job through volatile fields.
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

/**
 * Start intents are queued and handled one at a time in onHandleIntent, so a load, expand or save
 * never overlaps another; only cancellation bypasses the queue.
 */
public class Audio627263_PlaylistManager extends IntentService {

    //######################################################################################
    //  LIFECYCLE
    //######################################################################################

    public Audio627263_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio627263_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper goes through broadcastManager; onCreate runs before any
        // onStartCommand or onHandleIntent, so the field is set before the first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
        // CANCEL can flag the job that onHandleIntent is running now instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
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

        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it when it comes
        // up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A missing extra means a one-day limit; createLoadIntent always passes 0, which
                // turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, ONE_DAY_MILLIS);
                // For a null filename broadcastError leaves out the FILENAME extra, so receivers
                // see only ERROR_LOADING in STATUS_EXTRA.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loadPlaylist returns, so a load cancelled late is reported as
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist here means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING;
                // the not-loaded broadcast carries that status name so receivers can tell these
                // apart.
                if (playlist != null) {
                    if (playlist != null) {
                        // The broadcast carries only the filename and playlist id; receivers read
                        // the playlist itself through getCurrentPlaylist, so currentPlaylist must
                        // be assigned before sendBroadcast.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        //  keep playlist in static member variable so receivers can get it
                        currentPlaylist = playlist;
                        //  add filename and playlistId
                        broadcast.putExtra(FILENAME_EXTRA, filename);
                        broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        //  send the intent
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    //  send failed intent
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(STATUS_EXTRA, status.name());
                    broadcast.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static currentPlaylist; if it is null, ERROR_EXPANDING is
                // broadcast with neither filename nor playlist id.
                final Playlist unexpanded = currentPlaylist;
                if (unexpanded != null) {
                    Playlist expanded = null;
                    String unexpandedId = unexpanded.id;
                    // A missing extra gives id 0, which names no resource, so getStringArray below
                    // would throw Resources.NotFoundException; callers must supply all four ids.
                    final int filesResId =
                            intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId =
                            intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    //  determine whether to save expanded playlist
                    final String destinationFilename =
                            intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(destinationFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,false);
                    // Covers a cancel that arrived before the expander was created; later cancels
                    // are caught by the isCancelled check after expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            //
                            //  EXPAND UNEXPANDED PLAYLIST
                            //
                            expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.folder);
                            if(expander != null) {
                                //  retrieve sources
                                final String files[] = resources.getStringArray(filesResId);
                                final String titles[] = resources.getStringArray(titlesResId);
                                final String descriptions[] = resources.getStringArray(descriptionsResId);
                                final String trackTypes[] = resources.getStringArray(trackTypesResId);

                                //  now prep expansion
                                expander.description = unexpanded.description;
                                // Metadata is copied from the unexpanded playlist so the expanded
                                // one keeps its description, image, author and link.
                                expander.imageUrl = unexpanded.imageUrl;
                                expander.author = unexpanded.author;
                                expander.link = unexpanded.link;
                                //  add file and title sources and call expand()
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand() wins over any result, even a non-null one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);
                        return;
                    }
                    // After this branch the status goes EXPANDED, then SAVING and SAVED or
                    // ERROR_SAVING if a save was requested.
                    if (expanded != null) {
                        //  expansion succeeded
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notified with the expanded playlist before it replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            //  send broadcast with new playlist
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            //  keep expanded playlist in static member variable so receivers can get it
                            currentPlaylist = expanded;
                            //  add expanded playlistId
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                            //  send the intent
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        //  save expanded playlist if requested
                        if (saveAfterExpanding) {
                            // Saving comes after the expanded broadcast, so receivers already have
                            // the playlist before the save result is broadcast.
                            savePlaylist(expanded, destinationFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; if currentPlaylist or
                // the filename is null, the status goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                //  cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // While the persisted status is SAVING, an active loader is left running rather than
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Stops an expander that is still pending or running when the service goes away.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    //######################################################################################
    //  ACCESSORS
    //######################################################################################

    static boolean isLoading(ContextWrapper contextWrapper) {
        // EXPANDING counts as loading here, so callers wait for both stages.
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE acts on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Static member variable holding the most recent version of the playlist.
     *
     * @return currentPlaylist Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status from shared preferences rather than the instance field, so it works from
     * any component and after the service has stopped.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp =
                contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_VALUE)) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name; persistStatus only ever writes enum names.
            status = PlaylistStatus.valueOf(
                    sp.getString(STATUS_VALUE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    //######################################################################################
    //  IMPLEMENTATION
    //######################################################################################

    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service; the max age of 0 means a load through this
        // helper never reports STALE.
        final Intent startIntent = new Intent(LOAD_ACTION, null, context, Audio627263_PlaylistManager.class);
        startIntent.putExtra(FILENAME_EXTRA, filename);
        startIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return startIntent;
    }

    /**
     * The loader goes into a field so a cancel can mark it; if the load is cancelled, the status
     * stays LOADING, null is returned, and onHandleIntent reports the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            //  can't access loader
            return null;
        }
        try {
            // Example: with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms before
            // now gives an age over the limit, so the result is STALE and null.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long playlistAgeMillis = now - loader.timestamp;
                // A negative age, meaning a timestamp later than now, also counts as stale; a
                // maxAgeMillis of 0 or less skips the check.
                if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                    //  asset playlist is out of date
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the new playlist before the loaded broadcast goes out
                // from onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass; it is reported as NOT_FOUND
            // rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Rejects a missing playlist or empty filename with ERROR_SAVING and an error broadcast, and
     * writes nothing.
     */
    private void savePlaylist(Playlist playlist, final String destinationFilename) {
        if (playlist == null || destinationFilename == null || "".equals(destinationFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destinationFilename, null);
            return;
        }

        //  create loader; if we can't create one, quit
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier load, so onDestroy and cancel then act on this
        // saving loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            //  can't access loader
            return;
        }
        try {
            loader.save(this, destinationFilename);
            setStatus(PlaylistStatus.SAVED);
            // The SAVED status is set before broadcastSaved so receivers that call isSaving no
            // longer see SAVING.
            broadcastSaved(destinationFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destinationFilename, null);
        }
    }

    private void broadcastSaved(String destinationFilename) {
        //  send broadcast that playlist is saved
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, destinationFilename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The error broadcast carries the current status name, so setStatus must run first to tell
     * receivers which stage failed.
     */
    private void broadcastError(String filename, String unexpandedPlaylistId) {
        //  send broadcast that loading/expanding/saving the playlist didn't complete
        final Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME_EXTRA, filename);
        }
        if (unexpandedPlaylistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, unexpandedPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The field feeds the STATUS extra in broadcasts; the persisted copy feeds the static
     * accessors.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_VALUE, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Returns the prefix shared by every action and broadcast string below.
     */
    public static String actionPrefix() {
        return SHARED_PREFS_FILENAME + ".";
    }


    //######################################################################################
    //  NON-CONSTANTS
    //######################################################################################

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate and used only by the broadcast helpers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread write its state while the
     * worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and read by onHandleIntent between steps.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with receivers and callers in the
     * same process.
     */
    private static Playlist currentPlaylist;


    //######################################################################################
    //  COMPILE-TIME CONSTANTS
    //######################################################################################

    private static final String SHARED_PREFS_FILENAME =
            "com.mivorio.dev653868.app1073537.Audio627263.PlaylistManager";


    /** intent actions handled by the PlaylistManager */
    static final String
            LOAD_ACTION = SHARED_PREFS_FILENAME + ".action.LOAD",
            SAVE_ACTION = SHARED_PREFS_FILENAME + ".action.SAVE",
            EXPAND_ACTION = SHARED_PREFS_FILENAME + ".action.EXPAND",
            CANCEL_ACTION = SHARED_PREFS_FILENAME + ".action.CANCEL";

    /*package*/ static final String
            PLAYLIST_SAVED_BROADCAST = SHARED_PREFS_FILENAME + ".broadcast.PLAYLIST_SAVED",
            PLAYLIST_LOADED_BROADCAST = SHARED_PREFS_FILENAME + ".broadcast.PLAYLIST_LOADED",
            PLAYLIST_NOT_LOADED_BROADCAST = SHARED_PREFS_FILENAME + ".broadcast.PLAYLIST_NOT_LOADED",
            PLAYLIST_EXPANDED_BROADCAST = SHARED_PREFS_FILENAME + ".broadcast.PLAYLIST_EXPANDED",
            ERROR_BROADCAST = SHARED_PREFS_FILENAME + ".broadcast.ERROR";

    /**
     * STATUS_VALUE is the shared-preferences key for the status; the other constants are intent
     * extra keys.
     */
    static final String
            STATUS_VALUE = "STATUS",
            FILENAME_EXTRA = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
            MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS",
            STATUS_EXTRA = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS",
            PLAYLIST_ID_EXTRA = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID",
            FILES_RES_ID_EXTRA = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID",
            TITLES_RES_ID_EXTRA = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID",
            DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms; used when a load intent has no MAX_AGE extra.
     */
    static final long ONE_DAY_MILLIS = 1000l * 60l * 60l * 24l;  //  default maximum playlist age in milliseconds
}
