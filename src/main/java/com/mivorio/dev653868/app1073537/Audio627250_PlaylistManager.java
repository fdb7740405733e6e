/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status kept in private
 * SharedPreferences. A load reads a saved playlist through Playlist.PlaylistLoader, accepts it
 * only if its timestamp is within the requested max age, and publishes it as the static current
 * playlist. An expand builds a new playlist from the current one plus four string-array resources,
 * and can save it afterwards. The static status queries read the stored status, so other
 * components can check progress without binding to the service. A cancel intent is caught in
 * onStartCommand on the main thread, where it sets volatile flags that the worker checks after
 * loading or expanding.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio627250_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share PREFIX, while extra keys use EXTRA_PREFIX, so the two sets
     * never collide; getPrefix exposes only the first.
     */
    private static final String PREFIX = "com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process see them,
	 * and each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A long in milliseconds; zero or less lets loadPlaylist accept a saved playlist of any age.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * setStatus stores the enum constant's name under this key, and readStatus turns it back with
     * valueOf.
     */
    private static final String STORE_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; a successful load or expand sets it, expand
     * and save read it, and the static getter and setter expose it.
     */
    private static Playlist s_playlist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager m_broadcastManager;

    /**
     * In-memory copy of the last setStatus value; error and not-loaded broadcasts send its name as
     * the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio627250_PlaylistManager() {
        super("Audio627250_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist saved in the given file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit 0L matters: without this extra, onHandleIntent would apply its one-day
        // default and could reject an older file as stale.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627250_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the data is
     * fresh enough; otherwise it returns null and status says why. The loader goes into the field
     * first so a cancel arriving during load can reach it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured against the time of the request
                // rather than the end of the read.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 5,000,000 and timestamp 3,200,000 give age 1,800,000, within a
                    // one-day max of 86,400,000, so the playlist is FRESH; a timestamp later than
                    // now gives a negative age and is STALE unless the max is zero or less.
                    long age = now - loader.timestamp;
                    // A max age of zero or less accepts a saved playlist of any age
                    if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled but not failed load leaves status at LOADING here;
                    // onHandleIntent then records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        s_playlist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException from the write all end in
     * ERROR_SAVING and an error broadcast naming the file. The loader wrapping the playlist is
     * kept in the field, and onDestroy does not cancel it while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field before persisting, so the broadcasts here and the static queries elsewhere
     * agree; each call writes preferences synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STORE_STATUS, status);
    }

    private void broadcastSaved (String fileName)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        m_broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * commit blocks until the value is written, so a readStatus right after sees the new status.
     */
    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager", MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putString(key, s.name());
        editor.commit();
    }

    /**
     * The status name gives the reason; file name and playlist id are added only when non-null, so
     * receivers must allow either to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        m_broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These queries read the stored status rather than the field, so they work from any context
     * and report the last stored value even when no service instance is alive.
     */
    static boolean isExpanding (ContextWrapper context)
    {
        PlaylistStatus status = readStatus (context);
        if (status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static Playlist getCurrentPlaylist() {
        return s_playlist;
    }

    /**
     * EXPANDING counts here and in isSaving, since an expand may end with a save.
     */
    static boolean isLoading (ContextWrapper context)
    {
        PlaylistStatus status = readStatus (context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static boolean isSaving (ContextWrapper context)
    {
        PlaylistStatus status = readStatus (context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    /**
     * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    private static PlaylistStatus readStatus (ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains(STORE_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(STORE_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here because every broadcast below needs it, and onCreate runs before any
        // onHandleIntent.
        m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy loading, or saving when status is not SAVING, is marked cancelled, so a
        // save started by savePlaylist is left to finish; a running or pending expander is
        // cancelled outright.
        if (Audio627250_PlaylistManager.this.status != PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String fileName = null;
                // Set before the file name is checked so isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the intent carries no max age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still dropped if a cancel arrived meanwhile.
                    if (cancelled || loader != null && loader.isCancelled() || Audio627250_PlaylistManager.this.expander != null &&
                            Audio627250_PlaylistManager.this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers calling
                            // getCurrentPlaylist get this playlist.
                            s_playlist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            m_broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status tells receivers why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        m_broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty file name; loading is not attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load, expand or
                // setCurrentPlaylist; without one it fails at once.
                Playlist oldPlaylist = s_playlist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = oldPlaylist.id;
                Playlist newPlaylist = null;
                // All four array ids must be supplied: getStringArray below throws
                // Resources.NotFoundException for an id with no array, such as the 0 default.
                int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty name; a null name passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Keeps the old id and folder, and the fields copied next carry the old
                        // playlist's metadata into the expanded one.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(files);
                            String[] trackTitles = resources.getStringArray(titles);
                            String[] trackDescriptions = resources.getStringArray(descriptions);
                            String[] trackTypesArray = resources.getStringArray(trackTypes);
                            expander.description = oldPlaylist.description;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.author = oldPlaylist.author;
                            expander.link = oldPlaylist.link;
                            newPlaylist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypesArray).build();
                        }
                    }
                }
                // Checked before success, so a cancel during expansion discards the new playlist.
                if (expander != null && Audio627250_PlaylistManager.this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    // Set before the broadcast so a receiver querying status during it sees
                    // EXPANDED, not EXPANDING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which is also published below.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the current playlist before the broadcast, so a save that
                        // follows writes the expanded version.
                        s_playlist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        m_broadcastManager.sendBroadcast(broadcastIntent);
                    }


                    // Runs after the expanded broadcast, so receivers get EXPANDED first and then
                    // either SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(s_playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is where we intercept the cancel intent
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while the worker may be busy, so cancelling
            // here acts at once instead of waiting behind the running request. cancelled stays
            // true for the rest of this instance's life.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which applies its own cancellation to
                // the loader and expander.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed to super, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
