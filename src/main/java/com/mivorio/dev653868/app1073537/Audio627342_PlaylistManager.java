/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome to the app through LocalBroadcastManager. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, so the static query methods
 * can check progress without a service instance. A loaded or expanded playlist is kept in the
 * static currentPlaylist, so an expand or save intent only has something to work on after a
 * successful load. Cancel intents are caught in onStartCommand on the main thread, which is why
 * the fields shared with the worker are volatile.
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

// Called by the app to load, expand, and save playlists in background

public class Audio627342_PlaylistManager extends IntentService {
	// Intent actions
	private static final String ACTION_LOAD =
		"com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.action.CANCEL";
	// Broadcast actions, sent with LocalBroadcastManager
	static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading ends without a playlist; it carries the status name (STALE, NOT_FOUND or
	 * ERROR_LOADING) and the filename.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries the current status name, plus the filename and playlist id when the failing step
	 * knows them.
	 */
	static final String BROADCAST_ERROR = 
		"com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.ERROR";
	// Names of SharedPreferences
	static final String PREFS_NAME = 
		"com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager";
	// Names of SharedPreferences entries
	static final String PREFS_STATUS = "STATUS";
	
	// Keys to Intent fields
	static final String INTENT_PLAYLIST_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
	private static final String INTENT_FILENAME =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
	private static final String INTENT_MAX_AGE_MILLISECS =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String INTENT_FILES_RES_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_TITLES_RES_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_TRACK_TYPES_RES_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
	 */
	static final String INTENT_STATUS =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
	
	// Default maximum age of saved playlists, relative to when they're read
	private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 1 day
	
