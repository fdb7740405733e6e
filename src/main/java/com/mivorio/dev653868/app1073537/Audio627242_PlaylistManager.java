/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each phase is recorded as a PlaylistStatus, both in a field and in private shared preferences,
 * so the static isLoading, isSaving and isExpanding helpers can query it from elsewhere. LOAD
 * reads a saved playlist through Playlist.PlaylistLoader and may reject it as stale. EXPAND builds
 * a new playlist from four resource string arrays on top of the static currentPlaylist, and SAVE
 * writes currentPlaylist to a file. Results go out as local broadcasts; the loaded and expanded
 * broadcasts also replace currentPlaylist. CANCEL is handled in onStartCommand on the main thread,
 * and the worker checks the cancel flags after its work returns.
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

public class Audio627242_PlaylistManager extends IntentService {
	 /**
	  * Written by setStatus on the worker thread and read by onDestroy on the main thread;
	  * volatile makes the latest write visible there.
	  */
	 private volatile PlaylistStatus status;
	 private LocalBroadcastManager broadcastManager;
	 private static final String PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627242.PlaylistManager";
	 private static final String KEY_STATUS = "STATUS";
	 /**
	  * loader and expander hold the operation in progress so the main-thread callbacks can mark it
	  * cancelled. cancelled is set only by a CANCEL intent and is never reset within this
	  * instance.
	  */
	 private volatile Playlist.PlaylistLoader loader;
	 private volatile Playlist.PlaylistExpander expander;
	 private volatile boolean cancelled;
	
	 /**
	  * Static, so it outlives any one service instance. It is set by broadcastLoaded,
	  * broadcastExpanded and setCurrentPlaylist, and read by EXPAND and SAVE.
	  */
	 private static Playlist currentPlaylist;
	
	 public static String getActionPrefix() {
		 return "com.mivorio.dev653868.app1073537.Audio627242.PlaylistManager.";
	 }
	
	 public Audio627242_PlaylistManager() {
		super("Audio627242_PlaylistManager");
		 // Only the in-memory status starts as UNKNOWN; the stored preference keeps its last value
		 // until the first setStatus.
		 this.status = PlaylistStatus.UNKNOWN;
	 }
	
	 static Intent createLoadIntent(final Context context, final String filename) {
		 final Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627242.PlaylistManager.action.LOAD", null, context, Audio627242_PlaylistManager.class);
		 intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
		 // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		 // onHandleIntent would default to one day.
		 intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		 return intent;
	 }
	
	 @Override
	 public void onCreate() {
	 	super.onCreate();
	 	// Created before any onHandleIntent runs, so every broadcast helper can rely on it.
	 	this.broadcastManager = LocalBroadcastManager.getInstance(this);
	 }
	
	 @Override
	 public void onDestroy() {
		 // A save in progress is left to finish; otherwise a loader that is still loading or
		 // saving is marked cancelled.
		 if (this.status != PlaylistStatus.SAVING) {
		 	if (this.loader != null) {
		 		if (this.loader.isLoading() || this.loader.isSaving()) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		 	}
		 }
		 if (this.expander != null) {
		 	if (this.expander.isRunning() || this.expander.isPending()) this.expander.cancel();
		 }
		 super.onDestroy();
	 }
	
	 @Override
	 public int onStartCommand(final Intent intent, final int flags, final int startId) {
		 // CANCEL is handled here because onStartCommand runs on the main thread while
		 // onHandleIntent may be busy with earlier work. The intent is still passed to super, so
		 // it is queued and later reaches onHandleIntent, where it does nothing.
		 if (intent != null && "com.mivorio.dev653868.app1073537.Audio627242.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		 	this.cancelled = true;
		 	if (this.loader != null) {
		 		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		 	}
		 	if (this.expander != null) {
		 		this.expander.cancel();
		 	}
		 	this.stopSelf();
		 }
		 return super.onStartCommand(intent, flags, startId);
	 }
	
