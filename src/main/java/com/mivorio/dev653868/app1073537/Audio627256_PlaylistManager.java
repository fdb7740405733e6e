/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL action intents. Each step records its progress as a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static helpers can
 * read the last status from any context without a service instance. Results go out as local
 * broadcasts carrying filename, playlist id or status extras, and a loaded or expanded playlist
 * replaces the static currentPlaylist, which a later EXPAND or SAVE reads. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running loader and expander while the worker
 * is still busy.
 */
package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627256_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it, and setCurrentPlaylist lets other code seed it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread in onHandleIntent and read on the main thread
	 * in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio627256_PlaylistManager() {
		super("Audio627256_PlaylistManager");
	}
	
	/**
	 * Returns the text that every action string in this class begins with, ending in a dot.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev653868.app1073537" + '.' + "Audio627256" + '.' + "PlaylistManager" + '.';
	}
	
	/**
	 * Returns null when the playlist is stale, missing, failed or cancelled, leaving the reason in
	 * status. The clock is read before loading, so age is measured from the request. Example:
	 * maxPlaylistAge is one day (86400000) and the timestamp is 25 hours old, so the age of
	 * 90000000 exceeds it and the result is STALE. A maxPlaylistAge of 0 turns the age check off,
	 * and a timestamp in the future also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here; the caller detects it through
				// loader.isCancelled().
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;
					if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast, as does an IOException. The loader field is replaced, so a CANCEL
	 * now acts on this saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					success = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the stored copy are updated together, so the static readers see each change.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
    	broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the status is already stored when setStatus returns.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the current field, so callers set the status before
	 * broadcasting.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
    	broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * These helpers read the persisted status, so they report the last status written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored yet; a stored name that matches no constant
	 * makes valueOf throw.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * MAX_AGE of 0 disables the staleness check; without this extra onHandleIntent would default
	 * to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.action.LOAD", null, context, Audio627256_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load or other loader work is marked
		// cancelled so it can stop.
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
		// IntentService passes queued intents here one at a time on its worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				long maxPlaylistAge = intent.getLongExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
					// Cancellation is checked before the null result, since a cancelled load also
					// returns null and would otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					}
				    else if (playlist != null) {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if ("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				if (currentPlaylist != null) {
					// Captured before expansion so the error broadcasts below still name the
					// playlist that was being expanded.
					final String playlistId = currentPlaylist.id;
					
					int titlesId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int filesId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs a filename that is not empty and the
					// SAVE_AFTER_EXPANDING flag.
					final boolean save = !"".equals(filename) ? intent.getBooleanExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
					// The flag is set by a CANCEL received earlier by this instance; it stays set,
					// so the intent ends here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id and folder and copies
							// its description, image, author and link before building the new
							// playlist from the four resource arrays.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expansion wins over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed here; currentPlaylist is only replaced
						// below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after AudioService has received the
							// expanded playlist.
							currentPlaylist = playlist;
							i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Runs after the EXPANDED broadcast; savePlaylist then moves status to
						// SAVING and to SAVED or ERROR_SAVING, overwriting EXPANDED.
						if (save) {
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
			else if ("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches the loader
		// and expander while the worker is still handling an earlier intent; stopSelf then leads
		// to onDestroy.
		if (intent != null && "com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The superclass queues the intent for onHandleIntent, which ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