	// The current playlist (which has been loaded and possibly expanded)
	private static Playlist currentPlaylist;
	// The playlist loader or expander running in this Service
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced by each load, save or expand, so onDestroy and a cancel only reach the most recent
	 * one.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// Whether loading or expanding has been cancelled
	private volatile boolean cancelled;
	// Broadcast manager to send messages within this application only
	private LocalBroadcastManager broadcastManager;
	// Playlist load, expansion or save status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio627342_PlaylistManager() {
		super("Audio627342_PlaylistManager");
	}

	// Creates an Intent that loads the saved playlist named fileName, 
	// whatever its age.
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio627342_PlaylistManager.class);		  
		intent.putExtra(INTENT_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist skip the age check, unlike the one-day default that
		// onHandleIntent uses when this extra is absent.
		intent.putExtra(INTENT_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
	
	// Loads playlist from fileName.  If maxAgeMillisecs > 0, does nothing if 
	// the file's age is < 0 or > maxAgeMillisecs.  Sets the status to FRESH if
	// the playlist was read, STALE if it's too old, NOT_FOUND if the file 
	// doesn't exist, and ERROR_LOADING if it couldn't be read for another 
	// reason.  Returns the playlist or null on failure.
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// Stays null on every path except a fresh, uncancelled, successful read.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the age is measured against when the load
				// began. With the default max age of 86,400,000 ms, a file stamped two days
				// earlier gives an age of 172,800,000 ms and is STALE. A timestamp in the future
				// gives a negative age and is STALE too.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled loader sets no status here; onHandleIntent sees the cancellation and
				// reports CANCELLED_LOADING itself.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = nowMillisecs - loader.
						timestamp;
					if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && 
						(ageMillisecs <= maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio627342_PlaylistManager.currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.";
	}
	
	// Saves playlist to fileName and broadcasts whether it was saved.
	private void savePlaylist(Playlist playlist, String fileName) {
		// The status is set before the broadcast because sendErrorBroadcast reports the status
		// field.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);		
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader only to write it out. This loader replaces the field
			// that onDestroy and a cancel consult.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(fileName, null);		
				}
		}
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any component
	 * holding a ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || 
		    (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || 
		    (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(
				PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The field feeds the broadcasts, and the preference feeds the static status queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        saveStatus(PREFS_STATUS, status);
	}
	
	private void saveStatus(String keyName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
		    PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
		        // commit writes synchronously, so readStatus sees the new value as soon as
		        // setStatus returns.
		        editor.commit();
			}
		}
	}
	
    private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

    
	/**
	 * Callers set the status first, because the broadcast reports the status field as it stands.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_STATUS, status.name());
		if (filename != null)
		    intent.putExtra(INTENT_FILENAME, filename);
		if (playlistId != null)
		    intent.putExtra(INTENT_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
    }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is not cancelled, so a playlist file can finish writing while
		// the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && 
			((loader.isLoading()) || (loader.isSaving())))
	        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; intents queued after a cancel still arrive here once the
		// current one finishes.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
    			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
    			// read.
    			setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(INTENT_FILENAME);
				final long maxAgeMs = intent.getLongExtra(INTENT_MAX_AGE_MILLISECS,
					MAX_AGE_MILLISECS);
				// An empty or missing filename fails with ERROR_LOADING before any file access.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation takes precedence over the result, whether the flag was set by a
					// cancel intent or the loader or expander was marked cancelled.
					if (cancelled || ((loader != null) && (loader.isCancelled())) || 
					    ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
						    Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(
		    	                Audio627342_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // currentPlaylist is set before the broadcast, so receivers that call
						    // getCurrentPlaylist see the new playlist.
						    currentPlaylist = playlist;
	                        broadcastIntent.putExtra(INTENT_FILENAME, filename);
	                        broadcastIntent.putExtra(INTENT_PLAYLIST_ID, 
		    	                playlist.id);
		    	            broadcastManager.sendBroadcast(broadcastIntent);
	            		}
	            	} else {
	    			    // Reached when loadPlaylist returned null without a cancellation; the
	    			    // stored status says why.
	    			    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(
		    	            Audio627342_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcastIntent.putExtra(INTENT_STATUS, status.name());
                        broadcastIntent.putExtra(INTENT_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	        	}
			} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				Resources resources;
				// Expansion works on the playlist left by an earlier load, so it fails with
				// ERROR_EXPANDING when none has been loaded.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				final String unexpandedPlaylistId = 
					unexpandedPlaylist.id;
		        // Each resource id names a string array; an extra that is absent yields 0.
		        final int filesResId = 
					intent.getIntExtra(INTENT_FILES_RES_ID, 0);
				final int titlesResId = 
				    intent.getIntExtra(INTENT_TITLES_RES_ID, 0);
				final int descriptionsResId = 
				    intent.getIntExtra(INTENT_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
				    intent.getIntExtra(INTENT_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(INTENT_FILENAME);
				// An empty filename turns saving off. A null filename passes this check, but
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = 
					!"".equals(filename) && intent.getBooleanExtra(
					INTENT_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before expansion started ends the intent without building
				// an expander.
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, unexpandedPlaylistId);
					return;
				} else if ((unexpandedPlaylist == null) || ((resources = getResources()) == null))
					playlist = null;
				else {
					// Only the id and folder go into the constructor; the description, image URL,
					// author and link are copied over below so the expanded playlist keeps them.
					expander = new Playlist.PlaylistExpander(unexpandedPlaylist.
						id, unexpandedPlaylist.folder);
					if (expander != null) {
						// The four arrays are read from resources and passed to expand together.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = unexpandedPlaylist.description;
						expander.imageUrl = unexpandedPlaylist.imageUrl;
						expander.author = unexpandedPlaylist.author;
						expander.link = unexpandedPlaylist.link;
						playlist = expander.expand(files, titles, descriptions, 
							trackTypes).build();
					} else
						playlist = null;
				}
				// A cancellation during expand wins over any playlist it built.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, unexpandedPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, and currentPlaylist is then
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
			    		// The expanded playlist replaces currentPlaylist before the broadcast, so
			    		// receivers read the expanded version.
			    		Intent broadcastIntent = new Intent();
    	                broadcastIntent.setAction(
		    	             Audio627342_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	    currentPlaylist = playlist;
    	                broadcastIntent.putExtra(INTENT_PLAYLIST_ID, 
	    	                playlist.id);
		    	        broadcastManager.sendBroadcast(broadcastIntent);
	            	}
					// Saving runs after the expanded broadcast, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING, and a separate saved or error
					// broadcast follows.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
	            } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, unexpandedPlaylistId);
            	}
	        } else if (ACTION_SAVE.equals(action)) {
    			// savePlaylist then overwrites SAVING with SAVED or ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.
					getStringExtra(INTENT_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand()
	        } 
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and expander while the worker is still busy. The cancelled flag stays true
		// for the rest of this service instance.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
			    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued here, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
