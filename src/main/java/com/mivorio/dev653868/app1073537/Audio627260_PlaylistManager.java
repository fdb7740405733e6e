/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers send intents carrying the private action
 * strings, for example one built by createLoadIntent. onHandleIntent dispatches on the action and
 * delegates the work to Playlist.PlaylistLoader or Playlist.PlaylistExpander. On success it hands
 * the result to AudioService and stores it in the static current playlist, which later save and
 * expand requests read. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so the static status queries work from any context. A cancel intent is acted
 * on in onStartCommand on the main thread, which flags the running loader or expander before the
 * worker thread checks them.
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

/**
 * PlaylistManager is an IntentService for loading, saving and expanding playlists.
 */
public class Audio627260_PlaylistManager
        extends IntentService {
    /**
     * Action strings are prefixed with NAMESPACE but extra keys only with PACKAGE_NAME, so code
     * that builds intents or reads broadcasts must use these exact constants rather than rebuild
     * the strings.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev653868.app1073537";
    private static final String NAMESPACE = PACKAGE_NAME + ".Audio627260";
    private static final String ACTION_PREFIX = NAMESPACE + ".PlaylistManager.";
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Names the private SharedPreferences file that holds the last status under STATUS_KEY; the
     * static status queries read the same file.
     */
    private static final String PLAYLIST_MANAGER_STATE_PREFS = NAMESPACE + ".PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * One day is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before widening
     * to long; it is used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * These results go out through LocalBroadcastManager, so only receivers registered in this
     * app's process see them.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is empty and a later save or expand intent may run in a new instance.
     */
    private static Playlist mCurrentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Only a cancel intent sets this, and nothing in this class clears it, so every later load or
     * expand handled by the same instance reports as cancelled.
     */
    private volatile boolean mWasCancelled;

    private LocalBroadcastManager mBroadcastManager;

    /**
     * Creates an Intent to load a playlist from disk.
     *
     * @param context  the context
     * @param fileName name of the playlist file
     * @return intent (can be passed to startService())
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio627260_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started with
        // this intent accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Returns the prefix shared by every command and broadcast action of this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The current playlist is kept in a static field, shared by all instances of the service.
     *
     * @param playlist the playlist to make current
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; otherwise, or if the loader throws
     * IOException, the status becomes ERROR_SAVING and an error broadcast with the file name is
     * sent. On success only the saved broadcast goes out.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Storing the loader in the field rather than a local lets onDestroy and a cancel
            // intent reach it; onDestroy leaves it alone while the status is SAVING.
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader == null) {
                return;
            }
            try {
                mLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the in-memory status, used for broadcast extras, in step with the stored copy read by
     * the static queries; saveStatus commits synchronously, so the stored value is in place before
     * the next step runs.
     */
    private void setStatus(final PlaylistStatus status) {
        mStatus = status;
        saveStatus(STATUS_KEY, status);
    }


    /**
     * Returns the playlist only when it loaded and is fresh; cancelled, failed, stale, missing or
     * unreadable files all yield null with the matching status, which onHandleIntent passes on in
     * its broadcast. Only the fresh path reaches AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                // Taking the time before the load keeps the time spent reading the file out of the
                // playlist's age.
                final long now = System.currentTimeMillis();

                mLoader.load(this, fileName);

                if (mLoader.isCancelled() || mLoader.hasFailed()) {
                    // The PlaylistLoader has been cancelled or had an error loading the playlist
                    setStatus(mLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Check how old the playlist is
                final long playlistAge = now - mLoader.timestamp;
                if (maxAgeMillisecs > 0
                        && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    // The saved playlist is older than the maximum age: the caller must do something about this
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    // The saved playlist is within the maximum age (or no maximum is set): load it
                    playlist = mLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored status, so it answers from any ContextWrapper without a running service;
     * the value is the last one written, which may come from an instance that has already
     * finished.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    /**
     * With no stored key the result is UNKNOWN; otherwise the stored name is turned back into a
     * constant with valueOf, which accepts only names of PlaylistStatus constants.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_STATE_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * commit() writes synchronously on the calling thread, and its result is ignored.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATE_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Either identifier may be null and is then left out, so the extras hold whichever of file
     * name or playlist id the failing step had, plus the current status name.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Like isExpanding, these checks need only a ContextWrapper, and they return true when the
     * stored status is one of the two named states.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio627260_PlaylistManager() {
        super("Audio627260_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, so it relies on onCreate having run first.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not marked cancelled when the service is destroyed, while a load in
        // progress or a pending or running expansion is flagged as cancelled.
        if (mStatus != PlaylistStatus.SAVING && mLoader != null) {
            if (mLoader.isLoading() || mLoader.isSaving()) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (mExpander != null) {
            if (mExpander.isPending() || mExpander.isRunning()) {
                mExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without the max-age extra gets the one-day default, unlike
                // createLoadIntent, which passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation wins over the result: even a playlist that loaded is discarded
                    // if a cancel arrived meanwhile, and an error broadcast with CANCELLED_LOADING
                    // is sent.
                    if (mWasCancelled || ((mLoader != null && mLoader.isCancelled())
                            || (mExpander != null && mExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current before the broadcast is sent, so
                            // a receiver that calls getCurrentPlaylist sees it.
                            mCurrentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when the intent is handled, not when it was
                // sent; a null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(mCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist = mCurrentPlaylist;
                if (currentPlaylist != null) {
                    // Create a Playlist instance
                    Playlist newPlaylist = null;
                    final String currentPlaylistId = currentPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag extra and a file name other than
                    // the empty string.
                    final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion started stops here, with the original
                    // playlist id in the error broadcast and mCurrentPlaylist left unchanged.
                    if (mWasCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is created from the current playlist's id and folder,
                            // and its description, image URL, author and link fields are set from
                            // the same playlist before expand is called.
                            mExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (mExpander != null) {
                                // The four arrays are read from the resource ids in the intent and
                                // passed to expand in the order files, titles, descriptions, track
                                // types.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander expander = mExpander;
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This is checked after expand returns, so a cancel that landed during
                    // expansion discards newPlaylist even if one was built.
                    if (mExpander != null && mExpander.isCancelled()) {
                        // The PlaylistExpander has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the expanded playlist;
                        // mCurrentPlaylist is swapped to the new one just after.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the current playlist is replaced before the
                            // expanded broadcast is sent.
                            mCurrentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error for the file.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        // A null result without cancellation reports ERROR_EXPANDING with the old
                        // playlist id; this includes the case where no expander was created.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                mWasCancelled = true;
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed to super and queued, and onHandleIntent takes no
        // action on it.
        return super.onStartCommand(intent, flags, startId);
    }

}
