package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev653868.app1073537.Playlist.PlaylistExpander;
import com.mivorio.dev653868.app1073537.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Cancel
 * requests are acted on in onStartCommand instead, so they can interrupt work already running.
 * Status is persisted after each step so static callers can query it without binding.
 */
public class Audio627244_PlaylistManager extends IntentService {
    
    private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager.";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX
            + "broadcast.";

    /**
     * Prefix for intent actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    private static final String KEY_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.";
    
    private static final String KEY_PREFS_NAME = "com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * An extra for use with {@link #ACTION_LOAD}.
     */
    public static final String EXTRA_FILENAME = KEY_PREFIX + "extra.FILENAME";
    /**
     * An extra for use with {@link #ACTION_LOAD}.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * An extra for use with {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_FILES_RES_ID = KEY_PREFIX + "extra.FILES_RES_ID";
    /**
     * An extra for use with {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_TITLES_RES_ID = KEY_PREFIX + "extra.TITLES_RES_ID";
    /**
     * An extra for use with {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * An extra for use with {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * An extra for use with {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * An extra used with {@link #ACTION_PLAYLIST_LOADED} or {@link #ACTION_PLAYLIST_NOT_LOADED}.
     */
    public static final String EXTRA_STATUS = KEY_PREFIX + "extra.STATUS";
    /**
     * An extra used with {@link #ACTION_PLAYLIST_LOADED} or {@link #ACTION_PLAYLIST_NOT_LOADED}.
     */
    public static final String EXTRA_PLAYLIST_ID = KEY_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * An action to load the playlist saved in the specified file.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    /**
     * An action to expand the shared playlist according to the extras specified.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    /**
     * An action to save the shared playlist to file. The filename to save to must be specified.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /**
     * An action to cancel any operations currently being performed on this service. Any options
     * in the new intent will be ignored.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * A broadcast action to inform receivers that a playlist has been loaded and a reference to it
     * stored in the shared playlist. Includes details of the file it was loaded from and the loaded
     * playlist ID in the extras with {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}
     * respectively.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    
    /**
     * A broadcast action to inform receivers that a playlist has not been loaded (i.e. the load
     * request failed in some way). Includes details of the file it was being loaded from in the
     * extras with {@link #EXTRA_FILENAME}. The status of this service is available in the
     * {@link #EXTRA_STATUS} extra if required.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    /**
     * A broadcast action to inform receivers that the shared playlist has been expanded. The ID
     * of the playlist can be found in the extras with {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    /**
     * A broadcast action to inform receivers that the shared playlist has been saved to the file
     * specified in the extras with {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * A broadcast action to inform receivers that an error has occurred and that the current
     * operation has been cancelled. The current status of the manager may be found in the
     * extras under {@link #EXTRA_STATUS}. The broadcast may also include the filename of the
     * file being load from / saved to in the extras under {@link #EXTRA_FILENAME}. If this is
     * an expand operation then the current shared playlist's ID will be in
     * {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    

    /**
     * A reference to the shared playlist after an {@link #ACTION_LOAD}
     * or {@link #ACTION_EXPAND} operation.
     */
    private static Playlist sharedPlaylist;
    
    /**
     * The shared playlist.
     */
    /* package */ static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    
    /* package */ static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    
    /**
     * Set internally if the {@value #ACTION_CANCEL} intent is received, to prevent
     * any further processing being performed on other intents.
     */
    private volatile boolean cancelled;

    public Audio627244_PlaylistManager() {
        super(Audio627244_PlaylistManager.class.getSimpleName());
    }

