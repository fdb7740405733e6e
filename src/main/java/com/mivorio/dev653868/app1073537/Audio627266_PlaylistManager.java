/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static checks such as isExpanding can
 * read the state from any ContextWrapper without a service instance. Loading reads a file, accepts
 * it only if it is fresh enough and makes it the static current playlist. Expanding builds a new
 * playlist from four string-array resources plus the current playlist's metadata, and can then
 * save it. A CANCEL start command sets the cancelled flag and cancels the active loader or
 * expander, and the worker checks those flags after each step.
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

public class Audio627266_PlaylistManager extends IntentService {
	/**
	 * The trailing dot matters: persistStatus and readStatus strip it to name the preferences
	 * file, so both must keep using the same expression to share status.
	 */
	private static final String ACTION_ROOT = "com.mivorio.dev653868.app1073537.Audio627266.PlaylistManager.";
	private static final String EXTRA_ROOT = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.";
	private static final String BROADCAST_ROOT = ACTION_ROOT + "broadcast.";	
	public static final String ACTION_LOAD = ACTION_ROOT + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_ROOT + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_ROOT + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_ROOT + "action.SAVE";	
	public static final String EXTRA_FILENAME = EXTRA_ROOT + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ROOT + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_ROOT + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT + "PLAYLIST_ID";	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ROOT + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ROOT + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ROOT + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ROOT + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ROOT + "ERROR";
	/**
	 * Written on the worker thread and read by onDestroy on the main thread; broadcasts copy its
	 * name into EXTRA_STATUS, so it must be set before any broadcast that reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; set by a successful load or expand or by
	 * setCurrentPlaylist, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	public static final String EXTRA_FILES_RES_ID = EXTRA_ROOT + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_ROOT + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT + "SAVE_AFTER_EXPANDING";
	/**
	 * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
	 * while onHandleIntent may be using them.
	 */
	private volatile Playlist.PlaylistLoader loader;			
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a CANCEL command sets this, it stays true for this instance, so later LOAD and EXPAND
	 * requests handled by it also report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio627266_PlaylistManager() {
		super("Audio627266_PlaylistManager");
	}
	
	/**
	 * A maximum age of zero makes loadPlaylist accept the saved file at any age; an intent without
	 * this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio627266_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when loading succeeded and the age check passed; otherwise it
	 * returns null and leaves the reason in status as CANCELLED_LOADING, ERROR_LOADING, STALE or
	 * NOT_FOUND.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
        long now;
        long age;
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    // For example, with the one-day limit of 86,400,000 ms and a file saved
                    // 90,000,000 ms earlier, age exceeds the limit and the result is STALE; a
                    // timestamp later than now gives a negative age, which is accepted only when
                    // the limit is non-positive.
                    age = now - loader.timestamp;
                    // A non-positive maximum age accepts the saved playlist regardless of its age
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
				    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
	
	public static String getActionPrefix() {
		return ACTION_ROOT;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio627266_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING, as does an
	 * IOException; only a successful save returns early with SAVED and its broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the static readers see the new status as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}	
	
	private void persistStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(ACTION_ROOT.substring(0, ACTION_ROOT.length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the failing status first because it is read into the intent here; the filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String sourceFilename, String expandedPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (sourceFilename != null) {
			intent.putExtra(EXTRA_FILENAME, sourceFilename);
		}
		if (expandedPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio627266_PlaylistManager.currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * Returns UNKNOWN when no status was ever stored; the stored name must match a PlaylistStatus
     * constant, or valueOf throws.
     */
    private static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = wrapper.getSharedPreferences(ACTION_ROOT.substring(0, ACTION_ROOT.length() - 1), Context.MODE_PRIVATE);
    	if (preferences != null) {
    		if (preferences.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
		return status;
	}	

	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }	
	
	@Override
	public void onDestroy() {
		// An in-progress save is left to finish when status is SAVING; otherwise a running load or
		// save is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
		super.onDestroy();
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after loading and takes precedence, so a playlist
					// that did load is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist see the new playlist.
							Audio627266_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);						
						}								
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist tells receivers why nothing loaded, for
						// example STALE or NOT_FOUND.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the static current playlist; when there is none, the
				// request ends in ERROR_EXPANDING with no playlist id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String errorPlaylistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off; a missing filename still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander keeps the current playlist's id and folder, and the
								// metadata copied below carries its description, image, author and
								// link into the result.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.link = playlist.link;
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}				
						}
					}
					// A cancel that arrives during expansion discards any built playlist and
					// reports CANCELLED_EXPANDING with the original id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current only after AudioService has
							// been notified with the expanded playlist.
							Audio627266_PlaylistManager.currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);						
						}

						// Saving afterwards moves status from EXPANDED on to SAVING and then SAVED
						// or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when
				// they are not.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {			
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		return super.onStartCommand(intent, flags, startId);	
	}
}
