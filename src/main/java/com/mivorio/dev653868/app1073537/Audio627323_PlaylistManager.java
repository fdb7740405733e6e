/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action. LOAD reads a file
 * through Playlist.PlaylistLoader and checks its age; EXPAND builds a new playlist from the static
 * current playlist plus four string-array resources; SAVE writes the current playlist. Every
 * status change goes through setStatus, which stores it in a volatile field and in private shared
 * preferences, so the static is…Expanding helpers can query it from any context. CANCEL is handled
 * at once in onStartCommand, which flags the active loader or expander for the worker's later
 * checks.
 */
package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627323_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance. EXPAND and SAVE read it. A successful load or
     * expansion replaces it, and setCurrentPlaylist can set it directly.
     */
    private static Playlist currentPlaylist;

	public Audio627323_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio627323_PlaylistManager");
	}

    /**
     * Sets maxAge to 0, which turns off the age check in loadPlaylist because only a positive
     * maxAge rejects a file. Without the extra, onHandleIntent would use a one-day default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627323_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns null unless the loader finishes neither cancelled nor failed and the file's
     * timestamp passes the maxAge test. Along the way it sets STALE, FRESH, NOT_FOUND or
     * ERROR_LOADING. A cancelled load leaves the caller's LOADING status for onHandleIntent to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            try {

                // Taken before load, so the measured age does not include the time spent loading.
                long timestamp = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {

                    // Example: with the default maxAge of 86,400,000 ms and a file stamped
                    // 90,000,000 ms ago, timediff exceeds maxAge, the status becomes STALE, and
                    // null is returned.
                    long timediff = timestamp - playlistLoader.timestamp;

                    // A positive maxAge rejects saved playlists that are older or dated in the future.
                    if (maxAge > 0 && (timediff < 0 || timediff > maxAge)) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                    }
                } else if (playlistLoader.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {

                // FileNotFoundException extends IOException, so this catch must come before the
                // general one. That order lets a missing file report NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {

                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The BROADCAST_ and ACTION_ constants start with this prefix. The EXTRA_ constants use a
     * shorter one.
     */
    public static String getActionPrefix() {

        return "com.mivorio.dev653868.app1073537.Audio627323.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING with an error broadcast and
     * writes nothing. Otherwise a loader is wrapped around the given playlist and saved, ending in
     * SAVED plus a saved broadcast, or ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader != null) {

            try {

                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field feeds EXTRA_STATUS in error and not-loaded broadcasts. The persisted copy is what
     * readStatus and the static queries see.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the enum's name() so readStatus can parse it back with valueOf. commit writes
     * synchronously, so the new value is on disk before setStatus returns.
     */
    private void saveStatus(String name, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so receivers can tell which operation failed and how.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The static queries read the persisted status rather than a live instance, so callers need
     * only a ContextWrapper and no binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not the name of a PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Created here because onCreate runs before any onStartCommand or onHandleIntent call that
        // sends broadcasts.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {

        // While the status is SAVING the loader is not marked cancelled, so a save in progress is
        // not flagged. An expander that is pending or running is cancelled either way.
        if (status != PlaylistStatus.SAVING) {

            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {

                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {

            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. It applies only when the
                // intent has no max-age extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loadPlaylist returns, so a cancel that arrived during the load
                // overrides any result and reports CANCELLED_LOADING.
                if (cancelled  || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast goes out, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {

                    // EXTRA_STATUS carries whatever loadPlaylist set, such as STALE or NOT_FOUND,
                    // so receivers learn why no playlist came back.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, so a successful LOAD or a
                // setCurrentPlaylist call must come first.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = playlist.id;

                // All four ids must name string-array resources. Absent extras default to 0, and
                // getStringArray throws Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int audioTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still passes this test and
                // is reported as ERROR_SAVING later by savePlaylist's guard.
                boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else if (playlist != null) {

                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the source id and folder. The metadata copied below
                        // carries description, image, author and link over into the built
                        // playlist.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                        if (playlistExpander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] audioTypes = resources.getStringArray(audioTypesResId);

                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;

                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, audioTypes).build();
                        }
                    }
                }

                // A CANCEL handled in onStartCommand can arrive during expand, so the expander's
                // flag is checked only after it returns.
                if (((playlistExpander != null) && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives expandedPlaylist, the playlist after expansion.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before broadcasting, so receivers and later SAVE requests use
                        // the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {

                        savePlaylist(expandedPlaylist, filename);
                    }


                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Reads the static current playlist. If none has been loaded or expanded,
                // savePlaylist's guard reports ERROR_SAVING.
                savePlaylist(this.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Handled in onStartCommand.
            }
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();
            // CANCEL has to act here. onStartCommand runs immediately on the main thread, while
            // onHandleIntent would queue the intent behind the running request.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistLoader != null) {

                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions of the local broadcasts sent by this service.
     */
    public static final String BROADCAST_PLAYLIST_LOADED             = "com.mivorio.dev653868.app1073537.Audio627323.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED         = "com.mivorio.dev653868.app1073537.Audio627323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED              = "com.mivorio.dev653868.app1073537.Audio627323.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED           = "com.mivorio.dev653868.app1073537.Audio627323.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR                       = "com.mivorio.dev653868.app1073537.Audio627323.PlaylistManager.broadcast.ERROR";

    /**
     * Request actions accepted by onHandleIntent and onStartCommand.
     */
    public static final String ACTION_LOAD                           = "com.mivorio.dev653868.app1073537.Audio627323.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE                           = "com.mivorio.dev653868.app1073537.Audio627323.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND                         = "com.mivorio.dev653868.app1073537.Audio627323.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL                         = "com.mivorio.dev653868.app1073537.Audio627323.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by requests and broadcasts.
     */
    public static final String EXTRA_FILENAME                        = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS                          = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID                     = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING            = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS               = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each of these extras holds a resource id for one of the string arrays passed to the
     * expander.
     */
    public static final String EXTRA_FILES_RES_ID                    = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID                   = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID             = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID              = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the private preferences file and the key under which setStatus persists the status.
     */
    public static final String PREF_PREFIX = "com.mivorio.dev653868.app1073537.Audio627323.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
}
