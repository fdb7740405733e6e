/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast rather than a return value. onHandleIntent
 * dispatches on the intent action to loadPlaylist or savePlaylist, or builds an expanded playlist
 * from string-array resources. Progress is recorded through setStatus, which persists it to shared
 * preferences for the static isLoading, isSaving and isExpanding queries. The static
 * currentPlaylist is replaced by the load and expand broadcast helpers, and SAVE and EXPAND both
 * work on it, so a playlist must have been set first. CANCEL is intercepted in onStartCommand on
 * the main thread, so it can flag the loader and expander while a job is still running.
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

/**
 * Handles long-running tasks like loading, expanding and saving playlists.  Does not return data to caller.
 * Caller should listen for broadcast intent.
 *
 * <p>
 * The loading, expanding and saving actions set a status value in the sharedPreferences.  The status can be
 * read by calling static methods such as isLoading().
 * </p>
 */
public class Audio627340_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist; the worker thread writes it in the broadcast helpers, and the SAVE and
	 * EXPAND actions read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status passed to setStatus; onDestroy reads it, and the error and
	 * not-loaded broadcasts send its name, so the reason they report is whatever was set last.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// New instance with each Intent so remember loader instance for cancel
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate, so every broadcast helper relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio627340_PlaylistManager() {
		super("Audio627340_PlaylistManager");
	}

	/**
	 * The actions this service handles
	 */
	private static class Actions {
		/**
		 * Each action string begins with the value returned by getActionPrefix.
		 */
		static final String LOAD = "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.action.LOAD";
		static final String SAVE = "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.action.SAVE";
		static final String EXPAND = "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.action.EXPAND";
		static final String CANCEL = "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.action.CANCEL";
	}

	/**
	 * Broadcast intent actions sent
	 */
	private static class BroadcastActions {
		/**
		 * Listeners receive these through LocalBroadcastManager; each is sent with
		 * CATEGORY_DEFAULT.
		 */
		static final String PLAYLIST_LOADED = "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_SAVED = "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.PLAYLIST_SAVED";
		static final String PLAYLIST_EXPANDED = "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		static final String ERROR = "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.ERROR";
	}

	static class Extras {
		/**
		 * Extra keys are shared between incoming intents and outgoing broadcasts; FILENAME, for
		 * instance, names the file to load or save and is echoed back in the result broadcast.
		 */
		static final String FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
		static final String PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
		static final String MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
		static final String FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	private static class Preferences {
		/**
		 * Name of the private preferences file that holds the status; readStatus and saveStatus
		 * must use the same name.
		 */
		static final String KEY = "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager";
		private static final String STATUS = "STATUS";
	}

	/**
	 * Prefix shared by the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		// Matches the start of every Actions and BroadcastActions string, so a receiver can
		// recognise this service's broadcasts by prefix.
		return "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.";
	}

	/**
	 * Create the intent to load a playlist file.
	 * Called from outside of the service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Actions.LOAD, null, context, Audio627340_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted however old it is.
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load the playlist from the file.
	 * @return playlist or null if can't be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field, not a local, so onStartCommand can mark this loader cancelled from
		// the main thread while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading so the age is measured from when the request began.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Did we get cancelled or fail?
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Has it expired?
					long ageMillis = (nowMillis - playlistLoader.timestamp);
					// Example: with the one-day default of 86,400,000 ms, a timestamp 25 hours old
					// gives an age of 90,000,000 ms and is STALE; a timestamp later than now gives
					// a negative age and is also STALE.
					if (maxAge > 0L && (ageMillis < 0L || ageMillis > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh load parses the playlist and notifies AudioService; the
						// LOADED broadcast is sent afterwards by onHandleIntent.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The playlist is not parsed when the load is cancelled, fails or is
						// stale. In those cases the status stays LOADING, or is ERROR_LOADING or
						// STALE, and the method returns null.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					// A cancelled loader leaves the status at LOADING here; onHandleIntent then
					// sees the cancellation and records CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is an IOException, so it must be caught first to keep
				// NOT_FOUND distinct from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Get the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist to the specified filename.
	 */
	private void savePlaylist(Playlist playlist, String outputFilename) {
		// Null or empty inputs fail straight away, before SAVING is set, and the error broadcast
		// carries ERROR_SAVING and the filename if it is not null.
		if (playlist == null || outputFilename == null || "".equals(outputFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the playlistLoader field so a CANCEL or onDestroy during the save reaches this
		// loader too.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, outputFilename);
				// The early return, this success path and the IOException fall-through each end
				// with one status write and one broadcast, so each call sends exactly one result
				// broadcast.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(outputFilename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputFilename, null);
	}

	/**
	 * Set the playlist status saved in shared preferences
	 */
	private void setStatus(PlaylistStatus status) {
		// Updates the field first and then the stored copy, keeping the two in step.
		this.status = status;
		saveStatus(Preferences.STATUS, status);
	}

	/**
	 * Save a status value in shared preferences
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(Preferences.KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit writes synchronously, so a static isLoading or isSaving call made after
				// setStatus returns sees the new value.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast that the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BroadcastActions.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that there was an error loading, expanding or saving the playlist.
	 * @param filename if specified, add this filename as an extra data parameter
	 * @param playlistId if specified, add this playlist ID as an extra data parameter
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BroadcastActions.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field rather than taking a parameter, so callers call setStatus with
		// the failure reason before this.
		intent.putExtra(Extras.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading and as saving, so a caller polling either query sees the
		// service as busy during expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the caller's context, so it works without a running service instance; with no
		// stored value the result is UNKNOWN.
		SharedPreferences preferences = context.getSharedPreferences(Preferences.KEY, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(Preferences.STATUS)) {
				String code = preferences.getString(Preferences.STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(code);
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the service context is only usable once onCreate runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect at once instead of waiting behind the job being handled on the worker thread.
			if (Actions.CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf requests that the service stop, which leads to onDestroy; the CANCEL
				// intent is still passed on to super and queued, where onHandleIntent does nothing
				// with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.LOAD.equals(action)) {
				// Set before validating the filename so isLoading reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extras.FILENAME);
				// Defaults to one day when the intent has no max-age extra; createLoadIntent
				// always supplies 0.
				final long maxAge = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that loaded but was
					// cancelled meanwhile is reported as CANCELLED_LOADING rather than loaded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The NOT_LOADED broadcast carries the status left by loadPlaylist, such
						// as STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (Actions.SAVE.equals(action)) {
				// savePlaylist sets SAVING again after validating; this earlier call covers the
				// time before it.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Extras.FILENAME);
				// Saves the static current playlist, so a load or expand must have set it or the
				// save fails with ERROR_SAVING.
				savePlaylist(Audio627340_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (Actions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = Audio627340_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Captured now for the error broadcasts sent after expansion.
					final String playlistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(Extras.FILENAME);
					// Saving after expansion requires SAVE_AFTER_EXPANDING to be true and the
					// filename not to be the empty string.
					final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
					// A CANCEL that arrived before this point stops the job before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist == null) {
						playlist = null;
					} else {
						Resources res = getResources();
						if (res == null) {
							playlist = null;
						} else {
							// Assigned to the field so a CANCEL or onDestroy on the main thread
							// can cancel this expander mid-run.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] types = res.getStringArray(typesId);
								// Reuse everything except the items
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.link = currentPlaylist.link;
								// The four arrays are passed side by side, and the expander was
								// given the current playlist's id and folder, so the result keeps
								// that identity with new items.
								playlist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Cancellation wins over the result, so a cancelled expander is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener is told about the expanded playlist.
						// broadcastPlaylistExpanded then makes the expanded playlist current.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						if (saveAfterExpanding) {
							// The save runs on the same worker thread after the EXPANDED
							// broadcast, so its SAVED or error broadcast follows that one.
							savePlaylist(playlist, saveFilename);
						}
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Actions.CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			} else {
				// Ignore unknown actions
			}
		}
	}

	/**
	 * Broadcast that the playlist was loaded.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BroadcastActions.PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replacing the static playlist here makes it the one later SAVE and EXPAND intents
			// use.
			currentPlaylist = playlist;
			intent.putExtra(Extras.FILENAME, filename);
			intent.putExtra(Extras.PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast that the playlist couldn't be loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BroadcastActions.PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.STATUS, status.name());
		intent.putExtra(Extras.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that the playlist was expanded.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BroadcastActions.PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with a load, the expanded playlist replaces the current one before listeners hear
			// of it.
			currentPlaylist = playlist;
			intent.putExtra(Extras.PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone; otherwise a loader that reports
		// loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			// Only a running or pending expander is cancelled; a finished one is left as it is.
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

}
