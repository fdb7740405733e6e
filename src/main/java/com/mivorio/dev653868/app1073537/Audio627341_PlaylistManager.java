/*
 * Loads, expands and saves one playlist on an IntentService worker thread, and reports each
 * outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader, checks its
 * age and, if fresh, stores it in the static currentPlaylist. An expand builds a new playlist from
 * that current one plus four string-array resources, replaces it, and can then save it. A save
 * writes currentPlaylist to a file. Every step records a PlaylistStatus both in a field and in
 * shared preferences, so the static isLoading, isSaving and isExpanding checks work from any
 * context.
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

public class Audio627341_PlaylistManager extends IntentService {
	
	/**
	 * Holds the same text as the literal in getActionPrefix(); actions are matched with this
	 * constant but broadcasts are named through getActionPrefix(), so both must change together.
	 * The extras use a separate prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627341.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.";
	
	/** The file name to save playlist data to or load it from. */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/** Maximum age in milliseconds before cached playlist data is considered out of date. */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/** String array resource with the track files to expand. */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	/** String array resource with the track titles to expand. */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/** String array resource with the track descriptions to expand. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/** String array resource with the track types to expand. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/** The ID of the playlist a broadcast refers to. */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/** Last reported status of service. */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/** If <code>true</code>, will save playlist after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/** Shared preferences file name */
	private static final String PREF_NAME = "com.mivorio.dev653868.app1073537.Audio627341.PlaylistManager";
	
	/** Action name. */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/** Action name. */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/** Action name. */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/** Action name. */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/** Preferences key of the last status */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Set in onCreate; every broadcast goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process get them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy set its state on the main thread while the
	 * worker thread is using it. A new loader replaces it on each load and save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	/**
	 * Volatile for the same reason as playlistStore; onStartCommand and onDestroy cancel it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	/**
	 * Static, so it outlives a service instance and is read through getCurrentPlaylist; load,
	 * expand and setCurrentPlaylist all write it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Only onStartCommand writes it and nothing here resets it, so after a cancel every later
	 * intent handled by this instance sees it set.
	 */
	private volatile boolean cancelled;
	
	/**
	 * broadcastError copies this field into EXTRA_STATUS, so setStatus must run before each
	 * broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio627341_PlaylistManager() {
    	super("Audio627341_PlaylistManager");
    }
   
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept any timestamp as fresh; without this extra the load
	 * would use one day.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio627341_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
    
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both return
	 * true.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.EXPANDING;
	}

	/**
	 * A missing key gives UNKNOWN; Enum.valueOf throws IllegalArgumentException if the stored text
	 * is not a constant name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus current = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREF_STATUS)) {
			current = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return current;
	}

    /**
     * Returns the prefix used for the action and broadcast strings of this service.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev653868.app1073537.Audio627341.PlaylistManager.";
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The cancel intent still goes to super and is queued, but
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Without a start id this asks the service to stop whatever is still queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled only when no save is under way, so a file write already started is
		// left to finish.
		if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
       if (intent != null) {
			final String action = intent.getAction();
	       	if (ACTION_LOAD.equals(action)) {
	       		setStatus(PlaylistStatus.LOADING);
	       		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	       		// When the extra is absent the default is one day.
	       		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	       		if(fileName == null || "".equals(fileName)) {
	       			setStatus(PlaylistStatus.ERROR_LOADING);
	       			broadcastError(fileName, null);
	       			return;
	       		}
        		final Playlist playlist = loadPlaylist(fileName, maxAge);
        		// Any cancel flag wins, even when a playlist came back, and the receiver gets an
        		// ERROR broadcast instead.
        		if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
        		}
        		else if(playlist != null) {
        			if(playlist != null) {
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Stored before the broadcast so a receiver that calls getCurrentPlaylist
			            // sees the new playlist.
			            currentPlaylist = playlist;
			            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            broadcastManager.sendBroadcast(broadcastIntent);
        			}
        		}
        		else {
    	            Intent broadcastIntent = new Intent();
    	            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            // Carries why nothing came back, such as STALE, NOT_FOUND or ERROR_LOADING, or
    	            // LOADING if the loader was cancelled without failing.
    	            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    	            broadcastManager.sendBroadcast(broadcastIntent);
        		}
        		return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a concurrent setCurrentPlaylist does not change
				// the source mid-expand.
				final Playlist source = currentPlaylist;
				Playlist expanded = null;
				if(source != null) {
					final String playlistId = source.id;
					// Each id falls back to 0 when the extra is missing, and 0 names no resource,
					// so all four extras are needed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check when the flag is set; savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if(source != null) {
						final Resources resources = getResources();
						if(resources != null) {
							// The expander takes the source id and folder, and the lines below
							// copy the rest of the source metadata so the expanded playlist keeps
							// them.
							playlistBuilder = new Playlist.PlaylistExpander(source.id, source.folder);
							if(playlistBuilder != null) {
								final String[] expandedFileUrls = resources.getStringArray(filesResId);
								final String[] expandedFileTitles = resources.getStringArray(titlesResId);
								final String[] expandedFileDescriptions = resources.getStringArray(descriptionsResId);
								final String[] expandedFileTypes = resources.getStringArray(trackTypesResId);
								
								playlistBuilder.author = source.author;
								playlistBuilder.description = source.description;
								playlistBuilder.imageUrl = source.imageUrl;
								playlistBuilder.link = source.link;
								// The four arrays are passed side by side, one entry per track.
								expanded = playlistBuilder.expand(expandedFileUrls, expandedFileTitles, expandedFileDescriptions, expandedFileTypes)
										.build();
							}
						}
					}
					// Checked after build, since a cancel from onStartCommand can land while
					// expand runs.
					if(playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if(expanded != null) {
			        		// Order matters: AudioService gets the playlist, then currentPlaylist
			        		// is replaced and the broadcast sent, and only then the optional save,
			        		// which moves the status on to SAVING and SAVED or ERROR_SAVING.
			        		setStatus(PlaylistStatus.EXPANDED);
			        		// AudioService is passed the expanded playlist.
			        		AudioService.onPlaylistExpanded(expanded);
			        		if(expanded != null) {
					            Intent broadcastIntent = new Intent();
					            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            currentPlaylist = expanded;
					            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					            broadcastManager.sendBroadcast(broadcastIntent);
			        		}
			    			if(saveAfterExpanding) {
			    				savePlaylist(expanded, fileName);
			    			}
			    			return;
						}
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Reached when nothing has been loaded or set, so an expand needs an earlier
					// load or setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds now, which may be an expanded playlist.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
       }
     }

	/**
	 * Checks its inputs, wraps the playlist in a loader kept in playlistStore so onDestroy can see
	 * it is saving, and reports SAVED or ERROR_SAVING. Only IOException is caught; it falls
	 * through to the error path.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if(playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Returns the playlist only when it is fresh; a stale, failed, missing or cancelled load
	 * returns null, and the status tells the caller which.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(playlistStore != null) {
			try {
				// Taken before the load, so age is measured from when the request started.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long age = now - playlistStore.timestamp;
					// Example: maxAge is 86400000 and the file's timestamp is 1000 ms before now,
					// so age is 1000 and the playlist is fresh. A timestamp later than now gives a
					// negative age and counts as stale.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
			        	playlist = playlistStore.getPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		// AudioService hears only about fresh loads.
		        		AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
		    		setStatus(PlaylistStatus.STALE);
					// playlist is still null here, so the caller sends PLAYLIST_NOT_LOADED with
					// STALE.
					return playlist;
				}
				else if(playlistStore.hasFailed()) {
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

	/**
	 * Lets other code supply the playlist that later expand and save intents use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Updates the field and the stored copy together, so this instance and readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}


	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The file name and playlist id are added only when non-null, so a receiver must allow for
	 * either extra to be missing.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}

}
