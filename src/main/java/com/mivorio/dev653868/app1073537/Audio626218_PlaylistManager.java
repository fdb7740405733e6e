/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with getActionPrefix. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can query it through the static helpers without binding to the service. The loaded or
 * expanded playlist is kept in a static field that EXPAND builds from and SAVE writes out. A
 * CANCEL request is handled at once in onStartCommand on the main thread, marking the running
 * loader or expander cancelled; onHandleIntent checks those flags once the work returns.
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

public class Audio626218_PlaylistManager extends IntentService {
	/**
	 * Last status set by this instance; broadcasts copy its name into their extras, so setStatus
	 * must run before a broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread and read on the worker thread; it is only ever set to true.
	 */
	private volatile boolean cancelled;
	/**
	 * One loader serves both loading and saving and is replaced for each, so onDestroy and CANCEL
	 * act on whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance; it is set through setCurrentPlaylist,
	 * broadcastLoaded and broadcastExpanded.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	public Audio626218_PlaylistManager() {
		super("Audio626218_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio626218_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as both loading and saving in these checks.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus st = getStatus(contextWrapper);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus st = getStatus(contextWrapper);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN before any has been saved; a stored
	 * name that matches no enum constant makes valueOf throw.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")){
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any saved copy is accepted,
	 * while a LOAD intent without this extra gets one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio626218_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio626218_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// Stop any loading or expanding
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Because this runs before the intent is queued, CANCEL takes effect at once instead of
		// waiting behind queued work.
		if (intent != null) {
			String action = intent.getAction();
			if ((Audio626218_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// super queues every intent, CANCEL included, but onHandleIntent has no branch for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((Audio626218_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
				long loadMaxAgeMillisecs = intent.getLongExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, loadMaxAgeMillisecs);
					// Checked after the load returns, so a cancel that arrived at any point during
					// loading is reported as an error.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist means stale, not found or failed; broadcastNotLoaded
						// carries the status so receivers can tell which.
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						} else {
							broadcastNotLoaded(filename);
						} 
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((Audio626218_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a later change to the static field does not change the base
				// mid-expand.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null ) {
					String playlistId = basePlaylist.id;
					Playlist newPlaylist = null;
					// Each id defaults to 0, and getStringArray throws Resources.NotFoundException
					// for an unknown id, so callers must supply all four.
					int fileItemResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleItemResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionItemResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeItemResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");					
					// An empty filename disables saving, while a null filename passes this test
					// and is then refused by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
								if (expander != null) {
									String[] fileItems = res.getStringArray(fileItemResId);
									String[] titleItems = res.getStringArray(titleItemResId);
									String[] descriptionItems = res.getStringArray(descriptionItemResId);
									String[] trackTypeItems = res.getStringArray(trackTypeItemResId);
									// Expand the playlist
									Playlist.PlaylistExpander playlistExpander = expander;
									// The base playlist's metadata is copied onto the expander
									// before expand builds the new playlist.
									playlistExpander.description = basePlaylist.description;
									playlistExpander.imageUrl = basePlaylist.imageUrl;
									playlistExpander.author = basePlaylist.author;
									playlistExpander.link = basePlaylist.link;
									newPlaylist = playlistExpander.expand(fileItems, titleItems, descriptionItems, trackTypeItems).build();
								}
							}
						} 
					}
					// Cancellation wins over any result the expander produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService learns of the new playlist before the broadcast goes out,
						// and the optional save happens only after both.
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastExpanded(newPlaylist);
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((Audio626218_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
		} 
	}

	/**
	 * Age is measured from a now taken before loading to the saved timestamp; with a one-day
	 * limit, a copy saved 2 hours ago is FRESH, one saved 25 hours ago is STALE, and a future
	 * timestamp gives a negative age and is STALE, while a limit of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long loadMaxAge) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader cancelled without failing leaves the status at LOADING, and
				// onHandleIntent then reports the cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (loadMaxAge <= 0 || (age >= 0 && age <= loadMaxAge)) { 
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					} 
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} 
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}  
		} 
		return newPlaylist;
	}

	/**
	 * Success returns early; missing input or an IOException falls through to the ERROR_SAVING
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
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
	 * commit writes synchronously, so the persisted status is in place before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences sp = getSharedPreferences("com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager", MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
        		editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio626218_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before sending, so receivers that call getCurrentPlaylist
			// see the new one.
			currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio626218_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio626218_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio626218_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Status is always included; filename and playlist id only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio626218_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

}
