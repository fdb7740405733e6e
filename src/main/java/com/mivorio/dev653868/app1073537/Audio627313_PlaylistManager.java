/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. It reports each outcome as a local broadcast and writes a status name to shared
 * preferences, so other components can check progress through the static queries without binding
 * to the service. A load stores its result in the static currentPlaylist and hands it to
 * AudioService. Expand and save both work from currentPlaylist, so they need a prior load or
 * setCurrentPlaylist call. An expanded playlist replaces currentPlaylist and can be saved in the
 * same request.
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

public class Audio627313_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix; actionPrefix() exposes it so
     * receivers can match on it.
     */
    private static String ACTIONPREFIX = "com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager.";

	private static final String BROADCASTPLAYLISTLOADED = ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCASTPLAYLISTNOTLOADED = ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCASTPLAYLISTEXPANDED = ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCASTPLAYLISTSAVED = ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCASTERROR = ACTIONPREFIX + "broadcast.ERROR";
	private static final String ACTIONLOAD = ACTIONPREFIX + "action.LOAD";
	private static final String ACTIONEXPAND = ACTIONPREFIX + "action.EXPAND";
	private static final String ACTIONSAVE = ACTIONPREFIX + "action.SAVE";
	private static final String ACTIONCANCEL = ACTIONPREFIX + "action.CANCEL";
	
	/**
	 * These extra keys serve both incoming requests and outgoing broadcasts, so receivers read
	 * filename, playlist id and status with the same constants.
	 */
	private static final String EXTRAKEYMAXAGE = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRAKEYFILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
	private static final String EXTRAKEYFILESRESID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRAKEYTITLESRESID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRAKEYDESCRIPTIONSRESID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRAKEYTRACKTYPESRESID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRAKEYPLAYLISTID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRAKEYSAVEAFTEREXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRAKEYSTATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
	
	/**
	 * The status is persisted here rather than only in the field so it outlives this service
	 * instance and can be read statically.
	 */
	private static final String PREFSPLAYLISTMANAGER = "com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager";
	private static final String PREFKEYSTATUS = "STATUS";

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
	 * them while the worker thread in onHandleIntent replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel intent; it starts false for each new service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the loaded playlist survives across service instances; expand and save read only
	 * from here.
	 */
	private static Playlist currentPlaylist;
	
	public Audio627313_PlaylistManager() {
		super("Audio627313_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTIONLOAD, null, context, Audio627313_PlaylistManager.class);
		intent.putExtra(EXTRAKEYFILENAME, filename);
		// loadPlaylist compares ages only when maxAge is above zero, so 0 turns the staleness test
		// off.
		intent.putExtra(EXTRAKEYMAXAGE, (long)0);   // Don't check maxAge
		return intent;
	}
	
	public static String actionPrefix() {
		return ACTIONPREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts here and in isSaving too, so an expand in progress reports true for both
	 * queries.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gives UNKNOWN when the preferences or the key are absent; a stored name matching no constant
	 * would make valueOf throw.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFSPLAYLISTMANAGER, MODE_PRIVATE);
		if (sp != null && sp.contains(PREFKEYSTATUS)) {
			String statusStr = sp.getString(PREFKEYSTATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusStr);
		}
		return playlistStatus;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so broadcasts depend on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running save is not marked cancelled while status is SAVING, so it can finish; the
	 * expander is cancelled only while pending or running.
	 */
	@Override
	public void onDestroy() {
		// Tell the loader to cancel if it is currently loading or saving
		if (status != PlaylistStatus.SAVING 
				&& loader != null && (loader.isLoading() || loader.isSaving())) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Tell the expander to cancel if it is currently doing that
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel(); 
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTIONLOAD.equals(action)) {
				// Status is written before the work starts so isLoading() is true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRAKEYFILENAME);
			    // With no extra the default is one day; createLoadIntent always sets 0 instead.
			    long maxAge = intent.getLongExtra(EXTRAKEYMAXAGE, DateUtils.DAY_IN_MILLIS);
			    // A missing or empty filename is reported as ERROR_LOADING without creating a
			    // loader.
			    if (filename == null || "".equals(filename)) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			    } else {
				    playlist = loadPlaylist(filename, maxAge);
				    // Any of the three cancel signals wins, so a cancelled load reports
				    // CANCELLED_LOADING even when a playlist came back.
				    if (cancelled || (loader != null && loader.isCancelled()) 
				    		|| (expander != null && expander.isCancelled())) {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);			    	
				    } else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCASTPLAYLISTLOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so a receiver calling getCurrentPlaylist()
						// sees the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRAKEYFILENAME, filename);
						broadcastIntent.putExtra(EXTRAKEYPLAYLISTID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);					
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCASTPLAYLISTNOTLOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, for example STALE or
						// NOT_FOUND, so receivers can tell why nothing loaded.
						broadcastIntent.putExtra(EXTRAKEYSTATUS, status.name());
						broadcastIntent.putExtra(EXTRAKEYFILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
			    }
			} else if (ACTIONEXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
				    final String playlistId = sourcePlaylist.id;
					// A missing extra gives 0, which is passed on to getStringArray unchanged.
					int filesResId = intent.getIntExtra(EXTRAKEYFILESRESID, 0);
					int titlesResId = intent.getIntExtra(EXTRAKEYTITLESRESID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRAKEYDESCRIPTIONSRESID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRAKEYTRACKTYPESRESID, 0);
					boolean saveAfterExpanding = false;
					String filename = intent.getStringExtra(EXTRAKEYFILENAME);
				    // A null filename passes this test, so the save flag is still read;
				    // savePlaylist then rejects the null name and reports ERROR_SAVING.
				    if (!"".equals(filename)) {
				    	saveAfterExpanding = intent.getBooleanExtra(EXTRAKEYSAVEAFTEREXPANDING, false);
				    }
				    playlist = expandPlaylist(sourcePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				    // Returning here avoids a second error broadcast for the same cancel.
				    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
				    	// expandPlaylist has reported the cancel.
				    	return;
				    }
				    if (expander != null && expander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
				    } else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCASTPLAYLISTEXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist makes later save or expand requests
							// work on the expanded version.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRAKEYPLAYLISTID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);					
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
					}
				}
			} else if (ACTIONSAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, since it is also reached from the expand
				// branch.
				setStatus(PlaylistStatus.SAVING);
				String filename =  intent.getStringExtra(EXTRAKEYFILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTIONCANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
    
	/**
	 * Example: with maxAge one day (86,400,000 ms) and a file timestamp 90,000,000 ms before now,
	 * age exceeds maxAge, so status becomes STALE and null is returned; a timestamp in the future
	 * gives a negative age and is stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
				    long loadedTime = loader.timestamp;
				    long age = now - loadedTime;
				    if (maxAge > 0 && (age < 0 || age > maxAge)) {
				    	setStatus(PlaylistStatus.STALE);
				    	return playlist;
				    }
				    playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				    AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/* Builds the expanded playlist from the given resource arrays; returns null when cancelled or without resources. */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		
		// This path sets CANCELLED_EXPANDING itself, which makes onHandleIntent return without
		// broadcasting again.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
		} else if (playlist != null) {
			Resources resources = getResources();
			if (resources != null) {
				// The expander goes into the field before expanding so onStartCommand or onDestroy
				// can cancel it mid-run.
				this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
				if (this.expander != null) {
					String[] items = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					// A local reference keeps this call on the same expander even if the field is
					// replaced meanwhile.
					Playlist.PlaylistExpander expander = this.expander;
					// The expanded playlist inherits description, image, author and link from its
					// source.
					expander.description = playlist.description;
					expander.imageUrl = playlist.imageUrl;
					expander.author = playlist.author;
					expander.link = playlist.link;
					expandedPlaylist = expander.expand(items, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}
	
	/**
	 * Success returns early; null or empty input and an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the save loader, so a cancel intent targets the save,
			// while onDestroy leaves it alone during SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
	    // This runs on the main thread as the intent arrives, so cancellation reaches work already
	    // running instead of waiting in the queue behind it.
	    if (i != null && ACTIONCANCEL.equals(i.getAction())) {
	    	cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
	    	stopSelf();
	    }
	    // The cancel intent is still queued; onHandleIntent does nothing with it.
	    return super.onStartCommand(i, flags, startId);
	}
	
	/**
	 * Keeps the field and the persisted value in step; broadcasts read the field, static queries
	 * read the preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFKEYSTATUS, newStatus);
	}

	private void saveStatus(String prefKey, PlaylistStatus playlistStatus) {
		SharedPreferences sp = getSharedPreferences(PREFSPLAYLISTMANAGER, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(prefKey, playlistStatus.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast happens.
				spe.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCASTPLAYLISTSAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRAKEYFILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);

	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCASTERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so callers set it before calling here.
		broadcastIntent.putExtra(EXTRAKEYSTATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRAKEYFILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRAKEYPLAYLISTID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
