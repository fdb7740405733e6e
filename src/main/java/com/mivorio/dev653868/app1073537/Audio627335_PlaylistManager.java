package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a worker thread, so LOAD, EXPAND and SAVE never
 * overlap; CANCEL bypasses the queue through onStartCommand.
 */
public class Audio627335_PlaylistManager extends IntentService {
	// For LOAD, EXPAND and SAVE actions: The filename of the playlist.
	private static final String EXTRA_FILENAME =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
	
	// For EXPAND action: Resource IDs of tracks to expand
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// For EXPAND action: Whether to save the Playlist after expanding
	// it, and the filename to save it under.
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Extras of the broadcasts (see also EXTRA_FILENAME above)
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
	// For LOAD action MAX_AGE
	private static final long MAX_AGE = 24L * 60L * 60L * 1000L;	// 1 day
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Last status, reported in broadcasts and saved to the preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager mgr;
	// Set when a CANCEL action arrives.
	private volatile boolean cancelled;
	// The single instance of Playlist used throughout the app,
	// so that any part of the app can access it without having
	// to wait on broadcasted replies.
	private static Playlist currentPlaylist;
	// Must be set so that we can cancel loading or expanding
	// when the service is cancelled or destroyed.
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio627335_PlaylistManager() {
		super("Audio627335_PlaylistManager");
	}

	private static final String ACTION_PREFIX =
		"com.mivorio.dev653868.app1073537.Audio627335.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";
	private static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";
	private static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PREFS =
		"com.mivorio.dev653868.app1073537.Audio627335.PlaylistManager";
	private static final String STATUS = "STATUS";

	// LOAD action
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio627335_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so playlists built from this intent are
		// accepted however old; the one-day MAX_AGE applies only when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				// Load the playlist file.
				playlistLoader.load(this, filename);
				
				// Was loading cancelled or error?
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Leaves the result null; the caller then sees the cancellation or reports the
					// ERROR_LOADING status set here.
					setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					// A positive maximum age rejects playlists that are too old.
					long age = currentTime - playlistLoader.timestamp;
					// A negative age means the file's timestamp lies in the future, which is
					// treated as stale too. Example: maxAge 86400000 and age 90000000 gives STALE
					// and a null result.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						result = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before the LOADED broadcast goes out and
						// before currentPlaylist is replaced.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio627335_PlaylistManager.currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mgr = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding that is still going on
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isLoading() || playlistLoader.isSaving())) {
			// A save reuses playlistLoader, so cancelling it while SAVING is skipped to let the
			// write finish.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously so that isLoading() and the others, which read the
				// preferences, see the new status at once.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio627335_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio627335_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(Audio627335_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}
		mgr.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio627335_PlaylistManager.EXTRA_FILENAME, filename);
		mgr.sendBroadcast(intent);
	}
	
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// valueOf throws if the stored string is not a current PlaylistStatus name, so
			// renaming an enum constant breaks status reads.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading, and also as saving in isSaving(), because an expansion may end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		// Get current status of this PlaylistManager
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Get current status of this PlaylistManager
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		// Get current status of this PlaylistManager
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is rejected along with null, and an error broadcast goes out without
		// an id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Can't say much, because we don't know what we were given
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				;
			} else {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// Can't really say much, if anything
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can flag the loader and
		// expander that onHandleIntent is running right now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// cancel anything still outstanding
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The CANCEL intent is still passed to the superclass below and queued, where
			// onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// If it was cancelled, report that instead of the result
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentExpand = new Intent();
							intentExpand.setAction(BROADCAST_PLAYLIST_LOADED);
							intentExpand.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the in-memory singleton instance for the current
							// playlist, so that clients need not wait to deserialize
							// this important data.
							currentPlaylist = playlist;
							intentExpand.putExtra(EXTRA_FILENAME, filename);
							intentExpand.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							mgr.sendBroadcast(intentExpand);
						}
					} else {
						// Nothing was loaded (e.g. stale, not found or error);
						// the status tells why
						Intent intentExpand = new Intent();
						intentExpand.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentExpand.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds the reason set in loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						intentExpand.putExtra(EXTRA_STATUS, status.name());
						intentExpand.putExtra(EXTRA_FILENAME, filename);
						mgr.sendBroadcast(intentExpand);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works only on the in-memory playlist from an earlier LOAD or
				// setCurrentPlaylist; it never reads a file.
				Playlist playlistToExpand = currentPlaylist;
				String playlistId;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlistToExpand.id;
					boolean saveAfterExpanding = false;
					// We have a complete playlist to expand
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saveAfterExpanding can be true with no
					// filename; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expansion = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] typesRaw = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.link = playlistToExpand.link;
								expansion = playlistExpander.expand(files, titles, descriptions, typesRaw).build();
							}
						}
					}
					// If it was cancelled, report that instead of the expansion
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expansion != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the expansion, which currentPlaylist below is
						// also set to.
						AudioService.onPlaylistExpanded(expansion);
						if (expansion != null) {
							Intent intentExpand = new Intent();
							intentExpand.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentExpand.addCategory(Intent.CATEGORY_DEFAULT);
							// We now have fully updated the in-memory singleton instance for the
							// current playlist.
							currentPlaylist = expansion;
							intentExpand.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
							mgr.sendBroadcast(intentExpand);
						}
						if (saveAfterExpanding) {
							// Save the expanded playlist in this same thread
							savePlaylist(expansion, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets this status again; a null currentPlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
				;
			}
		}
	}

}
