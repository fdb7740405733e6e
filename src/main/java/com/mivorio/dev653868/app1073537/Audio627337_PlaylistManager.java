/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records its PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving queries can read progress from any context without a running instance. A successful
 * load or expand replaces the static current playlist, which later expand and save requests read,
 * so those need a current playlist to be set first. Cancel requests are acted on in
 * onStartCommand, which sets flags and loader or expander state that the worker checks after its
 * long-running steps.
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

public class Audio627337_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name below begins with this prefix, and getActionPrefix exposes
	 * it; the extra keys use a different prefix and do not match it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.";
	
	private static final String ACTION_LOAD = "com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String EXTRA_STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_EXPAND = "com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_SAVE = "com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String ACTION_CANCEL = "com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.action.CANCEL";

    private static final String PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    private static final String BROADCAST_ERROR = "com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.ERROR";
    
	/**
	 * These four fields are written on the worker thread in onHandleIntent and read or changed on
	 * the main thread by onStartCommand and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; error and not-loaded broadcasts send its name as the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
	
    /**
     * Static, so it is shared by every instance and outlives a destroyed service within the same
     * process.
     */
    private static Playlist currentPlaylist;
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving counts it too, because an expand may end with
     * a save.
     */
    static boolean isLoading(final ContextWrapper context) {
    	final PlaylistStatus st = getStatus(context);
    	return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper context) {
    	final PlaylistStatus st = getStatus(context);
    	return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context) {
    	PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        final SharedPreferences savedData = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (savedData != null && savedData.contains(PREF_STATUS)) {
        	retVal = PlaylistStatus.valueOf(savedData.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }
	public Audio627337_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio627337_PlaylistManager");
	}
	@Override
	public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
    	// A load or save in progress is cancelled unless the last status was SAVING, which lets a
    	// save finish. For example, status LOADING with loader.isLoading() true is cancelled,
    	// while status SAVING is left running.
    	if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
        	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    	if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
    		this.expander.cancel();
    	}
        super.onDestroy();
    }
	static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent retval = new Intent(ACTION_LOAD, null, context, Audio627337_PlaylistManager.class);
    	retval.putExtra(EXTRA_FILENAME, filename);
    	retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // A maximum age of zero disables the staleness check.
    	return retval;
    }
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Each status change is persisted immediately, so the static queries see it before the next
	 * step begins.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(PREF_STATUS, this.status);
	}

	/**
	 * Returns null on every outcome except FRESH. The time is read before load, so age is measured
	 * from the start of loading. Worked example: with a maximum age of DAY_IN_MILLIS (86,400,000)
	 * and a file timestamp two days earlier, age is 172,800,000, which exceeds the maximum, so the
	 * status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			PlaylistStatus failureStatus;
			try {
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long age = now - this.loader.timestamp;
					// A positive maximum age rejects files that are older or dated in the future.
					if (maxAgeMillisec > 0L && (age < 0L || age > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (!this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (final FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failureStatus);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
    	// A null or empty filename, or no playlist, ends in ERROR_SAVING and an error broadcast
    	// that carries the filename, which may be null.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    	else {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the field, so a later cancel or onDestroy targets this save loader rather
    		// than an earlier load.
    		this.loader = new Playlist.PlaylistLoader(playlist);
    		if (this.loader != null) {
    			try {
        			loader.save(this, filename);
        			setStatus(PlaylistStatus.SAVED);
        			broadcastPlaylistSaved(filename);
        		}
        		catch (final IOException e) {
        			e.printStackTrace();
        			setStatus(PlaylistStatus.ERROR_SAVING);
        			broadcastError(filename, null);
    			}
    		}
    	}
    }
	private void broadcastPlaylistSaved(final String filename) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
	private void saveStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences savedData = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (savedData != null) {
            final SharedPreferences.Editor editor = savedData.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the calling thread, and its boolean result is
                // ignored.
                editor.commit();
            }
        }
    }

	/**
	 * The STATUS extra carries the current status name, so receivers can tell which kind of
	 * failure occurred; the filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default is used only when the intent carries no maximum age.
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = this.loadPlaylist(filename, maxAgeMillisec);
					// A cancel from any of three places counts here: the service flag set in
					// onStartCommand, the loader's own state, or an expander left over from an
					// earlier expand request.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A non-null playlist means the load ended FRESH. A null playlist means
						// STALE, NOT_FOUND or ERROR_LOADING, and receivers get that status in the
						// STATUS extra.
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the current playlist, which a previous load or expand must
				// have set.
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sourcePlaylist.id;
				
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check. If saving is also requested,
				// savePlaylist then rejects the null filename with ERROR_SAVING after the EXPANDED
				// broadcast has gone out.
				final boolean savePlaylist = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				// A cancel received before expansion starts is reported under the source
				// playlist's id, and no expander is created.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else {
					final Resources res = getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
						if (this.expander != null) {
							final String[] files = res.getStringArray(filesId);
							final String[] titles = res.getStringArray(titlesId);
							final String[] descriptions = res.getStringArray(descriptionsId);
							final String[] trackTypes = res.getStringArray(trackTypesId);
							
							// The source playlist's metadata is copied onto the expander before
							// expand, so the built playlist inherits it.
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.author = sourcePlaylist.author;
							expander.link = sourcePlaylist.link;
							
							playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation takes priority over the result: even a built playlist is discarded
				// and reported as CANCELLED_EXPANDING.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Gets the expanded playlist, before it replaces the source one as
						// current.
						AudioService.onPlaylistExpanded(playlist);
						// The EXPANDED broadcast is sent before any save, so receivers see it
						// first and then either PLAYLIST_SAVED or an error.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on success. With no current playlist, or with a
				// null or empty filename, it sets ERROR_SAVING instead.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getCurrentPlaylist();
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}
