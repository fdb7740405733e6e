/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, and keeps each
 * step's progress as a PlaylistStatus name in shared preferences so that any context can query it
 * through the static isLoading, isSaving and isExpanding helpers. Callers send LOAD, EXPAND, SAVE
 * or CANCEL intents. onHandleIntent runs the first three one at a time, while CANCEL is caught
 * earlier in onStartCommand so it can interrupt work already running. A loaded or expanded
 * playlist is stored in the static currentPlaylist, which EXPAND and SAVE read, so one must be
 * loaded or set before those actions. Results reach listeners as local broadcasts, and
 * AudioService is told about fresh and expanded playlists before listeners are.
 */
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

public class Audio627257_PlaylistManager extends IntentService {

    static final String ACTION_PREFIX          = "com.mivorio.dev653868.app1073537.Audio627257.PlaylistManager.";
    static final String BROADCAST_PREFIX       = ACTION_PREFIX + "broadcast.";
    static final String STATUS_PREFS           = "com.mivorio.dev653868.app1073537.Audio627257.PlaylistManager";
    /**
     * Status is kept in a preferences file that has the same name as STATUS_PREFS, under the
     * single key PLAYLIST_PREF_STATUS.
     */
    static final String PLAYLIST_PREFS_STATUS  = STATUS_PREFS;

    static final String PLAYLIST_PREF_STATUS = "STATUS";

    static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME     = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS       = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID  = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";

    static final String PLAYLIST_LOADED_BROADCAST    = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED_BROADCAST     = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED_BROADCAST  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    static final String EXTRA_FILES_RES_ID  = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID= "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in seconds (86,400). The LOAD path multiplies it by 1000 to get 86,400,000 ms, and
     * uses that only when the intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_SECS = 60*60*24;

    static final String ERROR_BROADCAST          = BROADCAST_PREFIX + "ERROR";

    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, so it is volatile. Only CANCEL sets it, to true, and this class never clears
     * it, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any single service instance and is shared with callers. It is
     * replaced when a load or expand broadcast is sent, or by setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;
    static public String getActionPrefix() { return ACTION_PREFIX; }

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last status written by setStatus. The error and not-loaded broadcasts put its
     * name into EXTRA_STATUS, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The max age is set to 0, which loadPlaylist treats as "accept any age", so a playlist loaded
     * through this intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio627257_PlaylistManager.ACTION_LOAD,
                                   null,
                                   context,
                                   Audio627257_PlaylistManager.class);
        intent.putExtra(Audio627257_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio627257_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Keeps the in-memory field and the stored preference in step. The field serves this instance;
     * the preference serves the static queries made from other contexts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_PREF_STATUS, status);
    }

    /**
     * EXPANDING is counted here and in isSaving, so during an expand both queries return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so the new status is stored before the next step of the
     * worker thread runs.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFS_STATUS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_PREFS_STATUS, MODE_PRIVATE);
        if (settings != null && settings.contains(PLAYLIST_PREF_STATUS)) {
            String statusName = settings.getString(PLAYLIST_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public Audio627257_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio627257_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress is allowed
        // to finish. An expander is cancelled whenever it is running or pending.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename  = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent always supplies 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                 1000l * DEFAULT_MAX_AGE_SECS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back. The expander checked here
                    // may be left over from an earlier EXPAND handled by this instance.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    }  else {
                        // Reached when loadPlaylist returned null without a cancel. The status it
                        // left (STALE, NOT_FOUND or ERROR_LOADING) goes out in the broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static currentPlaylist. If it is null, the outer else
                // reports ERROR_EXPANDING with no playlist id.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    final int filesArrayId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. If saving is requested with it,
                    // savePlaylist rejects the null and broadcasts ERROR_SAVING after the
                    // expansion succeeds.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                        false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        Resources resources = oldPlaylist != null
                                              ? getResources()
                                              : null;
                        if (resources != null) {
                            // The new expander is keyed by the old playlist's id and folder. The
                            // four metadata fields are copied over so the built playlist keeps the
                            // old description, image URL, author and link.
                            playlistExpander = new PlaylistExpander(oldPlaylist.id,
                                                                    oldPlaylist.folder);
                            if (playlistExpander != null) {
                                String[] files        = resources.getStringArray(filesArrayId);
                                String[] titles       = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes   = resources.getStringArray(trackTypesArrayId);
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.link = oldPlaylist.link;
                                // The four resource ids are resolved to string arrays. expand()
                                // returns an object whose build() produces the new playlist.
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand() takes precedence over any playlist it
                    // built.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    // Order: status EXPANDED, then AudioService, then the broadcast (which
                    // replaces currentPlaylist), then an optional save. The save moves the status
                    // on to SAVING and then SAVED or ERROR_SAVING.
                    if (newPlaylist != null)  {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told about the new playlist before listeners
                        // receive it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. A null playlist or an empty filename ends
                // in an ERROR_SAVING broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A new loader replaces the field on each call, so onDestroy and CANCEL act on the latest one.
     * The clock is read before load(), so age is measured from the start of loading. Example: max
     * age 86,400,000 and a timestamp 90,000,000 ms old gives STALE and null. A timestamp in the
     * future (negative age) is also STALE. A max age of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        playlistLoader = new PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = currentTimeMillis - playlistLoader.timestamp;
                    if (maxAgeMilliSecs <= 0 || !(age < 0 || age > maxAgeMilliSecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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
     * Only success returns early. A null playlist, a null or empty filename, or an IOException all
     * fall through to ERROR_SAVING and an error broadcast. The loader field is replaced by one
     * wrapping the playlist to be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries the current status name. The filename and playlist id are added only when they are
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ERROR_BROADCAST);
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
     * currentPlaylist is set before sending, so receivers can fetch the playlist through
     * getCurrentPlaylist; the intent carries only the filename and id.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME,      filename);
            intent.putExtra(EXTRA_PLAYLIST_ID,   playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * EXTRA_STATUS tells receivers why the load produced no playlist.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As with loading, currentPlaylist is replaced before sending, so receivers read the expanded
     * playlist from it by id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID,   playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }
}
