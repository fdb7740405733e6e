/*
 * Loads, saves and expands a playlist on the single worker thread of an IntentService, and reports
 * each result through local broadcasts. Each stage is stored as a status in memory and in
 * SharedPreferences, so the static queries can read it from any ContextWrapper without a service
 * instance. The last loaded or expanded playlist is kept in a static field that outlives the
 * service between intents, and save and expand intents read it from there. Cancellation arrives
 * through onStartCommand on the main thread and sets volatile flags, which the worker checks after
 * a load or an expansion finishes.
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

public class Audio627319_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev653868.app1073537.Audio627319.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev653868.app1073537.Audio627319.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev653868.app1073537.Audio627319.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev653868.app1073537.Audio627319.PlaylistManager.action.CANCEL";

	/**
	 * Must stay declared above the broadcast constants, because their initializers read it and
	 * Java forbids forward references in static initializers.
	 */
	private static final String COMMON_PREFIX = getPrefix();

	public static final String BROADCAST_ERROR = COMMON_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = COMMON_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = COMMON_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = COMMON_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = COMMON_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * The same preferences file is written by setStatus on the worker thread and read by
	 * readStatus through whatever ContextWrapper the caller passes.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627319.PlaylistManager";
	
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Stays null until onCreate, so no broadcast can be sent before then.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	/**
	 * Static, so it survives the service stopping when its queue empties; the next intent's expand
	 * or save reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The in-memory copy is used for broadcast extras; the static queries read only the persisted
	 * copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an intent that asks this service to load the playlist stored
	 * in the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// the limit is above zero; load intents without this extra default to one day instead.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio627319_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

    /**
     * Returns null unless the load succeeds and is not stale. A cancelled load sets no status
     * here, and the caller records CANCELLED_LOADING. Example: limit 86,400,000 ms, file stamped
     * 25 hours ago, age 90,000,000, so the status is STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so that onStartCommand and onDestroy can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time the load takes is not counted in the age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp in the future, is also treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Pass the freshly loaded playlist on to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
    
    public static String getPrefix() {
		return "com.mivorio.dev653868.app1073537.Audio627319.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null or empty inputs fail without touching the loader. Otherwise the loader field is
	 * replaced by one wrapping the playlist. While status is SAVING, onDestroy leaves that loader
	 * alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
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
	}

	/**
	 * Writes memory and preferences together; commit is synchronous, so readers see the new status
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The enum is stored by name and parsed back with valueOf, so renaming a constant makes a
	 * previously stored name throw IllegalArgumentException on read.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is taken from the current status, so callers set the error status before
	 * calling this. Null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio627319_PlaylistManager() {
		super("Audio627319_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		boolean rc = false;
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			rc = true;
		}
		
		return rc;
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		boolean rc = false;
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			rc = true;
		}
		
		return rc;
	}
	
	/**
	 * Gives UNKNOWN when no status has ever been stored.
	 */
	private static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREFS_STATUS_KEY)) {
				status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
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
		// An active loader is marked cancelled unless a save is in progress; an expander that is
		// pending or running is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String postLoadAction = null;
		Playlist loadedPlaylist = null;
		String filename = null;
		int filesArrayResId = 0;
		int titlesArrayResId = 0;
		int descriptionsArrayResId = 0;
		String playlistId = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any of three sources counts as cancellation, including an expander left over
					// from an earlier expand intent.
					if (!cancelled && (loader == null || !loader.isCancelled()) 
							&& (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							postLoadAction = BROADCAST_PLAYLIST_LOADED;
						} else {
							// Covers the stale, not-found and failed cases; the status extra added
							// below tells them apart.
							postLoadAction = BROADCAST_PLAYLIST_NOT_LOADED;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist extractedPlaylist = null;
				String[] fileIds = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				
				// Work out what we're expanding.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = basePlaylist.id;
					filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = true; 
					// Saving needs the extra set to true and a non-empty filename. A null filename
					// passes this check, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = false;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						// Returning here skips the final broadcast block, which has nothing to
						// send on this path anyway.
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
							if (expander != null) {
								// Each array id must name a real resource; the default 0 does not,
								// and getStringArray throws Resources.NotFoundException for it,
								// which is not caught here.
								fileIds = res.getStringArray(filesArrayResId);
								titles = res.getStringArray(titlesArrayResId);
								descriptions = res.getStringArray(descriptionsArrayResId);
								trackTypes = res.getStringArray(trackTypesArrayResId);
								expander.description = basePlaylist.description;
								expander.link = basePlaylist.link;
								expander.author = basePlaylist.author;
								expander.imageUrl = basePlaylist.imageUrl;
								extractedPlaylist = expander.expand(fileIds, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked only after expand returns, so a cancelled expansion
					// can still have built a playlist, and that playlist is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (extractedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Hand the expanded playlist to the audio service.
						AudioService.onPlaylistExpanded(extractedPlaylist);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast goes out, so receivers calling
						// getCurrentPlaylist get the expanded playlist.
						currentPlaylist = extractedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, extractedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast; its result is reported
							// separately, by PLAYLIST_SAVED or ERROR.
							savePlaylist(extractedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing much to do - the cancelled field is set in onStartCommand
			}
		}
		if (postLoadAction != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(postLoadAction);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (loadedPlaylist != null) {
				// Becomes the shared current playlist before receivers are notified.
				currentPlaylist = loadedPlaylist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			} else {
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
			}
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startId);
	}

}
