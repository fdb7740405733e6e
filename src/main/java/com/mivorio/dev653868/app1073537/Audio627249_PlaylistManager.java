/*
 * Runs playlist work (loading from a file, expanding with track data from string-array resources,
 * and saving) one request at a time on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Every step goes through setStatus, which keeps the status in a field
 * and also writes it to private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it without a service instance. A playlist that has been loaded or
 * expanded is kept in the static currentPlaylist. EXPAND and SAVE work on that playlist, so a
 * LOAD, or a call to setCurrentPlaylist, has to come first. CANCEL is acted on in onStartCommand
 * on the main thread, before the request is queued, and the worker checks the flags it sets.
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

public class Audio627249_PlaylistManager extends IntentService 
{

    /**
     * Key prefix for intent extras only; actions and broadcasts take the different prefix returned
     * by getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel these objects while
     * the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status that was set; broadcastError and the NOT_LOADED broadcast
     * send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a CANCEL request, this stays true for the life of the instance; no path in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared between requests and with the
	 * static accessors below.
	 */
	private static Playlist currentPlaylist;
	
    public Audio627249_PlaylistManager() 
    {
        super("Audio627249_PlaylistManager");
    }

    public static String getActionPrefix() 
    {
    	return  "com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager.";
    }

    @Override
    protected void onHandleIntent(final Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, a saved file older than one day counts as stale; a
                // value of 0 or less turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A playlist that loaded fine is still thrown away if a cancel came in during
                    // the load, so currentPlaylist is not replaced.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                        	broadcastPlaylistLoaded(playlist, filename);
                        }
                        else
                        {
                        	// A null playlist that was not cancelled means loadPlaylist set the
                        	// reason (for example NOT_FOUND or STALE), and the reason goes out in
                        	// the status extra.
                        	final Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
            	// Read once into a local variable so the whole request works on the same source
            	// even if the static field changes during expansion.
            	final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    final String playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent; all four arrays are
                    // read below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expansion. A null filename still
                    // reads the flag, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist;
                    // The expander is only created after this check, so a cancel that arrives
                    // earlier returns before any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else
                    {
                        final Resources resources = getResources();
                        if (resources == null)
                        {
                            playlist = null;
                        }
                        else
                        {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                            if (playlistExpander != null)
                            {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander keeps the source's metadata so that the built
                                // playlist has the same author, description, image and link.
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.link = sourcePlaylist.link;
                                playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                    }
                    // This check runs after expand/build, because a cancel on the main thread can
                    // land during expansion and then the result is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The listener gets the expanded playlist, not the source one;
                            // broadcastPlaylistExpanded then makes the expanded one current.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);
                            // The save happens inside this same request, after the expanded
                            // playlist has become current and its broadcast has been sent.
                            if (saveAfterExpanding)
                            {
                            	savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } 
            else if (ACTION_SAVE.equals(action)) 
            {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current at the time; if nothing has been loaded or
            	// expanded yet, savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } 
            else if (ACTION_CANCEL.equals(action)) 
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Checks the input, writes the playlist through a new PlaylistLoader and reports the result. A
     * null playlist or a null or empty filename leads to ERROR_SAVING without any file access. An
     * IOException is logged and reported in the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that onStartCommand and onDestroy can reach the loader while
            // a save is in progress.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
            	return;
            }
            try
            {
    		    playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
            	broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
	}

	/**
	 * Each change of state is written to preferences right away, so other components calling the
	 * static checks see the newest value.
	 */
	private void setStatus(PlaylistStatus status) 
    {
        this.status = status;
        saveStatus(PREF_STATUS, this.status);
	}

    private void broadcastPlaylistSaved(String filename) 
    {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes at once, on this worker thread, rather than in the background; a null
     * preferences object or editor means the value is silently not saved.
     */
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) 
    {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings == null)
        {
        	return;
        }
        final SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
        {
        	return;
        }
        editor.putString(key, playlistStatus.name());
        editor.commit();
	}
	
    /**
     * The reason goes in the status extra, so this method must be called after setStatus. Filename
     * and playlist id are only added when they are non-null, so receivers must allow for either
     * one to be missing.
     */
    private void broadcastError(String filename, String playlistId) 
    {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    	{
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null)
    	{
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) 
    {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The expanded playlist becomes current only at this point, so a SAVE or EXPAND queued
    	// after this request uses the expanded version.
    	currentPlaylist = playlist;
    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) 
    {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Only a successful, non-cancelled load gets here, so this is the one place where a load
    	// replaces currentPlaylist.
    	currentPlaylist = playlist;
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the loaded playlist, or null when the file is missing, loading fails, loading is
	 * cancelled or the file is too old; the matching status is set on each of these paths. A fresh
	 * playlist is also passed to AudioService before it is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
    {
    	Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
        {
        	return null;
        }
        try
        {
            // The time is taken before loading starts, so a slow load does not make the file seem
            // older than it is.
            final long now = System.currentTimeMillis();
		    playlistLoader.load(this, filename);
		    // open may finish without throwing yet leave the loader cancelled or in error; then
		    // null is returned, and an error without cancellation sets ERROR_LOADING.
		    if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
		    {
		    	// Loading was cancelled or failed; no playlist is returned
		    	if (!playlistLoader.isCancelled())
		    	{
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
		    }
		    else
		    {
            	// Example: timestamp 1000, now 5000 and a max age of 3000 give an age of 4000,
            	// which is more than 3000, so the status becomes STALE. A negative age, meaning a
            	// timestamp in the future, also counts as stale.
            	final long age = now - playlistLoader.timestamp;
		    	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
		    	{
                    setStatus(PlaylistStatus.STALE);
		    		return null;
		    	}
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            	AudioService.onPlaylistLoaded(playlist);
		    }
        }
        catch (FileNotFoundException e) 
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
	
    /**
     * Falls back to UNKNOWN when there are no preferences or no status has been stored yet.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) 
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null && settings.contains(PREF_STATUS))
    	{
        	status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
        return status;
	}
    
    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
        // A request in EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
        // Returns true for EXPANDING as well as SAVING.
        return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) 
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // an earlier request is still running on the worker. The CANCEL intent itself is still
        // queued afterwards and does nothing in onHandleIntent.
        if (intent != null && intent.getAction() != null && ACTION_CANCEL.equals(intent.getAction()))
        {
        	cancelled = true;
        	if (playlistLoader != null)
        	{
                // The loader is marked cancelled by setting its state directly; loadPlaylist and
                // the LOAD branch then notice this through isCancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (playlistExpander != null)
        	{
        		playlistExpander.cancel();
        	}
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Sets this service as the explicit component, with no data URI.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio627249_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a playlist loaded through this intent
        // is never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns null until a load or expansion has succeeded or setCurrentPlaylist has been called.
	 */
	static Playlist getCurrentPlaylist() 
    {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) 
    {
		Audio627249_PlaylistManager.currentPlaylist = playlist;;
	}
    
	@Override
	public void onDestroy() 
	{
        // While the status is SAVING, the loader is left alone so the save can go on; otherwise a
        // load or save still running is marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Any expansion that is still pending or running is cancelled as well, so it does not
        // finish after the service has gone.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
        	playlistExpander.cancel();
        }
		super.onDestroy();
	}
}
