/*
 * Runs playlist loading, expansion and saving as background work queued on an IntentService worker
 * thread, and reports each outcome to the app through local broadcasts. Each request records its
 * progress as a PlaylistStatus, both in a field and in a private SharedPreferences file, so static
 * helpers such as isLoading can read it from any Context. A successful load or expansion replaces
 * the static current playlist, which the save action and the next expansion read back. Expansion
 * can also save the result right after it is built. Cancel requests are handled in onStartCommand
 * on the main thread, which sets flags that the worker checks once a load or expansion returns.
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

public class Audio627330_PlaylistManager extends IntentService {

    /**
     * Actions dispatched in onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand,
     * and reaches onHandleIntent only as a no-op.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.action.EXPAND";


    private static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
    /**
     * The four resource-id extras name string-array resources that are read during expansion; each
     * one defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; a load intent without
     * this extra falls back to one day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Built in static initializers, so getActionPrefix must stay a plain static that returns a
     * constant; receivers must match these exact action strings.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * SharedPreferences file and key for the persisted status, stored as the enum constant's
     * name().
     */
    private static final String PERSIST_FILE_NAME = "com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager";
    private static final String PERSIST_STATUS = "STATUS";
    /**
     * Carries the status name in error and not-loaded broadcasts, so receivers can tell the cause.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; each request replaces these references.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Last status set by this instance, starting at UNKNOWN; the broadcast helpers read it, so
     * updateStatus must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, in onStartCommand; nothing in this class clears it, so it stays set
     * for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance; written by the worker thread and by
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The system creates the service through this no-argument constructor; the name is given to
     * the worker thread.
     */
    public Audio627330_PlaylistManager(){
        super("Audio627330_PlaylistManager");
    }

    /**
     * Sets max age to 0, so a saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627330_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only if the loader finishes without being cancelled or failing and the
     * data is young enough; otherwise returns null with a status explaining why. Example: with
     * maxAge 86,400,000 ms and a timestamp 90,000,000 ms before now, the age exceeds the limit, so
     * the status is STALE and null is returned. A cancelled loader leaves the status at LOADING,
     * and the caller reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAge = now - playlistLoader.timestamp;
                    // A negative age means the stored timestamp lies in the future, and that is
                    // treated as stale too.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status; no broadcast is sent here, and the caller
                // sends PLAYLIST_NOT_LOADED carrying this status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; invalid arguments and IOException both
     * fall through to ERROR_SAVING and an error broadcast. Replacing playlistLoader means a cancel
     * during the save targets this saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step; commit writes synchronously, so other
     * components see the new value once this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        persistStatus(PERSIST_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores name(); readStatus parses it back with valueOf, so renaming an enum constant makes a
     * previously stored value unreadable.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PERSIST_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Adds the filename and playlist id only when they are non-null; expansion errors pass an id,
     * load and save errors pass a filename.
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

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component, even after the service has stopped, and show the last status written.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PERSIST_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PERSIST_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PERSIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a loader that is still running is left alone so the save is
        // not marked cancelled; otherwise an active loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Only an expander that is pending or running is cancelled.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked; the invalid-filename branch
                // then overwrites it with ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after the load returns, and it overrides any
                    // loaded playlist, which is then not made current.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is set before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);

                                newIntent.putExtra(EXTRA_FILENAME, filename);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(newIntent);
                            }
                        } else {
                            // No cancellation but no playlist, for example because the data was
                            // STALE or NOT_FOUND; the status extra carries the reason.
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            newIntent.putExtra(EXTRA_STATUS, status.name());
                            newIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = getCurrentPlaylist();
                Playlist newPlaylist = null;
                boolean savePlaylist = false;
                if (oldPlaylist != null) {
                    // Captured now so that later error broadcasts carry the old playlist's id.
                    final String errorContext = oldPlaylist.id;
                    // Resources.getStringArray throws for id 0, so callers must supply all four
                    // resource extras.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        savePlaylist = true;
                    }
                    // Catches only a cancel that arrived before expansion began; the current
                    // playlist is left unchanged.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the old id and folder, and the metadata
                                // fields below are copied from the old playlist.
                                playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = oldPlaylist.description;
                                    playlistExpander.author = oldPlaylist.author;
                                    playlistExpander.link = oldPlaylist.link;
                                    playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                    // The four arrays are read as parallel lists of track data.
                                    newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrived during expansion discards the result and reports with
                    // the old playlist's id.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorContext);
                    } else {
                        if (newPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the new playlist, which also becomes the
                            // current playlist below.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast, as in the load path.
                                setCurrentPlaylist(newPlaylist);

                                newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                                broadcastManager.sendBroadcast(newIntent);
                            }
                            // Runs after the expanded broadcast, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING, and receivers get both
                            // broadcasts.
                            if (savePlaylist) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            // Reached when the expander produced no playlist.
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, errorContext);
                        }
                    }
                } else {
                    // With no current playlist there is no id to report, so both context extras
                    // are left out.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even when the arguments turn out invalid; savePlaylist then
                // replaces it with ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The worker observes this state through the loader's isCancelled check once load
                // returns.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // Queues the intent for onHandleIntent; cancel intents are queued as well and hit the
        // empty branch there.
        return super.onStartCommand(intent, flags, startId);
    }
}
