/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * with a local broadcast. Loading reads a file through Playlist.PlaylistLoader, checks its age
 * against a limit, and on success stores the result in the static currentPlaylist. Expanding
 * builds a fuller playlist from currentPlaylist and four resource string arrays, and can save it
 * afterwards. Saving writes currentPlaylist to a file. Each step writes a PlaylistStatus to a
 * field and to a private SharedPreferences file, so the static helpers can query progress from any
 * ContextWrapper. A CANCEL intent is handled in onStartCommand on the main thread and sets flags
 * that the worker checks after its blocking calls.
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

public class Audio627317_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager.";
	// Extras use a prefix without the audio component name
	private static final String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String DEFAULT_FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String MAX_AGE_MS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT; ERROR and NOT_LOADED
	 * carry STATUS_EXTRA holding a PlaylistStatus name so receivers can tell why.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * These are assigned on the worker thread but cancelled from onStartCommand and onDestroy on
	 * the main thread, hence volatile; each load and each save replaces playlistTask.
	 */
	private volatile Playlist.PlaylistLoader playlistTask;
	private volatile Playlist.PlaylistExpander expander;

	private static final String PREFERENCES_FILENAME = "com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * A max age of zero or less skips the freshness check in loadPlaylist; one day is the default
	 * when a load intent has no age extra.
	 */
	private static final long MAX_AGE_PERMIT_ALL = 0L;
	private static final long MAX_AGE_ONE_DAY = 86400000L;

	/**
	 * Static, so it outlives the service instance; it is set when a loaded or expanded broadcast
	 * is sent and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a cancel intent and never reset by this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; onDestroy and the broadcasts with STATUS_EXTRA read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio627317_PlaylistManager() {
		super("Audio627317_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted value, so the result reflects the last status written, which stays
	 * stored until a later step overwrites it.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = cw.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(STATUS_PREF, newStatus);
	}

	/**
	 * commit() writes synchronously, so a receiver that calls the static helpers after the
	 * broadcast that follows already sees the new status.
	 */
	private void persistStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences pref = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Uses MAX_AGE_PERMIT_ALL, so a saved playlist is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio627317_PlaylistManager.class);
		intent.putExtra(DEFAULT_FILENAME_EXTRA, fileName);
		intent.putExtra(MAX_AGE_MS_EXTRA, MAX_AGE_PERMIT_ALL);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When status is SAVING the loader is left running, so a file write in progress is not
		// abandoned; loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistTask != null && (playlistTask.isLoading() || playlistTask.isSaving())) {
				playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Set before reading extras, so isLoadingOrExpanding reports the load at once; a null
			// or empty file name ends in ERROR_LOADING, and the error broadcast omits the file
			// name extra when it is null.
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra(DEFAULT_FILENAME_EXTRA);
			final long maxAge = intent.getLongExtra(MAX_AGE_MS_EXTRA, MAX_AGE_ONE_DAY);

			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);

			} else {
				final Playlist playlist = loadPlaylist(fileName, maxAge);
				
				// Checked after loadPlaylist returns because the load blocks; on cancel, a loaded
				// playlist is dropped and currentPlaylist is not updated.
				if (cancelled
						|| (playlistTask != null && playlistTask.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);

				} else if (playlist != null) {
					broadcastPlaylistLoaded(fileName, playlist);

				} else {
					// The broadcast status is whatever loadPlaylist left, such as NOT_FOUND, STALE
					// or ERROR_LOADING.
					broadcastPlaylistNotLoaded(fileName);
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// With no current playlist the action ends in ERROR_EXPANDING and the error carries no
			// playlist id.
			final Playlist pl = currentPlaylist;
			Playlist expanded = null;
			String plId = null;

			if (pl != null) {
				plId = pl.id;

				// A missing id defaults to 0, which getStringArray cannot resolve, so callers must
				// supply all four ids.
				final int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String fileName = intent.getStringExtra(DEFAULT_FILENAME_EXTRA);
				// A null file name passes this test when the flag is set; savePlaylist then
				// rejects it and reports ERROR_SAVING.
				final boolean save = !"".equals(fileName)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

				Resources res = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
					
				} else if (pl != null && (res = getResources()) != null) {
					// The expander is built from the source id and folder, and the metadata copied
					// below carries over into the built playlist.
					expander = new Playlist.PlaylistExpander(pl.id, pl.folder);

					if (expander != null) {
						final String[] files = res.getStringArray(filesId);
						final String[] titles = res.getStringArray(titlesId);
						final String[] descriptions = res.getStringArray(descriptionsId);
						final String[] trackTypes = res.getStringArray(trackTypesId);
						// A local reference keeps every call on the same expander even if the
						// volatile field is reassigned.
						final Playlist.PlaylistExpander currentExpander = expander;
						currentExpander.description = pl.description;
						currentExpander.imageUrl = pl.imageUrl;
						currentExpander.author = pl.author;
						currentExpander.link = pl.link;
						expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}

				// Cancellation is tested first, so a cancel during expansion gives
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);

				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist is passed here, broadcast and becomes current.
					AudioService.onPlaylistExpanded(expanded);
					broadcastPlaylistExpanded(expanded);

					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expanded, fileName);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(DEFAULT_FILENAME_EXTRA);
			// With no current playlist or no file name, this ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel reaches a running
		// onHandleIntent. The cancel intent is still passed to super and queued, and
		// onHandleIntent ignores its action. stopSelf leads to onDestroy, which cancels again.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistTask != null) {
					playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		playlistTask = new Playlist.PlaylistLoader();

		if (playlistTask != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
				// age exceeds maxAge, so the status is STALE and the result is null. A timestamp
				// in the future gives a negative age and also counts as stale unless maxAge is
				// zero or less.
				final long now = System.currentTimeMillis();
				playlistTask.load(this, fileName);
				boolean stopped = playlistTask.isCancelled() || playlistTask.hasFailed();

				if (!stopped) {
					long age = now - playlistTask.timestamp;

					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = playlistTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			// The new loader replaces playlistTask, so a cancel or onDestroy now acts on the save.
			playlistTask = new Playlist.PlaylistLoader(playlist);

			if (playlistTask != null) {
				try {
					playlistTask.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
                    e.printStackTrace();
                }
			}
		}

		// Reached on any rejected argument or IOException; success returns before this point.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastPlaylistLoaded(String fileName, final Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(DEFAULT_FILENAME_EXTRA, fileName);
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * STATUS_EXTRA comes from the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(DEFAULT_FILENAME_EXTRA, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		broadcastIntent.putExtra(DEFAULT_FILENAME_EXTRA, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries only the file name, without a status or playlist id.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(DEFAULT_FILENAME_EXTRA, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
