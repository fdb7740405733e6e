/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * keeps it in a field and also writes its name to SharedPreferences, so the static
 * isExpanding-style queries can read it from any ContextWrapper without a service instance. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which later expand and save
 * requests read, so those need a successful load or a setCurrentPlaylist call first. Cancel
 * requests are caught in onStartCommand on the main thread; it sets flags that the worker checks
 * after loading or expanding.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio627344_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below starts with this prefix, which getActionPrefix
     * returns; the extra keys use a different form and do not.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file; PREFERENCE_STATUS is the only key written to it.
     */
    private static final String PREFERENCE_PREFIX = "com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; each instance starts at UNKNOWN, whatever is
     * persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent loader or expander, so a main-thread cancel can reach the one the
     * worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only onStartCommand sets this, and only to true; nothing here clears it, so it stays set for
     * later intents handled by the same instance.
     */
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;

    public Audio627344_PlaylistManager() {
        super("Audio627344_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
     * maxAgeMillis > 0; without this extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filePathInAssets) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627344_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePathInAssets);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable; status is set to say
     * which, except on cancel, where it stays LOADING.
     */
    private Playlist loadPlaylist(String filePathInAssets, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist locallyLoadedPlaylist = null;
        try {
            // The time is taken before loading, so age is measured from the start of the load.
            long t0 = System.currentTimeMillis();
            loader.load(this, filePathInAssets);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long currentAge = t0 - loader.timestamp;
                // Example: with maxAgeMillis of one day (86400000) and a timestamp two days before
                // t0, currentAge is 172800000, which is over the limit, so the result is STALE; a
                // timestamp after t0 gives a negative age and is also STALE.
                if (maxAgeMillis > 0 && (currentAge < 0 || currentAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                locallyLoadedPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(locallyLoadedPlaylist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return locallyLoadedPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Empty or null input fails at once with ERROR_SAVING; otherwise the playlist is wrapped in a
     * new loader, which replaces the loader field, and written to storage.
     */
    private void savePlaylist(Playlist playlist, String filePathInStorage) {
        if (playlist == null || filePathInStorage == null || "".equals(filePathInStorage)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePathInStorage, null);
            return;
        }

        // Setting SAVING before the write makes onDestroy leave this loader running.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filePathInStorage);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filePathInStorage);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePathInStorage, null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step; callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREFERENCE_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filePathInStorage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filePathInStorage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit() blocks until the write finishes, which is acceptable here because only
                // the worker thread calls it.
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this; the filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filePathInStorage, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filePathInStorage != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filePathInStorage);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * These checks read the persisted status, not the field, so a status written before the
     * service stopped still answers them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name is not one of its constants.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREFERENCE_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so the broadcast helpers can use this field.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save in progress is not cut
        // short; an expander is cancelled only if it is pending or running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filePathInAssets = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filePathInAssets == null || "".equals(filePathInAssets)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filePathInAssets, null);
                } else { // valid file path
                    Playlist playlist = loadPlaylist(filePathInAssets, maxAgeMillis);

                    // The check runs after the load and covers the cancel flag, the loader's state
                    // and an expander left over from an earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filePathInAssets, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later EXPAND and SAVE intents read this static playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filePathInAssets);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filePathInAssets);
                        localBroadcastManager.sendBroadcast(broadcastIntent);

                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copying the static field to a local keeps the same playlist for the whole
                // expansion even if setCurrentPlaylist is called meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // A missing extra gives 0, for which Resources.getStringArray throws
                    // Resources.NotFoundException.
                    final int itemUrlsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int itemTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int itemDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int itemTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilePathInStorage = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty path turns the save off; a null path still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(expandedFilePathInStorage) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // Assigned to the field before expanding, so onStartCommand and
                                // onDestroy can cancel it while expand runs.
                                this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);

                                if (this.expander != null) {
                                    final String[] songUrls = resources.getStringArray(itemUrlsId);
                                    final String[] songTitles = resources.getStringArray(itemTitlesId);
                                    final String[] songDescriptions = resources.getStringArray(itemDescriptionsId);
                                    final String[] songTypes = resources.getStringArray(itemTypesId);

                                    final Playlist.PlaylistExpander plEx = this.expander;
                                    // The expanded playlist takes its description, image, author
                                    // and link from the source playlist.
                                    plEx.description = playlistToExpand.description;
                                    plEx.imageUrl = playlistToExpand.imageUrl;
                                    plEx.author = playlistToExpand.author;
                                    plEx.link = playlistToExpand.link;

                                    expandedPlaylist = plEx.expand(songUrls, songTitles, songDescriptions, songTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked only after expand returns, and any built result is
                    // then dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // With saving on, status goes EXPANDED, then SAVING, then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService, the broadcast and currentPlaylist all use the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedFilePathInStorage);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so the error carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static playlist; if it is null, or the path is null or empty,
                // savePlaylist changes the status to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlistToSave = currentPlaylist;
                final String filePathInStorage = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filePathInStorage);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a loader
        // or expander while the worker is still busy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf asks the service to stop; onDestroy then cancels any loader or expander
            // still active.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
