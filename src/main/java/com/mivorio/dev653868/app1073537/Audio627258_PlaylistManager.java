/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts. onHandleIntent picks the action; loading goes through loadPlaylist,
 * expansion builds a new playlist from the static current playlist plus string-array resources,
 * and saving goes through savePlaylist. Every step records a PlaylistStatus both in a field and in
 * shared preferences, which the static query methods read without a service instance. Cancel
 * requests arrive on the main thread in onStartCommand and set volatile flags on the active loader
 * or expander, which the worker thread checks after the work returns.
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

public class Audio627258_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.mivorio.dev653868.app1073537";
	private static final String BASE_NAME = Audio627258_PlaylistManager.class.getSimpleName();
	/**
	 * Action and broadcast names use this prefix, while extras use EXTRA_PREFIX, which lacks the
	 * Audio627258 segment, so the two sets of keys do not match in form.
	 */
	public static String getPrefix() { return PACKAGE_NAME + ".Audio627258.PlaylistManager."; };
	
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	/**
	 * The writer saveStatus and the static reader readStatus must use this same file name, or
	 * queries would always see UNKNOWN.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + ".Audio627258.PlaylistManager";
	
	public static final String ACTION_PLAYLIST_LOAD 	= getPrefix() + "action.LOAD";
	public static final String ACTION_PLAYLIST_EXPAND 	= getPrefix() + "action.EXPAND";
	public static final String ACTION_PLAYLIST_CANCEL 	= getPrefix() + "action.CANCEL";
	public static final String ACTION_PLAYLIST_SAVE 	= getPrefix() + "action.SAVE";
	
	public static final String EXTRA_FILENAME 			= EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID 		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS				= EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID 		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED 		= getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 	= getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 		= getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED 		= getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR 					= getPrefix() + "broadcast.ERROR";
	
	/**
	 * Applies only when a load intent carries no max-age extra; createLoadIntent always supplies
	 * 0, so its intents never use this default.
	 */
	private static final long DEFAULT_MAXIMUM_FILE_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	private LocalBroadcastManager broadcastManager;
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing clears it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a service instance; expand and save read it, and broadcastLoaded and
	 * broadcastExpanded replace it before notifying receivers.
	 */
	private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Last status set by this instance; broadcastError and broadcastNotLoaded report this value,
	 * so callers must set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio627258_PlaylistManager() {
		// Call constructor passing in the component name.
		super(BASE_NAME);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio627258_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 accepts the saved file regardless of its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued; intents are handled one at a time, so a cancel
		// handled only in onHandleIntent would arrive after the running work had finished.
		if (intent != null)
			if (ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		
		// The cancel intent is still queued here and later reaches the empty cancel branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				final long maximumFileAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAXIMUM_FILE_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maximumFileAgeMilliSecs);
					
					// Checked after loadPlaylist returns; a cancel from any of these three sources
					// reports CANCELLED_LOADING instead of the result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (newPlaylist != null)
							broadcastLoaded(newPlaylist, filename);
						else
							broadcastNotLoaded(status.name(), filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;
				
				String playlistId = null;
				
				// Expansion needs a playlist already stored by an earlier load or expand; without
				// one it ends in ERROR_EXPANDING with a null id.
				final Playlist playlist = getCurrentPlaylist();
				
				if (playlist != null) {
					playlistId = playlist.id;
				
					// A missing extra gives 0, which is not a valid resource id, so getStringArray
					// below would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With no filename extra, filename is null and this test still passes, so only
					// the boolean extra decides; savePlaylist then rejects the null name with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								final String[] fileIds = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
							
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								
								// The four arrays are passed in parallel to expand, and the result
								// is built into a new playlist that carries the original's
								// metadata copied above.
								newPlaylist = expander.expand(fileIds, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that lands during expand is detected only here, after the work
					// returns.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						// Receivers see EXPANDED before any follow-up save changes the status to
						// SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is notified with the expanded playlist, newPlaylist.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
							broadcastExpanded(newPlaylist);
		
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or a null or empty filename makes savePlaylist report
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Success returns early; every failure, whether from bad arguments or an IOException, falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field lets onStartCommand and onDestroy reach this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				 try {
				 	loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
				 	broadcastPlaylistSaved(filename);
				 	
				 	return;
				 } catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns a playlist only when the load succeeds and the file is fresh enough; otherwise it
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maximumFileAgeMilliSecs) {
		Playlist newPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMilliSecs = now - loader.timestamp;
					
					// A max age of 0 or less accepts any age. Example: max 86,400,000 ms (one day)
					// and a timestamp two hours old give an age of 7,200,000 ms, which is within
					// the limit, so the result is FRESH. A timestamp in the future gives a
					// negative age and STALE.
					if (maximumFileAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maximumFileAgeMilliSecs)) {
						newPlaylist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		return newPlaylist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Persisting the status lets other components query it through the static methods below.
		saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences statusPrefs  = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (statusPrefs != null) {
			final SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null) {
				statusEditor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				statusEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so it works from any context
	 * without a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    final PlaylistStatus status  = readStatus(context);
	    
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
	    final PlaylistStatus status  = readStatus(context);
	    
	    return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
	    final PlaylistStatus status  = readStatus(context);
	    
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
		final SharedPreferences statusPrefs  = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    // When the key was never written, the result stays UNKNOWN.
	    if (statusPrefs != null)
	        if (statusPrefs.contains(STATUS_KEY))
		        status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    
	    return status;
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Assigned before sending, so receivers that call getCurrentPlaylist get the new
			// playlist.
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastNotLoaded(final String status, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so each caller sets the error status first;
		// filename and id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a save in progress can finish; a
		// pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
}
