/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome through local broadcasts and through a status value that is kept both in
 * memory and in shared preferences. onHandleIntent dispatches on the intent action: loading reads
 * a file through a Playlist.PlaylistLoader and checks how old it is, expanding builds a new
 * playlist from string-array resources with a Playlist.PlaylistExpander, and saving writes the
 * loaded playlist to a file. The static loadedPlaylist passes data between these steps, because
 * the load and expand broadcasts store it and the expand and save actions read it. Cancel requests
 * arrive through onStartCommand on the main thread and set flags and loader or expander state,
 * which the worker checks once its current step returns.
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

public class Audio627321_PlaylistManager extends IntentService
{
    /**
     * Current phase of this service instance. It is volatile because the worker thread writes it
     * while onDestroy and the broadcast helpers read it; setStatus also copies it to shared
     * preferences so the static query methods can see it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627321.PlaylistManager.";
    /**
     * The loader and expander of the request in progress, kept so the main thread can cancel them
     * through onStartCommand or onDestroy while the worker is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so it affects every later request this
     * instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Name of the preferences file that holds the persisted status. STATUS_KEY is the only key
     * written to it.
     */
    private static final String STATUS_PREFERENCES = "com.mivorio.dev653868.app1073537.Audio627321.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Package-visible so that broadcast receivers can read the status name attached to error and
     * not-loaded broadcasts.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * receive them.
     */
    static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance. A successful load or expand broadcast
     * stores it, setLoadedPlaylist can replace it, and the EXPAND and SAVE actions read it as
     * their input.
     */
    private static Playlist loadedPlaylist;

