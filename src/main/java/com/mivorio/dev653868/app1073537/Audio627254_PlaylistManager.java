/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Load reads a file through Playlist.PlaylistLoader
 * and checks its age. Expand builds a new playlist from the current one plus string-array
 * resources through Playlist.PlaylistExpander, and may then save it. Save writes the current
 * playlist. The static currentPlaylist, set after a successful load or expand or by
 * setCurrentPlaylist, is what expand and save work on, so one of those must happen first. Each
 * step records a PlaylistStatus both in a field and in shared preferences, which the static
 * isLoading, isSaving and isExpanding read from other components.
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

public class Audio627254_PlaylistManager extends IntentService {
  /**
   * Set on the main thread by a CANCEL intent and read by the worker thread; volatile makes the
   * write visible across the two threads.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status, used to fill EXTRA_STATUS in broadcasts; the same value is
   * mirrored to shared preferences by setStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Shared by every instance of the service; EXPAND and SAVE operate on it, and broadcastLoaded
   * and broadcastExpanded replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * Replaced for each load and each save, so onStartCommand and onDestroy act on the most recent
   * operation only.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;

  private static final String ACTION_LOAD = "com.mivorio.dev653868.app1073537.Audio627254.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev653868.app1073537.Audio627254.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev653868.app1073537.Audio627254.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev653868.app1073537.Audio627254.PlaylistManager.action.CANCEL";

  /**
   * Extras read by onHandleIntent; FILENAME is also echoed back in the loaded, not-loaded, saved
   * and error broadcasts.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  private static final String PREFS = "com.mivorio.dev653868.app1073537.Audio627254.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";
  
  private static final String BROADCAST_PREFIX = "com.mivorio.dev653868.app1073537.Audio627254.PlaylistManager.broadcast.";

  /** broadcast intent action indicating the play list has been saved. */
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  /** broadcast intent action indicating the play list has been loaded. */
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  /** indicates that a playlist operation failed or was cancelled. */  
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  
  /**
   * Carried by loaded, expanded and expand-error broadcasts so receivers can tell which playlist
   * the result belongs to.
   */
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
  

  /*
   * Helper method that can be called by other classes to start the service. 
   */
  
  static Intent createLoadIntent(Context context, String filename) {
    // A maximum age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
    // this extra gets a one-day limit.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio627254_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public Audio627254_PlaylistManager() {
    super(Audio627254_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The cancel action is handled right away instead of waiting in the intent queue.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker, so
      // these flags are how a running job learns it must stop.
      cancelled = true;
      
      // Stop any active loading right now...
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      // Stop any active expanding right now...
      if (expander != null) {
        expander.cancel();
      }
      
      // Shut down the service.
      stopSelf();
    }

    // The cancel intent is still queued here, which is why onHandleIntent has an empty CANCEL
    // branch.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // No need to cancel the loader while saving the playlist.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An intent without this extra gets a one-day limit; createLoadIntent passes 0 instead.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        
        // If the service has been cancelled by the cancel action, do not continue processing.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        if (playlist != null) {
          broadcastLoaded(filename, playlist);
          return;
        }
        
