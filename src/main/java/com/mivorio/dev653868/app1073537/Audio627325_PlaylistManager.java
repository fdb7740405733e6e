/*
 * Runs playlist jobs one at a time on the IntentService worker thread and reports each outcome to
 * the app through local broadcasts. A load request reads a playlist file and checks its age; a
 * playlist it accepts becomes the static current playlist. An expand request rebuilds the current
 * playlist from four string-array resources and can then save the result, and a save request
 * writes the current playlist to a file. Each step records a PlaylistStatus in a volatile field
 * and in private shared preferences, which the static isLoading, isSaving and isExpanding checks
 * read. Cancel intents are handled in onStartCommand on the main thread, where they flag the
 * active loader and expander while a job is still running.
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

public class Audio627325_PlaylistManager extends IntentService {

	/**
	 * Must stay declared before BROADCAST_BASE and the ACTION_ constants, because static
	 * initializers run in order and those constants concatenate this value.
	 */
	private static final String ACTION_BASE = getActionPrefix();
	private static final String BROADCAST_BASE = ACTION_BASE+"broadcast.";
	// Extras use a prefix without the audio item id
	private static final String EXTRA_BASE = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_BASE+"action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE+"action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE+"action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE+"action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE+"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE+"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE+"PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE+"PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE+"ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_BASE+"FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE+"PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE+"STATUS";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE+"MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE+"SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE+"TRACK_TYPES_RES_ID";
	
	/**
	 * The status is kept in preferences so it outlives this service instance, which stops itself
	 * once its queue is empty; readStatus lets static callers see it without a running instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Static so one playlist is shared by all service instances and by static callers; load and
	 * expand replace it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	/**
	 * Loader and expander are volatile fields so a cancel handled on the main thread reaches the
	 * object that the worker thread is using at that moment.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	/**
	 * Sets the max age to 0, and loadPlaylist skips the age check for values of 0 or less, so any
	 * stored playlist is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Audio627325_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager.";
	}

	public Audio627325_PlaylistManager() {
		super("Audio627325_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING also counts as loading and as saving in the two checks below, so callers see
	 * activity during an expansion.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s==PlaylistStatus.LOADING || s==PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s==PlaylistStatus.SAVING || s==PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been saved yet; a stored value is expected to be a name
	 * written by saveStatus.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent runs jobs one after another on a single
		// worker thread, so a queued cancel would only be seen after the current job ends; the
		// intent is still passed to super and later reaches onHandleIntent, where it does nothing.
		if(intent!=null) {
			final String action = intent.getAction();
			if( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if(playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistBuilder != null) playlistBuilder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action) ) {
                setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// When the extra is absent the limit is one day: 1000*60*60*24 = 86,400,000 ms,
            	// which fits in an int.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
            	if(filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
            	} else {
                	Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                	// Cancellation is checked before the null result, so a cancelled load reports
                	// CANCELLED_LOADING and not the not-loaded broadcast.
                	if(cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (playlistBuilder!=null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                	} else if(p == null) {
                		Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(Audio627325_PlaylistManager.EXTRA_STATUS, status.name());
						i.putExtra(Audio627325_PlaylistManager.EXTRA_FILENAME, filename);
                    	broadcastManager.sendBroadcast(i);
                	} else {
                    	Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist must become current before currentPlaylist.id is read
						// below.
						setCurrentPlaylist(p);
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                    	broadcastManager.sendBroadcast(i);
                	}
            	}
            } else if (ACTION_EXPAND.equals(action) ) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Reads the static field once, so a change to it during the expansion does not
        		// alter which playlist is used.
        		final Playlist current = currentPlaylist;
        		if(current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
        		}
               	final String playlistId = current.id;
               	
            	// All four resource ids are needed, because getStringArray throws
            	// Resources.NotFoundException for an id it cannot find, such as the default 0.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
               	// An empty filename turns saving off. A null filename still passes this test, and
               	// savePlaylist then reports ERROR_SAVING.
               	final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               	Playlist p = null;
               	if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                    
               	} else {
               		final Resources res = getResources();
               		if(res != null) {
                   		// The expander is stored in the field before expand runs so that
                   		// onStartCommand or onDestroy can cancel it; the local copy is used
                   		// afterwards.
                   		playlistBuilder = new Playlist.PlaylistExpander(current.id, current.folder);
                   		Playlist.PlaylistExpander builder = playlistBuilder;
                   		if(builder != null) {
                           	String[] files = res.getStringArray(filesResId);
                           	String[] titles = res.getStringArray(titlesResId);
                           	String[] descs = res.getStringArray(descsResId);
                           	String[] types = res.getStringArray(typesResId);
                           	// The expander is built from only the id and folder, so the remaining
                           	// metadata is copied from the current playlist.
                           	builder.description = current.description;
                       		builder.imageUrl = current.imageUrl;
                       		builder.author = current.author;
                       		builder.link = current.link;
                       		p = builder.expand(files, titles, descs, types).build();
                   		}
               		}
               	}

               	// Checked before the null test, as in load, so a cancelled expansion reports
               	// CANCELLED_EXPANDING.
               	if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
               	} else {
               		if(p==null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
               		} else {
               			setStatus(PlaylistStatus.EXPANDED);
               			// Receives the expanded playlist.
               			AudioService.onPlaylistExpanded(p);
               			
               			if(p != null) {
                    		Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before its id goes
							// into the broadcast.
							setCurrentPlaylist(p);
							i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcastManager.sendBroadcast(i);
               			}
               			// Runs after the expanded broadcast, so receivers learn of the expansion
               			// before the save result arrives.
               			if(saveAfterExpand) savePlaylist(p,filename);
               		}
               	}
            } else if (ACTION_SAVE.equals(action) ) {
                setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever playlist is current; if none has been loaded or expanded,
            	// savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action) ) {
            	// Nothing to do
            }
        }
	}
	
	/**
	 * Sets SAVED and broadcasts only after save returns without an IOException; a null playlist or
	 * a null or empty filename fails at once with ERROR_SAVING. The loader is kept in playlistFile
	 * so a cancel can reach it.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if(p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
		} else {
    		setStatus(PlaylistStatus.SAVING);
    		playlistFile = new Playlist.PlaylistLoader(p);
    		if(playlistFile != null) {
    			try {
    				playlistFile.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);
    			} catch (IOException e) {
    				e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
    	            broadcastError(filename,null);
    			}
    		}
		}
	}

	/**
	 * The time is taken before loading, so the time spent reading counts toward the age. Example:
	 * with a timestamp two hours old and the one-day default, age 7,200,000 ≤ 86,400,000 gives
	 * FRESH. A timestamp in the future gives a negative age and therefore STALE. A load that is
	 * cancelled without failing leaves the status at LOADING and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// The timestamp comes from the loaded file, so the age measures how old the
					// stored playlist is, not how long the load took.
					long age = now-playlistFile.timestamp;
					if(maxAgeMillisecs<=0 || (age>=0 && age<=maxAgeMillisecs)) {
						ret = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					} else {
                        setStatus(PlaylistStatus.STALE);
					}
				} else if(playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * The field is used for broadcasts from this instance, and the preference copy for static
	 * readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
		    	// commit writes synchronously, so a readStatus call made right after sees the new
		    	// value.
		    	editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio627325_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onDestroy() {
		// No cancel is sent while the status is SAVING, which is also the status during a save
		// that follows an expansion; in other states an active load or save is marked cancelled.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()) ) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()) ) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The current status name tells receivers which kind of failure or cancel happened; filename
	 * and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio627325_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null) i.putExtra(Audio627325_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId!=null) i.putExtra(Audio627325_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
	}
}