    /* package */ static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627244_PlaylistManager.class);
        intent.putExtra(Audio627244_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off in loadPlaylist, so this intent loads the file
        // however old it is.
        intent.putExtra(Audio627244_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file and passes it to the audio service. When
     * {@code maxAgeMilliSecs} is positive, a playlist older than that is not loaded.
     *
     * @param filename the name of the file to load from.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long creationTime = loader.timestamp;
                    
                    long ageMilliSecs = currentTime - creationTime;
                    // A non-positive limit accepts any age. Otherwise a negative age (saved time
                    // after the current time) counts as stale, as does anything older than the
                    // limit.
                    if ((maxAgeMilliSecs <= 0) || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs ))) {
                        playlist = loader.getPlaylist(this);
                        // Status becomes FRESH before the audio service is told, so a status query
                        // made from that callback already sees FRESH.
                        setStatus(PlaylistStatus.FRESH);
                        
            
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException exc) {
                // A missing file is reported as NOT_FOUND rather than as a load error. The caller
                // then broadcasts PLAYLIST_NOT_LOADED with that status.
                setStatus(PlaylistStatus.NOT_FOUND);
                
            } catch (final IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * The volatile field serves this instance. The stored copy is what readStatus and the static
     * isLoading/isSaving/isExpanding checks see.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }
    
    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(KEY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        
        if (playlist != null) {
            if ((filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
        
                loader = new PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        success = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (final IOException exc) {
                        exc.printStackTrace();
                        success = false;
                    }
                }
            }
        }

        
        // Every failure path ends here, including a null playlist, a null or empty filename, and
        // an IOException. Each one yields ERROR_SAVING plus an ERROR broadcast, which carries the
        // filename when one was given.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);            
            broadcastError(filename, null);
        }
        
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write is not cut short. The
        // expander is still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;        
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancel takes
            // effect while the worker thread is busy. The volatile fields carry the flags across
            // threads.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;        
                }
                if (expander != null) {
                    expander.cancel();
                }
                // cancelled is never reset, so every intent still queued on this instance is
                // treated as cancelled.
                stopSelf();
            }
        }
        
        // The cancel intent is still queued by super. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((playlistFilename == null) || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    
                    // A cancel from any source turns the result into CANCELLED_LOADING, even if a
                    // playlist was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                                ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            // Save in shared play list.
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The shared playlist is replaced before the broadcast, so
                                // receivers reading getSharedPlaylist() get the new one.
                                sharedPlaylist = playlist;
            
                                loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            
                            
                        }
                    }
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    
                    // Expansion works on the playlist set by an earlier load. Without one, the
                    // request ends as ERROR_EXPANDING with no ID in the broadcast.
                    final Playlist playlist = sharedPlaylist;
                    if (playlist != null) {
                        final String playlistId = playlist.id;
                        final Resources resources = getResources();
                        
                        // Each resource ID extra is expected to name a string array. The four
                        // arrays go to addTracks together.
                        final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String destFilename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty destination name turns saving off. A null name leaves the flag
                        // as given, and savePlaylist then reports ERROR_SAVING.
                        final boolean saveAfterExpanding = "".equals(destFilename)
                        		? false
                                : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        
                        Playlist expandedPlaylist = null;
                        // A cancel received before this point skips expansion, and
                        // expandedPlaylist stays null.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        } else {
        
                            String[] streamUrls = {};
                            String[] titles = {};
                            String[] descriptions = {};
                            String[] mediaTypes = {};
                            
                            if (playlist != null) {
                                
                                if (resources != null) {
                                    expander = new PlaylistExpander(playlist.id, playlist.folder);
                                    if (expander != null) {
                                        
                                        streamUrls = resources.getStringArray(filesId);
                                        titles = resources.getStringArray(titlesId);
                                        descriptions = resources.getStringArray(descriptionsId);
                                        mediaTypes = resources.getStringArray(trackTypesId);

                                        
                                        expander.description = playlist.description;
                                        expander.imageUrl = playlist.imageUrl;
                                        expander.author = playlist.author;
                                        expander.link = playlist.link;
                                        expandedPlaylist = expander.expand(streamUrls, titles, descriptions, mediaTypes).build();
                                    }
                                }
                            }
                        }
            
                        // A cancelled expander wins over a result, so a partly built playlist is
                        // never published.
                        if ((expander != null) && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            if (expandedPlaylist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                
                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                
                                if (expandedPlaylist != null) {
                                    Intent intentExpanded = new Intent();
                                    intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                                    intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                    
                                    // The shared playlist is replaced before the broadcast, so
                                    // receivers see the expanded playlist under the broadcast ID.
                                    sharedPlaylist = expandedPlaylist;
                                    
                                    intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                    broadcastManager.sendBroadcast(intentExpanded);
                                }
                                
                                
                                // Saving runs only after EXPANDED has been broadcast. A save
                                // failure then arrives as a separate ERROR broadcast.
                                if (saveAfterExpanding) {
                                    savePlaylist(expandedPlaylist, destFilename);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);        
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);        
                    }
                } else {
                    
                    if (ACTION_SAVE.equals(action)) {
                        // SAVING is set again inside savePlaylist, but only when the playlist and
                        // filename are present.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(sharedPlaylist,
                                intent.getStringExtra(EXTRA_FILENAME));
                    } else {
                        if (ACTION_CANCEL.equals(action)) {
                            // Cancellation is handled in onStartCommand().
                        }
                    }
                }
            }
        }
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name is always included, so receivers can tell which operation
        // failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A missing key yields UNKNOWN. Stored names must match a PlaylistStatus constant, or valueOf
     * throws IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs =
                    context.getSharedPreferences(KEY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                resultStatus =
                    PlaylistStatus.valueOf(
                            prefs.getString(KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return resultStatus;
    }
    

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
     * save.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.EXPANDING);
    }
}