        // Reached when loadPlaylist returned null without a cancel; status then holds NOT_FOUND,
        // STALE or ERROR_LOADING as set inside loadPlaylist.
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(resultIntent);
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so the rest of this branch uses one playlist even if another
        // thread calls setCurrentPlaylist meanwhile.
        final Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        final String playlistId = sourcePlaylist.id;
        // The four array resource ids are needed for expansion; each defaults to 0 when the intent
        // does not carry it.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns off saving here; a null filename passes this test but is then
        // rejected in savePlaylist, which reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        } else {
          final Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
            if (expander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The volatile field is read once into a local, so the setup and expand calls below
              // all use that single read.
              final Playlist.PlaylistExpander playlistExpander = expander;
              playlistExpander.description = sourcePlaylist.description;
              playlistExpander.author = sourcePlaylist.author;
              playlistExpander.imageUrl = sourcePlaylist.imageUrl;
              playlistExpander.link = sourcePlaylist.link;
              expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // The expander may have been cancelled from onStartCommand while expand ran, so the result
        // is dropped even if one was built.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (expandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        // The status is set before the listener and the broadcast run, so anything they trigger
        // that reads the status sees EXPANDED rather than EXPANDING.
        setStatus(PlaylistStatus.EXPANDED);
        // The listener, the broadcast and currentPlaylist all get the expanded playlist.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        broadcastExpanded(expandedPlaylist);
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // If no playlist has been loaded or set, currentPlaylist is null and savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Already handled in onStartCommand.
      }
    }
  }

  /**
   * Checks if a play list is being expanded. 
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    // Reads the persisted status rather than the instance field, so it works from any component
    // without a reference to the service.
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns the current play list. 
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * static method called by other classes to check if the Playlist Manager is currently loading a play list.
   * 
   * @param contextWrapper used to access the shared prefs. 
   * @return true if we're loading or expanding a play list.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    // EXPANDING counts as loading too, so callers wait for an expansion in progress as well as a
    // plain load.
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * static method called by other classes to check if the Playlist Manager is currently saving a play list.
   * 
   * @param contextWrapper used to access the shared prefs. 
   * @return true if we're saving or expanding.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    // EXPANDING also counts here, matching the expand-then-save path in onHandleIntent.
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Lets another class supply the playlist that later EXPAND or SAVE requests will use.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
    
  }

  /**
   * Writes both copies: the field for broadcasts from this instance and shared preferences for the
   * static readers.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(KEY_STATUS, status);
  }
  
  private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    
    final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // With no stored key the result stays UNKNOWN, for example before the service has ever handled
    // an intent.
    if (preferences != null && preferences.contains(KEY_STATUS)) {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus; 
  }
  
  private void putStatus(String key, PlaylistStatus status) {
    final SharedPreferences preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor preferencesEditor = preferences.edit();
      if (preferencesEditor != null) {
        preferencesEditor.putString(key, status.name());
        // commit writes synchronously, so once setStatus returns, the static readers already see
        // the new status.
        preferencesEditor.commit();
      }
    }
  }

  /**
   * Broadcast intent action indicating that the play list has been saved.
   * 
   * @param filename name of the file that the playlist was saved to.
   */
  private void broadcastSaved(String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }
  
  /**
   * Broadcast intent action indicating that loading, expanding or saving the playlist failed or was cancelled.
   * 
   * @param filename filename if this is a load or save operation.
   * @param playlistId id of the playlist if this is an expand action.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Returns null on cancel, failure, staleness, a missing file or an IO error; every case but
   * cancel sets a status, and onHandleIntent sets CANCELLED_LOADING for a cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return playlist;
    }
    
    try {
      // The clock is read before loading, so the time spent loading does not add to the playlist's
      // age.
      final long nowMillisecsSinceEpocUtc = System.currentTimeMillis();
      loader.load(this, filename);
      
      // Playlist may have been cancelled.
      if (loader.isCancelled() || loader.hasFailed()) {
        if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      
      final long playlistMillisecsSinceEpocUtc = loader.timestamp;
      final long playlistAgeMillisecs = nowMillisecsSinceEpocUtc - playlistMillisecsSinceEpocUtc;
      
      // Example: now 10,000,000 and timestamp 9,000,000 give an age of 1,000,000 ms, under the
      // one-day default of 86,400,000, so the playlist is fresh; a timestamp after now gives a
      // negative age and is also STALE; a limit of 0 skips this test.
      if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      
      playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);

      // The listener is notified here, before broadcastLoaded assigns currentPlaylist.
      AudioService.onPlaylistLoaded(playlist);
        
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Execution reaches the error lines at the end only for a null playlist, a null or empty
   * filename, or an IOException during the write.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is replaced with one wrapping this playlist, so the cancel and destroy
      // paths target the save in progress.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }

      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastLoaded(String filename, final Playlist playlist) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Assigning here makes the loaded playlist the source for the next EXPAND or SAVE request.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastExpanded(final Playlist playlist) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The expanded playlist replaces the source, so a second expand starts from this result.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
    }
  }

  /**
   * Returns the shared start of the ACTION_ and BROADCAST_ strings; the EXTRA_ keys do not begin
   * with it.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev653868.app1073537.Audio627254.PlaylistManager.";
  }
}
