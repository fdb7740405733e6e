/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one Intent at a
 * time, and reports each outcome through local broadcasts named by the constants below. A load
 * reads a file through Playlist.PlaylistLoader and, if its timestamp is recent enough, makes it
 * the static currentPlaylist. An expand builds a new playlist from that current one plus
 * string-array resources via Playlist.PlaylistExpander, and may then save it. A save writes
 * currentPlaylist to a file. Each status change is kept in a field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * Context, while a cancel Intent is caught in onStartCommand on the main thread and reaches the
 * worker through volatile fields.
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

public class Audio627264_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance; it is written by a successful load or expand
     * and by setCurrentPlaylist, and read by expand and save.
     */
    static private Playlist currentPlaylist = null;    
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it and set its state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;  
    /**
     * Mirrors the value last written by setStatus; error and not-loaded broadcasts send its name
     * as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never reset here, so once true it stays true for this
     * instance.
     */
    private volatile boolean cancelled;  
    private LocalBroadcastManager broadcastManager;
    
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627264.PlaylistManager";
    public static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev653868.app1073537.Audio627264.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.";
    public static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int; used when a load Intent carries
     * no max-age extra.
     */
    private static final long DEFAULT_UP_TO_DATE_MAX_AGE_MILLISECS =  24 * 60 * 60 * 1000; // 1 day
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    

    public Audio627264_PlaylistManager() {
        super("Audio627264_PlaylistManager");
    }
    
    /**
     * Builds an explicit Intent for this service whose max age of 0 makes loadPlaylist accept the
     * file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context, Audio627264_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Must be a long literal: getLongExtra returns the default for an int extra, which would
        // turn this into the one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);     
        return intent;
    }    

    /**
     * Loads the playlist from the given {@code filename}.
     * 
     * @param filename
     *          the filename to load the playlist from
     * @param upToDateMaxAgeMillisecs
     *          the maximum age of the playlist in milliseconds to be considered up to date.  If
     *          a value less than or equal to 0 is given the playlist will be returned regardless
     *          of age, otherwise if the playlist is outside of the given maximum age null will
     *          be returned.
     */
    private Playlist loadPlaylist(String filename, long upToDateMaxAgeMillisecs) {
        Playlist result = null;
        
        // Kept in the field rather than a local so that a cancel or onDestroy on the main thread
        // can mark this load cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent reading the file does not add to the
                // computed age.
                long now = System.currentTimeMillis();                
                loader.load(this, filename);
                // Status stays LOADING here; onHandleIntent sees the cancelled loader and sets
                // CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    // We were cancelled.  Don't set status as the action that
                    // cancelled us will do that.
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example with the default limit: a file stamped two hours ago gives age
                    // 7,200,000, which is at most 86,400,000, so FRESH; a stamp ahead of now gives
                    // a negative age and STALE.
                    long age = now - loader.timestamp;
                    
                    if ((upToDateMaxAgeMillisecs <= 0) || (age >= 0 && age <= upToDateMaxAgeMillisecs)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the PLAYLIST_LOADED broadcast
                        // is sent from onHandleIntent.
                        AudioService.onPlaylistLoaded(result);  
                    } else {
                        // The given file is either not recent enough or is dated in the future
                        // so consider it stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass; a missing file is reported as NOT_FOUND, not as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }    
    
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFIX;        
    }

    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }    
    
    private void savePlaylist(Playlist toSave, String filename) {
        // A null or empty target fails at once with ERROR_SAVING and an error broadcast carrying
        // the filename, if any.
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING tells onDestroy not to cancel the loader while the file is being written.
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so a cancel arriving during the write can still reach it.
            loader = new Playlist.PlaylistLoader(toSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);                    
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }        
    }    
    
    /**
     * The field and the stored preference are updated together so instance code and the static
     * checks agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);        
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);            
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the next step and
                // before static readers query it.
                editor.commit();
            }
        }
    }            
    
    /**
     * Receivers tell the failure kind apart by EXTRA_STATUS; filename and playlist id are added
     * only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);        
    }
        
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Set before any Intent is handled, since every result is reported through this local
        // broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Unless a save is in progress, cancel a loader that is still loading or saving.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            // Sets the loader state directly, the same way onStartCommand cancels it.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }        
        
        if (expander != null) {
            // Only a pending or running expansion is cancelled; a finished one is left alone.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole request,
                // including the checks below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Absent extra means the one-day limit; 0 or less means any age is accepted.
                long upToDateMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_UP_TO_DATE_MAX_AGE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, upToDateMaxAgeMillisecs);
                    // Cancellation from any of the three sources wins over the load result and is
                    // reported as CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);                        
                    } else if (loadedPlaylist == null) {
                        Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(response);
                    } else {                        
                        if (loadedPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                        }                                  
                    }                
                }
            } else if ((ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // A local copy keeps the playlist fixed for this request even if the static is
                // replaced meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist toReturn = null;
                    // Captured now so error broadcasts can name the source playlist.
                    final String playlistId = playlistToExpand.id;

                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException otherwise, including for the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);                       
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with EXTRA_SAVE_AFTER_EXPANDING true, an empty filename skips
                    // saving, but a missing filename still asks to save and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before reading resources so a cancel sent earlier skips the
                    // expansion work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before the long expand call so onStartCommand
                            // or onDestroy can cancel it midway.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                // The expanded playlist receives the source playlist's
                                // description, image URL, author and link.
                                expander.description = playlistToExpand.description;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.author = playlistToExpand.author;
                                expander.link = playlistToExpand.link;
                                toReturn = expander.expand(files, titles, descriptions, trackTypes).build();
                            }                        
                        }                    
                    }

                    // A cancelled expansion is reported as CANCELLED_EXPANDING rather than as an
                    // error, whatever toReturn holds.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);                    
                    } else { 
                        if (toReturn == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);                    
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The playlist passed here is the expanded toReturn.
                            AudioService.onPlaylistExpanded(toReturn);

                            if (toReturn != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The expanded playlist replaces the source as current, so a later
                                // ACTION_SAVE_PLAYLIST writes the expanded one.
                                currentPlaylist = toReturn;
                                
                                result.putExtra(EXTRA_PLAYLIST_ID, toReturn.id);
                                broadcastManager.sendBroadcast(result);                
                            }                    
                            // Runs after the EXPANDED broadcast; savePlaylist then sends its own
                            // SAVED or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(toReturn, filename);
                            }
                        }
                    }
                }
            } else if ((ACTION_SAVE_PLAYLIST).equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ((ACTION_CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /* package */ static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so it reflects the last value any instance wrote, even after
        // the service has stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }    
    
    /* package */ static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /* package */ static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving as well.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that saveStatus writes; with no stored key the result
        // stays UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException unless the stored string is a PlaylistStatus
            // constant name, which saveStatus ensures by writing value.name().
            result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }        
        return result;
    }    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the Intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction(); 
            if ((ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels the loader or
                // expander if still active.
                stopSelf();
            }
        }
        // The superclass queues the Intent for onHandleIntent, where ACTION_CANCEL needs no
        // further work.
        return super.onStartCommand(intent, flags, startId);
    }    
}
