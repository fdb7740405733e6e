/*
 * Runs playlist loading, expansion, saving and cancellation as queued intents on an IntentService
 * worker thread, and reports each outcome as a local broadcast. A load goes from onHandleIntent
 * through loadPlaylist to a Playlist.PlaylistLoader, checks the file's age, and stores the result
 * in the static current playlist. An expand builds a new playlist from that current playlist plus
 * string-array resources named in the intent, and can then save it. Progress is kept as a status
 * name in shared preferences, so the static query methods can answer from any context. A cancel
 * intent is acted on in onStartCommand, on the main thread, by flagging the loader and expander
 * that the worker checks.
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

public class Audio627316_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627316.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The preferences file name is the action prefix without its trailing dot.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);
	private static final String PREFS_STATUS_NAME = "STATUS";
	
	/**
	 * One day in milliseconds (1000 × 60 × 60 × 24 = 86,400,000), used only when a load intent has
	 * no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Static, so it is shared by every instance of the service and is still set after the service
	 * is destroyed; it is written by load and expand and read by expand and save.
	 */
	private static Playlist _currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the status stored in preferences; the broadcasts read this field, so it must be set
	 * before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio627316_PlaylistManager() {
		super("Audio627316_PlaylistManager");
	}

	/**
	 * Returns null on cancellation, loader failure, a missing file or a stale file, leaving the
	 * reason in the status; a fresh playlist is returned with status FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null)
			try {
				// The time is taken before loading, so the age is measured against the moment the
				// load started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
					return playlist;
				long diff = now - this.loader.timestamp;
				// A max age of 0 or less turns the check off, and a timestamp in the future counts
				// as stale; with the one-day default, a file saved 90,000,000 ms ago gives a diff
				// greater than 86,400,000 and so STALE.
				if ((maxAgeMillis > 0) && ((diff < 0L) || (diff > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent stores it
				// and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		_currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Puts a max age of 0, so a load started from this intent accepts a stored playlist of any
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio627316_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;

		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy and a cancel intent reach the loader that
			// is doing the save.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
				error = true;

			}
		} else error = true;
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, /*playlistId*/ null);
		}
	}

	/**
	 * Writes both the field and preferences, so the static isLoading, isSaving and isExpanding see
	 * the new state right away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS_NAME, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the stored status is up to date before the
				// worker moves to its next step.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries whatever status was set last, which is why each caller calls setStatus
		// before broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Gives UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_STATUS_NAME)))
			ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
		
		return ret;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left running so that a save in progress is not
		// marked cancelled; the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing, and createLoadIntent
				// always puts one.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, /*playlistId*/ null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a playlist loaded just before a cancel is
					// dropped and reported as CANCELLED_LOADING.
					if ((cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, /*playlistId*/ null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so a receiver that
							// calls getCurrentPlaylist gets the new one.
							_currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist unexpandedPlaylist = _currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(/*filename*/ null, /*playlistId*/ null);
				} else {
					Playlist playlist = null;
					Resources resources = null;

					String unexpandedPlaylistId = unexpandedPlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING; an empty filename turns saving off.
					boolean save = ((!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, /*defaultValue*/ false));

					// cancelled is set by onStartCommand and is never reset, so once a cancel
					// arrives, later intents handled by the same instance also end here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(/*filename*/ null, unexpandedPlaylist.id);
						return;
						
					} else if (unexpandedPlaylist != null) { // Examine playlist
						resources = getResources();
						if (resources != null) {
							// Expand playlist with the tracks listed in the resource arrays
							this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);
							if (this.expander != null) {
								String[] fileNames  = resources.getStringArray(filesResId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copy settings from unexpanded playlist
								this.expander.description = unexpandedPlaylist.description;
								this.expander.imageUrl = unexpandedPlaylist.imageUrl;
								this.expander.author = unexpandedPlaylist.author;
								this.expander.link = unexpandedPlaylist.link;
								
								// Expand
								playlist = this.expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}

					// The expander may have been cancelled from the main thread while expand was
					// running.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(/*filename*/ null, unexpandedPlaylistId);

					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the unexpanded one as the current
							// playlist.
							_currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// savePlaylist moves the status on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, saveFilename);
							
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(/*filename*/ null, unexpandedPlaylistId);
						
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise the
				// status becomes ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(_currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
	 * work is still running; the cancel intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which cancels whatever the loader or
				// expander still has pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