	 @Override
	 protected void onHandleIntent(Intent intent) {
		 if (intent != null) {
		 	final String action = intent.getAction();
		 	if ("com.mivorio.dev653868.app1073537.Audio627242.PlaylistManager.action.LOAD".equals(action)) {
		 		this.setStatus(PlaylistStatus.LOADING);
		 		final String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
		 		// Defaults to one day when the intent carries no max-age extra.
		 		final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		 		// A null filename gives an error broadcast without the FILENAME extra, while an
		 		// empty one is sent as it is.
		 		if (filename != null && !"".equals(filename)) {
		 			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
		 			// Cancellation is checked only after loadPlaylist returns, and it wins over a
		 			// loaded result, so neither the loaded broadcast nor the currentPlaylist
		 			// update happens.
		 			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
		 				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		 				this.broadcastError(filename, null);
		 			} else {
		 				if (loadedPlaylist != null) {
		 					this.broadcastLoaded(filename, loadedPlaylist);
		 					return;
		 				}
	 					// A null result carries the reason that loadPlaylist stored in status,
	 					// such as NOT_FOUND, STALE or ERROR_LOADING.
	 					this.broadcastNotLoaded(filename);
		 				return;
		 			}
		 		} else {
		 			this.setStatus(PlaylistStatus.ERROR_LOADING);
		 			this.broadcastError(filename, null);
		 			return;
		 		}
		 	}
		 	else if ("com.mivorio.dev653868.app1073537.Audio627242.PlaylistManager.action.EXPAND".equals(action)) {
		 		this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
		 		String playlistId = null;
		 		// Reads the static into a local once, so a concurrent setCurrentPlaylist cannot
		 		// change the source mid-expand.
		 		final Playlist currentPlaylist = Audio627242_PlaylistManager.currentPlaylist;
		 		if (currentPlaylist != null) {
		 			playlistId = currentPlaylist.id;
		 			final int filesResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", 0);
		 			final int titlesResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", 0);
		 			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		 			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		 			final String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME");
		 			boolean saveAfterExpanding = false;
		 			// A null filename also passes this test, so the save flag is still read;
		 			// savePlaylist then ends in ERROR_SAVING.
		 			if (!"".equals(filename)) {
		 				saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		 			}
		 			if (this.cancelled) {
		 				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		 				this.broadcastError(null, playlistId);
		 				return;
		 			} else if (currentPlaylist != null) {
		 				final Resources resources = this.getResources();
		 				if (resources != null) {
		 					this.expander = new Playlist.PlaylistExpander(playlistId, currentPlaylist.folder);
		 					if (this.expander != null) {
		 						final String[] files = resources.getStringArray(filesResId);
		 						final String[] titles = resources.getStringArray(titlesResId);
		 						final String[] descriptions = resources.getStringArray(descriptionsResId);
		 						final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the current playlist's metadata onto the expander so the
								// built playlist keeps it.
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		 					}
		 				}
		 			}
		 			// Cancellation during expand discards any playlist that was built.
		 			if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		 				this.broadcastError(null, playlistId);
		 				return;
		 			}
		 			if (playlist != null) {
		 				this.setStatus(PlaylistStatus.EXPANDED);
		 				// Passes the expanded playlist; broadcastExpanded then replaces
		 				// currentPlaylist with it.
		 				AudioService.onPlaylistExpanded(playlist);
		 				// The save runs after the expanded broadcast, so receivers hear EXPANDED
		 				// before SAVED or an error.
		 				this.broadcastExpanded(playlist);
		 				if (saveAfterExpanding) {
		 					this.savePlaylist(playlist, filename);
		 				}
		 				return;
		 			}
		 			// Reached when resources were null or the expander built nothing.
		 			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		 			this.broadcastError(null, playlistId);
		 		}
		 		else {
		 			// With no current playlist, playlistId is still null, so the error broadcast
		 			// carries only STATUS.
		 			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		 			this.broadcastError(null, playlistId);
		 			return;
		 		}
		 	}
		 	else {
		 		if ("com.mivorio.dev653868.app1073537.Audio627242.PlaylistManager.action.SAVE".equals(action)) {
		 			this.setStatus(PlaylistStatus.SAVING);
		 			// savePlaylist itself turns a null current playlist or a missing filename into
		 			// ERROR_SAVING.
		 			this.savePlaylist(Audio627242_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME"));
		 			return;
		 		}
		 		// Cancellation already happened in onStartCommand, so nothing is left to do once
		 		// the intent is dequeued.
		 		if ("com.mivorio.dev653868.app1073537.Audio627242.PlaylistManager.action.CANCEL".equals(action)) {
		 		}
		 	}
		 }
	 }
	
	 /**
	  * Reads the persisted status, so it reflects the last phase recorded by any instance of the
	  * service.
	  */
	 static boolean isExpanding(ContextWrapper contextWrapper) {
		 return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	 }
	
	 static Playlist getCurrentPlaylist() {
		 return Audio627242_PlaylistManager.currentPlaylist;
	 }
	
	 static void setCurrentPlaylist(final Playlist currentPlaylist) {
		 Audio627242_PlaylistManager.currentPlaylist = currentPlaylist;
	 }
	
	 static boolean isLoading(ContextWrapper contextWrapper) {
		 final PlaylistStatus status = readStatus(contextWrapper);
		 // EXPANDING counts as loading here and also as saving in isSaving.
		 return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	 }
	
	 static boolean isSaving(ContextWrapper contextWrapper) {
		 final PlaylistStatus status = readStatus(contextWrapper);
		 return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	 }
	
	 /**
	  * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
	  * stored text is not a constant name.
	  */
	 private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		 if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			 status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		 }
		 return status;
	 }
	
	 private void broadcastSaved(final String filename) {
		 final Intent intent = new Intent();
		 intent.setAction("com.mivorio.dev653868.app1073537.Audio627242.PlaylistManager.broadcast.PLAYLIST_SAVED");
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
		 // LocalBroadcastManager delivers only to receivers registered in this process.
		 this.broadcastManager.sendBroadcast(intent);
	 }
	
	 private void broadcastLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev653868.app1073537.Audio627242.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the send, so receivers that call getCurrentPlaylist
			// see the new playlist; a null playlist sends nothing.
			Audio627242_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	 }
	
	 private void broadcastNotLoaded(final String filename) {
		 final Intent intent = new Intent();
		 intent.setAction("com.mivorio.dev653868.app1073537.Audio627242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 // STATUS tells receivers why nothing loaded.
		 intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS", this.status.name());
		 intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
		 this.broadcastManager.sendBroadcast(intent);
	 }
	
	 private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev653868.app1073537.Audio627242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio627242_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	 }
	
	 /**
	  * FILENAME and PLAYLIST_ID are each added only when non-null.
	  */
	 private void broadcastError(final String filename, final String playlistId) {
		 final Intent intent = new Intent();
		 intent.setAction("com.mivorio.dev653868.app1073537.Audio627242.PlaylistManager.broadcast.ERROR");
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS", this.status.name());
		 if (filename != null) {
			 intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", filename);
		 }
		 if (playlistId != null) {
			 intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		 }
		 this.broadcastManager.sendBroadcast(intent);
	 }
	
	 /**
	  * Returns the loaded playlist, or null with status set to ERROR_LOADING, STALE, NOT_FOUND or
	  * left as LOADING on cancellation. Example with the one-day default of 86,400,000 ms: a
	  * timestamp 90,000,000 ms before now gives an age above the limit, so the result is STALE and
	  * null.
	  */
	 private Playlist loadPlaylist(final String source, final long maxAgeMillis) {
		Playlist playlist = null;
		 this.loader = new Playlist.PlaylistLoader();
		 if (this.loader != null) {
			 try {
				 // Now is taken before load, so the time spent loading does not count toward the
				 // age.
				 final long currentTimeMillis = System.currentTimeMillis();
				 this.loader.load(this, source);
		
				 if (this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				 // A cancelled load returns without changing status; onHandleIntent then records
				 // CANCELLED_LOADING.
				 if (this.loader.isCancelled() || this.loader.hasFailed()) return playlist;
				 // A saved playlist older than the allowed age, or dated in the future, counts as stale
				 final long age = currentTimeMillis - this.loader.timestamp;
				 if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					 this.setStatus(PlaylistStatus.STALE);
					return playlist;
				 }
				 playlist = this.loader.getPlaylist(this);
				 this.setStatus(PlaylistStatus.FRESH);
				 // The service is told here, but currentPlaylist itself is set later by
				 // broadcastLoaded.
				 AudioService.onPlaylistLoaded(playlist);
				 return playlist;
			 }
			 catch (FileNotFoundException ex) {
			 	this.setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			 }
			 catch (IOException ex) {
			 	ex.printStackTrace();
			 	this.setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			 }
		 }
		 return playlist;
	 }
	
	 /**
	  * Any missing input or IOException falls through to ERROR_SAVING and an error broadcast. The
	  * new loader replaces this.loader so onDestroy sees the saving loader.
	  */
	 private void savePlaylist(final Playlist playlist, final String filename) {
		 if (playlist != null && filename != null && !"".equals(filename)) {
			 this.setStatus(PlaylistStatus.SAVING);
			 this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) return;
			 try {
			 	this.loader.save(this, filename);
			 	this.setStatus(PlaylistStatus.SAVED);
			 	this.broadcastSaved(filename);
			 	return;
			 }
			 catch (IOException ex) {
				 ex.printStackTrace();
			 }
		 }
	 	this.setStatus(PlaylistStatus.ERROR_SAVING);
	 	this.broadcastError(filename, null);
	 }
	
	 /**
	  * The field is written first, then the preference, so the in-memory and stored values agree
	  * once this returns.
	  */
	 private void setStatus(final PlaylistStatus status) {
	 	this.status = status;
	 	this.saveStatusPreference(KEY_STATUS, status);
	 }
	
	 private void saveStatusPreference(final String key, final PlaylistStatus playlistStatus) {
		 final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		 if (sharedPreferences != null) {
			 final SharedPreferences.Editor editor = sharedPreferences.edit();
			 if (editor != null) {
				 editor.putString(key, playlistStatus.name());
				 // commit writes synchronously on the worker thread, so readStatus sees the new
				 // value as soon as setStatus returns.
				 editor.commit();
			 }
		 }
	 }
}