    public Audio627321_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio627321_PlaylistManager");
    }

    /**
     * Updates the in-memory status and the persisted copy together, so readStatus from another
     * context sees the same phase that this instance's broadcasts report.
     */
    private void setStatus( final PlaylistStatus status )
    {
        this.status = status;
        saveStatus( STATUS_KEY, status );
    }

    private void saveStatus( final String key, final PlaylistStatus status )
    {
        final SharedPreferences prefs = getSharedPreferences( STATUS_PREFERENCES, MODE_PRIVATE );
        if ( prefs != null )
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( key, status.name() );
                // commit writes synchronously rather than in the background, so a readStatus call
                // made right after this one already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the preferences file has no status key, which is the case when no
     * request has run yet. Otherwise it converts the stored enum name back into a constant.
     */
    private static PlaylistStatus readStatus( ContextWrapper context )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences( STATUS_PREFERENCES, MODE_PRIVATE );
        if ( prefs != null && prefs.contains( STATUS_KEY ) )
        {
            result = PlaylistStatus.valueOf( prefs.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
        }

        return result;
    }

    /**
     * Builds a load request whose max age is 0. As loadPlaylist treats any non-positive age as
     * unlimited, a playlist loaded through this intent is accepted however old its saved copy is.
     */
    static Intent createLoadIntent( final Context context, final String fileName )
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                                         Audio627321_PlaylistManager.class);
        intent.putExtra( EXTRA_FILENAME, fileName );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeds and the saved copy is young enough; in every
     * other case it returns null and records the reason in status. If the loader is cancelled
     * without failing, status stays LOADING and onHandleIntent turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist( final String fileName,
                                   final long maxAgeMilliseconds )
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if ( loader != null )
        {
            try
            {
                // The time is taken before the load, so the time spent reading the file does not
                // add to the computed age.
                final long now = System.currentTimeMillis();
                loader.load( this, fileName );

                if ( !loader.isCancelled() && !loader.hasFailed() )
                {
                    // A non-positive max age accepts the saved playlist regardless of its age
                    final long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a copy saved 90,000,000 ms
                    // earlier, age exceeds the limit and the result is STALE. A negative age,
                    // meaning a timestamp later than now, is also STALE unless the max age is
                    // non-positive.
                    if ( maxAgeMilliseconds <= 0 || ( age >= 0 && age <= maxAgeMilliseconds ) )
                    {
                        result = loader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService is told about the playlist before any broadcast is sent, so
                        // it already has the playlist when receivers react.
                        AudioService.onPlaylistLoaded( result );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                }
                else
                if ( loader.hasFailed() )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch ( final FileNotFoundException fnfe )
            {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( final IOException ioex )
            {
                ioex.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return result;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist( final Playlist playlist )
    {
        loadedPlaylist = playlist;
    }

    private void savePlaylist( final Playlist playlist,
                               final String fileName )
    {
        // A null playlist or a null or empty file name fails at once with ERROR_SAVING. The error
        // broadcast then leaves out the file name extra if the name is null.
        if ( playlist == null || fileName == null || "".equals( fileName ) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( fileName, null );
        }
        else
        {
            setStatus( PlaylistStatus.SAVING );
            // Wraps the playlist in a new loader, which replaces the loader field, so a cancel
            // request that arrives during the save targets this save.
            loader = new Playlist.PlaylistLoader( playlist );
            if ( loader != null )
            {
                try
                {
                    loader.save( this, fileName );
                    setStatus( PlaylistStatus.SAVED );
                    broadcastPlaylistSaved( fileName );
                }
                catch ( final IOException ioex )
                {
                    ioex.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError( fileName, null );
                }
            }
        }
    }

    /**
     * Treats EXPANDING as a kind of loading, so callers also see a busy state while a loaded
     * playlist is being expanded.
     */
    static boolean isLoading( final ContextWrapper context )
    {
        final PlaylistStatus status = readStatus( context );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isExpanding( final ContextWrapper context )
    {
        final PlaylistStatus status = readStatus( context );
        return ( status == PlaylistStatus.EXPANDING );
    }

    /**
     * Also counts EXPANDING as saving, because an expand request may end in a save of the expanded
     * playlist.
     */
    static boolean isSaving( final ContextWrapper context )
    {
        final PlaylistStatus status = readStatus( context );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Attaches the current status name so receivers can tell the cause of the error, for example
     * NOT_FOUND, ERROR_SAVING or CANCELLED_LOADING. The file name and playlist id extras are added
     * only when they are not null.
     */
    private void broadcastError( final String fileName,
                                 final String playlistId )
    {
        final Intent intent = new Intent();
        intent.setAction( ACTION_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( fileName != null )
        {
            intent.putExtra( EXTRA_FILENAME, fileName );
        }
        if ( playlistId != null )
        {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved( final String fileName )
    {
        final Intent intent = new Intent();
        intent.setAction( ACTION_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, fileName );
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The broadcast manager must be set up here, before onHandleIntent runs, because every
        // broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A playlist that is being saved is left to finish
        if ( status != PlaylistStatus.SAVING )
        {
            if ( loader != null )
            {
                if ( loader.isLoading() || loader.isSaving() )
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if ( expander != null )
        {
            if ( expander.isRunning() || expander.isPending() )
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand( final Intent intent,
                               final int flags,
                               final int startId )
    {
        // onStartCommand runs on the main thread before the intent is queued for the worker. A
        // cancel request therefore takes effect at once instead of waiting behind the request that
        // is running.
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) )
            {
                cancelled = true;
                if ( loader != null )
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null )
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, cancel requests included, still goes to the superclass so it is queued;
        // onHandleIntent ignores the cancel action.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( final Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ) )
            {
                // Status becomes LOADING before the file name is checked, so a bad request moves
                // from LOADING to ERROR_LOADING.
                setStatus( PlaylistStatus.LOADING );
                final String fileName = intent.getStringExtra( EXTRA_FILENAME );
                final long maxAgeMilliseconds =
                    intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 );
                if ( fileName != null && !"".equals( fileName ) )
                {
                    final Playlist playlist = loadPlaylist( fileName, maxAgeMilliseconds );
                    // Cancellation is checked before the playlist is inspected, so a load that
                    // finished at the same moment a cancel arrived is still reported as
                    // CANCELLED_LOADING.
                    if ( cancelled
                         || loader != null && loader.isCancelled()
                         || expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( fileName, null );
                    }
                    else
                    if ( playlist != null )
                    {
                        broadcastPlaylistLoaded( fileName, playlist );
                    }
                    else
                    {
                        // A null playlist here means NOT_FOUND, STALE or ERROR_LOADING. The
                        // broadcast carries that status so receivers can tell these cases apart.
                        broadcastPlaylistNotLoaded( fileName );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( fileName, null );
                }
            }
            else
            if ( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Expansion works on the last loaded playlist, so a load or setLoadedPlaylist must
                // come first. Without one the request ends with ERROR_EXPANDING and an error
                // broadcast that has no extras.
                final Playlist playlist = loadedPlaylist;
                if ( playlist != null )
                {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when the intent does not supply it.
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId =
                        intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId =
                        intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String fileName = intent.getStringExtra( EXTRA_FILENAME );
                    final boolean savePlaylist =
                        !"".equals( fileName ) &&
                        intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    final Playlist expandedPlaylist;

                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        expandedPlaylist = null;
                        // A cancel flag that is already set stops the request before any resources
                        // are read, so the expander is never created.
                        return;
                    }
                    else
                    if ( playlist != null )
                    {
                        final Resources resources = getResources();
                        if ( resources != null )
                        {
                            // The expander starts from the loaded playlist's id and folder, and
                            // the lines below copy its description, image URL, author and link.
                            // The four resource arrays are passed to expand together, and build
                            // returns the expanded playlist.
                            expander = new Playlist.PlaylistExpander( playlist.id, playlist.folder );
                            if ( expander != null )
                            {
                                final String[] files =
                                        resources.getStringArray( filesResId );
                                final String[] titles =
                                        resources.getStringArray( titlesResId );
                                final String[] descriptions =
                                        resources.getStringArray( descriptionsResId );
                                final String[] trackTypes =
                                    resources.getStringArray( trackTypesResId );
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.expand( files, titles,
                                        descriptions, trackTypes )
                                        .build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }

                    // The expander's cancelled state is checked first, so an expansion cancelled
                    // from the main thread is reported as CANCELLED_EXPANDING rather than as a
                    // result or a failure.
                    if ( expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else
                    if ( expandedPlaylist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // The service is passed the expanded playlist, which the broadcast below
                        // also stores as the loaded playlist.
                        AudioService.onPlaylistExpanded( expandedPlaylist );
                        broadcastPlaylistExpanded( expandedPlaylist );
                        // The save runs after the expanded broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a second
                        // broadcast reports how the save ended.
                        if ( savePlaylist )
                        {
                            savePlaylist( expandedPlaylist, fileName );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else
            if ( ACTION_SAVE.equals( action ) )
            {
                // SAVING is set here as well as in savePlaylist, so a request with bad input moves
                // from SAVING to ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                final Playlist playlist = loadedPlaylist;
                final String fileName = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( playlist, fileName );
            }
            else
            if ( ACTION_CANCEL.equals( action ) )
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Stores the playlist as loadedPlaylist before broadcasting, so a receiver that calls
     * getLoadedPlaylist already gets the new playlist.
     */
    private void broadcastPlaylistLoaded( final String fileName,
                                          final Playlist playlist )
    {
        if ( playlist != null )
        {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the status name, which is NOT_FOUND, STALE or ERROR_LOADING, because the broadcast
     * alone does not say why no playlist was produced.
     */
    private void broadcastPlaylistNotLoaded( final String fileName )
    {
        final Intent intent = new Intent();
        intent.setAction( ACTION_PLAYLIST_NOT_LOADED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        intent.putExtra( EXTRA_FILENAME, fileName );
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the loaded broadcast, it replaces loadedPlaylist first, so later EXPAND or SAVE
     * requests work on the expanded playlist.
     */
    private void broadcastPlaylistExpanded( final Playlist playlist )
    {
        if ( playlist != null )
        {
            final Intent intent = new Intent();
            intent.setAction( ACTION_PLAYLIST_EXPANDED );
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
            broadcastManager.sendBroadcast(intent);
        }
    }
}
