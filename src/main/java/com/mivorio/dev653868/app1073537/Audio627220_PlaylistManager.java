/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so the static helpers can report progress to callers
 * without a service instance. Results reach listeners as local broadcasts, and a loaded or
 * expanded playlist is kept in a static field. CANCEL is acted on early in onStartCommand,
 * flagging the loader and expander that the worker checks.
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

public class Audio627220_PlaylistManager extends IntentService {

	// Actions
	private static class Actions {
		/**
		 * Actions and Broadcasts share the getActionPrefix prefix, while Extras use a shorter
		 * fixed prefix without the Audio627220 segment.
		 */
		private static final String PREFIX = Audio627220_PlaylistManager.getActionPrefix();
		static final String LOAD = PREFIX + "action.LOAD";
		static final String EXPAND = PREFIX + "action.EXPAND";
		static final String CANCEL = PREFIX + "action.CANCEL";
		static final String SAVE = PREFIX + "action.SAVE";
	}

	// Extras
	private static class Extras {
		private static final String PREFIX = "com.mivorio.dev653868.app1073537.";
		static final String FILENAME = PREFIX + "PlaylistManager.extra.FILENAME";
		static final String MAX_AGE_MILLISECS = PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String FILES_RES_ID = PREFIX + "PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		static final String STATUS = PREFIX + "PlaylistManager.extra.STATUS";
		static final String PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	}

	// Broadcasts
	private static class Broadcasts {
		private static final String PREFIX = Audio627220_PlaylistManager.getActionPrefix();
		static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
		static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
		static final String ERROR = PREFIX + "broadcast.ERROR";
	}

	/**
	 * Preferences file holding the persisted status under the key "STATUS".
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager";

	/**
	 * Static, so the playlist outlives each service instance; LOAD and EXPAND replace it only on
	 * success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and from onStartCommand and onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus must run
	 * before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio627220_PlaylistManager() {
		super("Audio627220_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file, accepting a
	 * previously saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Actions.LOAD, null, context, Audio627220_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, filename);
		// Without this extra onHandleIntent would default the limit to one day.
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when loading succeeded, was not cancelled and the saved timestamp
	 * passes the age test; otherwise returns null with status NOT_FOUND, ERROR_LOADING or STALE,
	 * or, on cancellation, leaves the caller's LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadStart = System.currentTimeMillis();
				playlistLoader.load(Audio627220_PlaylistManager.this, filename);
				if (!playlistLoader.isCancelled()) { // not cancelled
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						return playlist; // return null
					}
					// With the one-day default of 86,400,000 ms and a file saved two hours
					// earlier, age is 7,200,000 and passes; a timestamp later than loadStart gives
					// a negative age and counts as STALE.
					long age = loadStart - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0L || (age >= 0L	&& age <= maxAgeMillisecs)) { // not too old
						playlist = playlistLoader.getPlaylist(this); // load file
																
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent checks for cancellation, so
						// it gets the playlist even if the load is then reported as
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(playlist);
					} else {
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
		return "com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise a
	 * PlaylistLoader wrapping the playlist writes the file, ending in SAVED with a PLAYLIST_SAVED
	 * broadcast or ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(Audio627220_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a later readStatus elsewhere sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ? true : (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ? true : (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing is stored; the stored string must be a PlaylistStatus name for
	 * valueOf, which persistStatus writes via name().
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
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
		// When the status is SAVING the loader is left alone so a save can finish; otherwise a
		// loader still loading or saving is flagged CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extras.FILENAME);
				// Zero or less, as from createLoadIntent, accepts any age.
				final long maxAgeMillisecs = intent.getLongExtra(
						Extras.MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a loaded playlist: if any flag is set the result is
					// dropped and CANCELLED_LOADING is broadcast.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled() == true)
							|| (playlistExpander != null && playlistExpander
									.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Broadcasts.PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Extras.FILENAME, filename);
							broadcastIntent.putExtra(Extras.PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// loadPlaylist returned null without cancellation; the status extra tells
						// receivers whether the file was STALE, NOT_FOUND or unreadable.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Extras.STATUS, status.name());
						broadcastIntent.putExtra(Extras.FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (Actions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from currentPlaylist, so a LOAD or setCurrentPlaylist must come
				// first, else ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// All four ids must be supplied: each defaults to 0, which is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(
							Extras.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							Extras.TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							Extras.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							Extras.TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(Extras.FILENAME);
					// An empty filename turns saving off even with the flag set; a null filename
					// is left for savePlaylist to reject.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(
							Extras.SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								expandedPlaylist =
										playlistExpander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is never
					// published.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// A following save moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// The playlist passed here is the expanded one, expandedPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Broadcasts.PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(Extras.PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Actions.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(Extras.FILENAME);
				savePlaylist(playlist, filename);
			} else if (Actions.CANCEL.equals(action)) {
				// Do nothing.
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Actions.CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
