/*
 * Runs playlist loading, expanding and saving as queued background requests, reporting each
 * outcome to the app through local broadcasts. Callers start it with LOAD, EXPAND, SAVE or CANCEL
 * intents; onHandleIntent handles them one at a time on the worker thread, while onStartCommand
 * reacts to CANCEL at once by flagging the running loader or expander. Every status change goes
 * through setStatus, which keeps the instance field and a SharedPreferences entry in step, so the
 * static isLoading, isSaving and isExpanding queries work without a service instance. The static
 * loadedPlaylist carries the result of a LOAD into later EXPAND and SAVE requests.
 */
package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627221_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for the action strings; getActionPrefix extends it so receivers can recognise every
	 * broadcast action this service sends.
	 */
	private static final String PREFIX = "com.mivorio.dev653868.app1073537.Audio627221.";
	
	
	// Actions for Intents received by this service
	
	private static final String ACTION_CANCEL = PREFIX + "PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "PlaylistManager.action.SAVE";
	
	
	// Broadcast actions emitted by this service
	
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "PlaylistManager.broadcast.ERROR";
	
	
	// Intent extra parameters for Intents received by this service
	
	static final String EXTRA_PARAM_FILENAME = 
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = 
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	// Intent extra parameters for broadcast Intents emitted by this service
	
	private static final String EXTRA_PARAM_PLAYLIST_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PARAM_STATUS =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
	
	
	// Intent extra parameters for Intents received by this service that have resource ids as values
	
	private static final String EXTRA_PARAM_FILES_RES_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	private static final String SHARED_PREFS_STORE_NAME = "com.mivorio.dev653868.app1073537.Audio627221.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";
		
	/**
	 * Default maximum cache age when a LOAD intent carries no age extra: 24 * 60 * 60 * 1000 ms,
	 * one day.
	 */
	private static final long CACHE_INVALID_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives each service instance and is shared with setLoadedPlaylist and
	 * getLoadedPlaylist; EXPAND and SAVE read their input from here.
	 */
	private static Playlist loadedPlaylist;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent) both read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, in onStartCommand, so after one CANCEL every later check in this
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so each broadcast helper can
	 * use it.
	 */
	private LocalBroadcastManager broadcaster;

	
    public Audio627221_PlaylistManager() {
        super("Audio627221_PlaylistManager");
    }
    
    /**
     * An age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through this
     * intent is never reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(Audio627221_PlaylistManager.ACTION_LOAD, null, context, Audio627221_PlaylistManager.class);
		intent.putExtra(Audio627221_PlaylistManager.EXTRA_PARAM_FILENAME, filename);
		intent.putExtra(Audio627221_PlaylistManager.EXTRA_PARAM_MAX_AGE_MILLISECS, (long)0);
		return intent;
    }

	/**
	 * Returns null on every non-success path and leaves the reason in status: ERROR_LOADING, STALE
	 * or NOT_FOUND. A cancellation that is not a failure leaves status at LOADING for
	 * onHandleIntent to turn into CANCELLED_LOADING. The loader is kept in a field so that a
	 * CANCEL can reach it during load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the request and
				// not from after the file read.
				long time = System.currentTimeMillis();
				
				loader.load(this, filename);
				
    			boolean loaded = (loader != null) && (!loader.isCancelled() && !loader.hasFailed());
    			if (!loaded) {
    				if (loader.hasFailed()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return playlist;
    			}
    			
    			
				// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before time,
				// age is 90000000, larger than the limit, so the result is STALE. A negative age,
				// meaning a timestamp after time, counts as stale too.
				long age = time - loader.timestamp;
				
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				    			    			
    			playlist = loader.getPlaylist(this);
    			
    			
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist in loadedPlaylist
				// and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
    	return playlist;
    }
    
    
    public static String getActionPrefix() {
		return PREFIX + "PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Sets ERROR_SAVING and sends an error broadcast when the playlist is null or the filename is
	 * null or empty. While it runs, status is SAVING, which onDestroy checks so that it does not
	 * cancel the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// The loader wraps the given playlist for writing; it takes over the loader field that a
		// CANCEL acts on.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {
			try {
				loader.save(this, filename);
	
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} 
		}
	}

	/**
	 * Save the given status to the 'STATUS' property of the current {@link SharedPreferences}.
	 * @param status The status to be saved.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
		// The field serves this instance, for example the status extra in broadcastError, and the
		// preference serves static callers. Each caller must set the status before it broadcasts,
		// because the broadcast reads the field.
		saveStatus(SHARED_PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_STORE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, status.name());
				// commit writes at once rather than in the background, so a static getStatus call
				// made right after sees the new value.
				prefEditor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so the failure status must be set first. Filename and
	 * playlist id are added only when non-null, so receivers must allow for their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send a broadcast intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
    static Playlist getLoadedPlaylist() { //TODO Should probably provide a deep copy
		return loadedPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values always come from
	 * status.name(), so valueOf gets a valid constant name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_STORE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
     * Cancel any loading or expanding that is currently in progress. The loader is 
     *   left running while the playlist is being saved.
     */
    @Override
    public void onDestroy() {
    	//TODO Need to check the partially loaded state works properly
    	// Do not cancel the saving process.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isLoading() || loader.isSaving()) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Returns at once; by the time IntentService delivers this intent, onStartCommand has
			// already set the cancel flags.
			if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand() below
			}
			else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// A missing extra falls back to one day, whereas createLoadIntent always sends 0,
				// which disables the age check.
				long maxAge = intent.getLongExtra(
						EXTRA_PARAM_MAX_AGE_MILLISECS,
						CACHE_INVALID_MILLISECS);
				if (filename == null || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading because the cancel can arrive from the main thread at any
				// point during loadPlaylist.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// Send a broadcast intent
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Send a broadcast intent
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set in loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist from the last LOAD or setLoadedPlaylist; if there
				// is none, the request fails with ERROR_EXPANDING and no playlist id.
				final Playlist unexpandedPlaylist = loadedPlaylist;
				if (unexpandedPlaylist != null) {
	        		String playlistId = unexpandedPlaylist.id;
				    String[] fileArray;
				    String[] titleArray;
				    String[] descriptionArray;
					String[] trackTypeArray;

					// The four extras are resource ids of string arrays; 0, the default, names no
					// resource.
					int files = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypes = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
	        	    String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
	        	    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
	        	    // An empty filename turns the save off, but a null one does not: null passes
	        	    // this test and savePlaylist then reports ERROR_SAVING.
	        	    saveAfterExpanding = !"".equals(filename) && saveAfterExpanding;
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else {
		        		if (unexpandedPlaylist != null) {
		    				Resources resources = getResources();
							if (resources != null) {
						    	// The expander takes the id and folder of the loaded playlist and
						    	// copies its description, image URL, author and link, so the
						    	// expanded playlist keeps the loaded playlist's details and adds
						    	// tracks from the resource arrays.
						    	expander = new Playlist.PlaylistExpander(
						    			unexpandedPlaylist.id, 
						    			unexpandedPlaylist.folder);
				    			if (expander != null) {
									fileArray = resources.getStringArray(files);
									titleArray = resources.getStringArray(titles);
									descriptionArray = resources.getStringArray(descriptions);
									trackTypeArray = resources.getStringArray(trackTypes);
									expander.description = unexpandedPlaylist.description;
									expander.imageUrl = unexpandedPlaylist.imageUrl;
									expander.author = unexpandedPlaylist.author;
									expander.link = unexpandedPlaylist.link;
									playlist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
				    			}
							}
		        		}
					}
					
					// Checked before the null test, so a cancel during expand is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the static field and the broadcast all get the expanded
						// playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
				    		// Send a broadcast intent
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Replaces the unexpanded playlist, so a later SAVE or EXPAND works on
				    		// the expanded one.
				    		loadedPlaylist = playlist;
				    		broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
				    		broadcaster.sendBroadcast(broadcastIntent);
		        		}
						// Saving runs on this worker thread after the EXPANDED broadcast, so
						// receivers hear of the expansion before the save result.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// A null loadedPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Runs on the main thread before IntentService queues the intent, so a CANCEL reaches a
	 * running load or expand instead of waiting behind it in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {  
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
	    // A CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
