/*
 * Drives an audio playlist screen: it builds or loads a playlist, binds to a playback service and
 * a cache service, and mirrors their state in a seek bar, play and pause buttons, a title line and
 * a list of tracks. A playlist whose resource arrays need expanding is loaded or expanded by a
 * background playlist manager, and the result comes back as a local broadcast to
 * PlaylistManagerReceiver; otherwise the playlist is built inline in onCreate. Playback state
 * reaches the screen through AudioServiceReceiver. Binding starts in onStart and ends in onStop,
 * and each time the cache service connects, a CacheSyncTask reconciles cache entries with files on
 * disk and with the current track. Per-row context menu actions lead to ringtone setting (behind
 * write-settings and storage permission steps), sharing, a track info dialog and cache downloads.
 */
package com.mivorio.dev653868.app1073537;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev653868.app1073537.AudioService.PlaybackState;
import com.mivorio.dev653868.app1073537.CacheItem.CacheState;
import com.mivorio.dev653868.app1073537.Playlist.AdvanceReason;
import com.mivorio.dev653868.app1073537.Playlist.RepeatMode;
import com.mivorio.dev653868.app1073537.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, its own item click listener
 * for list rows and its own context menu builder for each row. The PlaylistAdapter receives this
 * activity for all three roles when refreshAdapter creates it.
 */
public class Audio627220 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Built once in the static initializer and shared by every instance; the only use shown is
     * isParentReachable.
     */
    private static ActivityHelper themeResolver;
    private int toolbarColor;
    private static boolean restartEnabled = true;
    /**
     * -1 means the app name resource has not been resolved yet. onCreate fills it once through
     * AppIconHelper, and the share actions use it for the fallback "listening to" text when a
     * track gives no text.
     */
    int appNameId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track placeholder to decide whether service text
     * may overwrite the title.
     */
    private String statusText;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * dialog's scroll view, and onPrepareDialog reapplies it after layout so a rotated screen
     * reopens the description at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the sections of the track info dialog. showTrackInfo fills them,
     * onPrepareDialog hides any section whose string is null or empty, and all of them go through
     * the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is fetching. It is set before showDialog(3) and cleared
     * whenever the fetch ends, fails or is cancelled, so a non-null value in a saved bundle means
     * a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask metadataTask;
    /**
     * Uri compared by hasNewBadHtml: a live stream whose uri equals this value skips the network
     * fetch and shows basic info. The volatile keyword makes a write from any thread visible to
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It selects the
     * load-through-manager path in onCreate, makes onStop save the playlist, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spin was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays the spin once the item is found. needRefreshAction decides
     * whether the menu keeps the refresh item at all.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession pendingLoader;
    /**
     * -1 in both fields means no ringtone request is waiting. Between a permission prompt or
     * settings screen and its result, they hold the request code (1 ringtone, 2 notification, 3
     * alarm) and the row index the request applies to.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast toast;
    private AudioService audioService;
    /**
     * serviceBound turns true only in the connection callback, while bindRequested turns true as
     * soon as bindService is called. Checking both in onStart stops a second bind while the first
     * connection is still pending; onStop clears both after unbinding.
     */
    private boolean serviceBound;
    /**
     * The controls are tinted with these two colors. Both hold the constructor's default until
     * applyToolbarTheme derives them from the toolbar theme or from a swatch.
     */
    private int primaryColor;
    private int secondaryColor;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean bindRequested;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    private boolean showShareAction;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible;
    /**
     * Created on the thread that constructs the activity, which for an activity is the main
     * thread. Task callbacks post dialog removal and dialog display through it so that those steps
     * run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. The first of
     * onServiceConnected or refreshAdapter to see both a playlist and a service consumes it and
     * resets it to -1, so the track starts at most once.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    private Runnable progressUpdater;

    static {
        themeResolver = new ActivityHelper();
    }

    /**
     * Sets the defaults and builds the two service connections and the two runnables. Nothing here
     * touches views or services; all of that waits for onCreate and onStart.
     */
    public Audio627220() {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = 0xdfffffff;
        this.secondaryColor = 0xdfffffff;
        this.serviceBound = false;
        this.bindRequested = false;
        this.showRingtoneMenu = true;
        this.showNotificationMenu = true;
        this.showAlarmMenu = true;
        this.showShareMenu = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder is the app's ServiceBinder, which holds a reference to the running
                // service. The checks below test audioService for null before using it.
                Audio627220.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio627220.this.serviceBound = true;
                // The controls are refreshed first so that the blink decision below acts on views
                // that already show the service's state.
                Audio627220.this.updatePlayerUi();
                if (Audio627220.this.audioService != null && Audio627220.this.isPlayingPlaylist() && Audio627220.this.audioService.getState() == PlaybackState.Paused) {
                    Audio627220.this.startBlink();
                }
                // Reconciles the screen's playlist with the one the service holds. A service with
                // no playlist or an empty one receives this screen's list, without autoplay. A
                // service already holding the same playlist is kept as it is, and the screen
                // adopts the service's instance so the current index and player state shown match
                // the service. A service holding a different playlist is left untouched.
                if (Audio627220.this.playlist != null && Audio627220.this.audioService != null) {
                    Playlist currentPlaylist = Audio627220.this.audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        Audio627220.this.audioService.setPlaylist(Audio627220.this.playlist);
                        Audio627220.this.audioService.startIndex = 0;
                        Audio627220.this.audioService.setAutoPlay(false);
                    } else if (Audio627220.this.playlist.isSamePlaylist(currentPlaylist)) {
                        Audio627220.this.playlist = currentPlaylist;
                        Audio627220.this.audioService.startIndex = 0;
                        Audio627220.this.audioService.setAutoPlay(false);
                        // Once the screen adopts the service's instance, the adapter must be
                        // pointed at it as well, or the rows would keep drawing the old object's
                        // current-track highlight.
                        RecyclerView.Adapter adapter = Audio627220.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
                        }
                    }
                    // An explicit AutoPlayTrack index takes precedence over autoPlayPending. For
                    // example, a launch with AutoPlayTrack 3 calls playTrackAt(3), then resets
                    // both flags so refreshAdapter does not start playback a second time.
                    if (Audio627220.this.autoPlayTrack >= 0) {
                        Audio627220.this.playTrackAt(Audio627220.this.autoPlayTrack);
                        Audio627220.this.autoPlayTrack = -1;
                        Audio627220.this.autoPlayPending = false;
                    } else if (Audio627220.this.autoPlayPending) {
                        Audio627220.this.playTrackAt(0);
                        Audio627220.this.autoPlayPending = false;
                    }
                }
                // Called after the service is set because getShuffleMode and getRepeatMode can
                // fall back to the service's modes when nothing else supplies them.
                Audio627220.this.updateModeButtons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio627220.this.serviceBound = false;
            }
        };
        // On connect, the cache service selects the shared cache file and merges this screen's own
        // cache file into it. Only after both calls does the sync task start, so the task reads
        // entries after the merge.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio627220.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio627220.this.cacheBound = true;
                Audio627220.this.audioCacheService.selectCache("audio_cache.dat");
                Audio627220.this.audioCacheService.mergeCachedFile("Audio627220_cache.dat");
                // The task reads the playlist and both services through its activity field, so the
                // field must be set before execute hands work to the background thread.
                Audio627220.this.cacheTask = Audio627220.this.new CacheSyncTask();
                Audio627220.this.cacheTask.activity = Audio627220.this;
                Audio627220.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio627220.this.cacheBound = false;
                // Dropping the cache binding also drops the loader reference.
                Audio627220.this.pendingLoader = null;
            }
        };
        // Each tick flips the current-time view between visible and invisible, giving a
        // blink while paused.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio627220.this.currentTimeView != null) {
                    if (Audio627220.this.blinkVisible) {
                        Audio627220.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio627220.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio627220.this.blinkVisible = !Audio627220.this.blinkVisible;
                }
            }
        });
        // Polls the playback position once per second while the service plays. It reposts itself
        // only while isPlaying is true, so the chain ends by itself on pause or stop, and
        // updatePlayerUi starts a new chain when playback is seen again. A position of -1 is shown
        // as 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio627220.this.audioService != null && Audio627220.this.seekBar != null) {
                    int position = Audio627220.this.audioService.getPosition();
                    if (position != -1) {
                        Audio627220.this.seekBar.setProgress(position);
                        Audio627220.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio627220.this.seekBar.setProgress(position);
                        Audio627220.this.setCurrentTimeText("0:00");
                    }
                    if (Audio627220.this.audioService.isPlaying()) {
                        Audio627220.this.seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };
    }

    /**
     * Compares with the "mounted" state, which is Environment.MEDIA_MOUNTED; any other state, such
     * as read-only or removed, counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of
     * PHONE_TYPE_NONE (no radio) returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Holds only when the service exists and carries the same playlist as this screen. Most UI
     * updates are gated on this, so playback started from another playlist does not drive this
     * screen's seek bar, buttons or title.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The playlist is handed to the manager through its static setter, not through the intent;
     * only the action and the file name travel in the intent. The manager reports the outcome with
     * a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager.action.SAVE", null, this, Audio627220_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627220_playlist.json");
        Audio627220_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Returns the lower-cased activity type followed by "_event", which is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627220_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, passing "material" as the theme family.
        return themeResolver.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: controls, list, restored state, and then the playlist
     * through one of three paths. The playlist manager may already be busy loading or expanding,
     * the track arrays may need expanding (load through the manager), or the playlist may be built
     * inline from resource arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627220_activity_title);
        // Inflates the music controls into the stub. An inflated id of -1 (View.NO_ID) leaves the
        // inflated root's own id in place, and the stub is hidden when inflation yields nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached, then registered with this activity
        // as its click listener. A missing button is skipped, so layouts without some controls
        // still work.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, which allows the fixed-size
        // optimisation.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if (this.appNameId == -1) {
            this.appNameId = AppIconHelper.getAppNameResId(this);
        }
        // On recreation the track info state, the title, the refresh flags and expandability all
        // come back from the bundle. restoringTrackInfo is true when the info dialog was open or a
        // fetch was in flight, and it changes the load age used below.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo || this.pendingTrackInfoItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch. A recreated activity still has the
        // same intent, and reading it again would restart the track after every rotation.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Taken only when the manager is neither loading nor expanding; otherwise its pending
        // result will arrive as a broadcast and a second request would duplicate it.
        if (!Audio627220_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio627220_track_types, R.array.Audio627220_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age passed to the manager is 0 while track info is shown or
                // restored, and 86400000 ms (24 hours) otherwise. For example, a cold start with
                // no dialog sends 86400000.
                long maxAge = (this.showingTrackInfo || restoringTrackInfo) ? 0 : 86400000;
                Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager.action.LOAD", null, this, Audio627220_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627220_playlist.json");
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // The inline path builds the playlist from four parallel resource arrays (files,
                // titles, descriptions, types). It applies the saved shuffle and repeat modes,
                // uses the class name as the playlist id, and attaches the adapter at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio627220/playlist_2";
                Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Audio627220_track_files, R.array.Audio627220_track_titles, R.array.Audio627220_track_descriptions, R.array.Audio627220_track_types);
                withResources.kind = Playlist.PlaylistKind.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.id = getClass().getName();
                this.playlist = withResources.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; a
            // recreated activity already restored it from the bundle. A running expansion restarts
            // the refresh spinner so the UI matches the manager's work.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio627220_track_types, R.array.Audio627220_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio627220_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        // The display rotation is recorded now; it stays -1 when there is no default display.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to take its colors from the toolbar theme until a swatch
        // arrives through onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * With color -1, the primary color comes from the text color of the toolbar_theme attribute.
     * If that attribute resolves to 0, the previous primary color stays. Any other value becomes
     * the primary color directly. The secondary color starts equal to the primary and is then
     * derived from the theme. The primary color tints play, pause, prev, next, the title and both
     * times; the secondary tints the shuffle and repeat indicators, which switch to the primary
     * color when active.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int contentSwatch) {
        // A swatch of -1 means no toolbar color, so the controls' background is left as it is.
        // contentSwatch is passed on unchanged, and -1 there makes applyToolbarTheme fall back to
        // the theme.
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(contentSwatch);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * The player type is reread from preferences on every start. The playback service is bound
     * with player type 0. The cache service is both started and bound, so it keeps running after
     * onStop unbinds it. Receivers are registered here, and the controls are refreshed with the
     * service reference currently held; onServiceConnected refreshes them again once the bind
     * completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when absent; onStop unregisters and nulls the service
        // receivers so the next start registers again, and onDestroy the playlist one.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each pause stores the list scroll position, the player state and the current track index in
     * the activity's private preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases the bind, the service receivers and cached views. The playlist receiver stays until
     * onDestroy, so a result that comes while the screen is away is not lost.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving, or expanding; expandPlaylist asks
        // the manager to save after expanding.
        if (this.playlistExpandable && !Audio627220_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling lets the sync loop end early, because it checks isCancelled before each item,
        // and it keeps onPostExecute from touching the adapter after the screen has stopped.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        // Cached title and seek bar views are dropped so the next start looks them up again. The
        // current-time and total-time views stay cached.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The metadata fetch is cancelled and its item cleared, so a late callback finds no
        // pending state. The playlist receiver is unregistered only here, and the service
        // reference is dropped last.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackInfoItem = null;
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Looks up the seek bar again on every call, since onStop clears it. Without a service or
     * without this screen's playlist playing, every control is reset to an idle state. Otherwise
     * the seek bar is enabled and, once the service is prepared, filled from it. For example, a
     * prepared track at position 65000 with duration 180000 gets max 180000 and progress 65000,
     * and both times are formatted.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                // In the idle case the rows are redrawn as well, so a highlight left from earlier
                // playback disappears.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view is
                // cached, no status exists, or the status is the no_track placeholder. An error
                // message or stream text set by a broadcast therefore stays visible.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the one-second poll chain from progressUpdater.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every call. Only drags by the user seek, and
            // only while this screen's playlist plays; the time text follows the thumb in either
            // case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio627220.this.audioService != null) {
                        if (Audio627220.this.isPlayingPlaylist()) {
                            Audio627220.this.audioService.seekTo(progress);
                        }
                        Audio627220.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * If the refresh menu item exists, its action view is expanded and no pending flag is kept.
     * Before the menu is created, refreshSpinning records the request so onCreateOptionsMenu can
     * start the spin.
     */
    private void startRefreshAnimation() {
        boolean spinning = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            spinning = false;
        }
        this.refreshSpinning = spinning;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Scrolls to the index saved by saveListState in the activity's private preferences; without a
     * saved index, it scrolls to the top (index 0).
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1 from the layout
     * manager). With a playlist, it also saves the player state name and the current index. commit
     * writes synchronously before returning.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = 0;
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible != -1) {
                listIndex = firstVisible;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use with this activity as context and as both listeners, and
     * later just swaps in the current playlist. It then restores the scroll position and consumes
     * any pending autoplay.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio627220));
            } else {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean isSameAs;
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. A paused track of this playlist is not restarted, and playback that is
                // already running is not interrupted. For example, if another screen's list is
                // playing, nothing starts, but autoPlayTrack is still reset to -1.
                if (this.autoPlayTrack >= 0) {
                    isSameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    isSameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
                        playTrackAt(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Precedence runs from the saved preference to the playlist, then the service, then OFF.
     * loadRepeatMode falls back to OFF's name when nothing is stored, so it returns null only when
     * no preferences object is available; only then do the later sources decide.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = RepeatMode.OFF;
        RepeatMode savedMode = loadRepeatMode();
        if (savedMode != null) {
            return savedMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        return this.audioService != null ? this.audioService.getRepeatMode() : repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default and the final
     * fallback.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        ShuffleMode savedMode = loadShuffleMode();
        if (savedMode != null) {
            return savedMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        return this.audioService != null ? this.audioService.getShuffleMode() : shuffleMode;
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. Code and track
     * are kept in fields so the permission result or the rationale dialog can finish the job.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission there are two paths. If a rationale is due, a dialog explains
        // the request first. Otherwise the system prompt opens directly, with the request code
        // reused as the permission request code so onRequestPermissionsResult can map it back to a
        // ringtone type.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button keeps the pending request to pass into the
                        // permission prompt.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio627220.this.pendingRequestCode = -1;
                                Audio627220.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when the button is clicked, so the
                                // value stored on entry to this method is the one sent with the
                                // permission prompt.
                                ActivityCompat.requestPermissions(Audio627220.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio627220.this.pendingRequestCode);
                                return;
                            default:
                                Audio627220.this.pendingRequestCode = -1;
                                Audio627220.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio627220.this.pendingRequestCode = -1;
                        Audio627220.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // With the permission already held, the action runs immediately, and the pending request
        // is cleared because no callback will finish it.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Stores the request and explains why settings access is needed. The positive button opens the
     * system write-settings screen for this app's package with request code 50, and
     * onActivityResult resumes the request from the stored fields when that screen returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio627220.this.pendingRequestCode = -1;
                        Audio627220.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                        Audio627220.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio627220.this.pendingRequestCode = -1;
                        Audio627220.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio627220.this.pendingRequestCode = -1;
                Audio627220.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks storage, playlist, item, live stream and telephony in that order, and shows a toast
     * for the first that fails. The ringtone type needs telephony; notification and alarm sounds
     * do not.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                // An index outside the playlist yields a null item and so the could-not-get-item
                // toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without telephony, only the ringtone type is refused; notification and alarm
                    // sounds go ahead. The service receives the item, the playlist folder and the
                    // ringtone type.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * statusText is stored even when the view is missing, so the title survives into the saved
     * state and remains available for the placeholder comparisons.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Clears progress and the time text, for example when playback stops.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops the blink and forces the time view back to visible, since the blink could have left it
     * hidden. It acts only when the time view has already been cached.
     */
    private void resetTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeButtons() {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, apart from the activity's own
     * preferences that hold the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
     * constant.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences appPreferences = getAppPreferences();
        return appPreferences != null ? RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    /**
     * Applies the mode to the service and the playlist, updates the button, then persists the mode
     * so getRepeatMode returns it next time. Menu callers pass a null message, so only the
     * indicator button shows a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the primary color. ALL_TRACKS shows the plain repeat
     * icon in the primary color. OFF, and any other mode, show the plain icon in the dimmer
     * secondary color.
     */
    private void updateRepeatButton(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Reuses one Toast, so repeated taps on the indicators replace the visible text instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and this screen's playlist is the one in the service;
        // play is shown in every other case, so one of the two buttons is visible at a time.
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ShuffleMode loadShuffleMode() {
        SharedPreferences appPreferences = getAppPreferences();
        // The shuffle mode is stored under the PLAYLIST_MODE key; as with repeat mode, an unknown
        // stored name makes valueOf throw.
        return appPreferences != null ? ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Shuffles the screen's playlist first, then the service's. The service's list is reshuffled
     * only when its order differs from the screen's, so when the two already share an order it is
     * not shuffled a second time. The button, the stored preference and the optional toast follow.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        Playlist playlist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleButton(shuffleMode);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleButton(ShuffleMode shuffleMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                // In SHUFFLE mode only the tint changes; the current drawable is kept.
                case SHUFFLE:
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The playlist cursor moves first, even when nothing plays. Playback needs both an adapter
     * item at that index and a service. The service then gets the whole playlist and a play intent
     * carrying the index. The title view cache is cleared so the next update looks the view up
     * again. Without a bind, the same intent is used to bind, and the connection callback
     * refreshes the UI.
     */
    private void playTrackAt(int trackIndex) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            this.trackTitleView = null;
            if (this.serviceBound) {
                updatePlayerUi();
            } else {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service playlist still matches the screen's old playlist, the index
                // search is skipped and only the player state is copied. A service holding an
                // unrelated playlist makes the method return without replacing it.
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when the item at that index
                    // is the service's current item. Otherwise the current item is searched in the
                    // new list, by item first and then by uri. For example, a current track at
                    // index 4 in the old list that sits at index 6 in the new one moves the cursor
                    // to 6.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's player state, so the rows show playing or
                // paused correctly after the swap.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Dispatches by view id. Play hands the playlist to the service and starts at the playlist's
     * current index, or at 0 without a playlist. Prev and next go to the service when this
     * playlist plays; otherwise they only move the local cursor and redraw the rows. Shuffle
     * toggles, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (view.getId() == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (view.getId() == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu group id encodes the action and the item id carries the row position;
     * onContextItemSelected decodes both. Group 6 (track info) appears only for a non-null item,
     * the ringtone entry requires telephony, and the others follow the show* flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 has no row position, so it goes to the default handling.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent;
        switch (menuItem.getGroupId()) {
            // For ringtone, notification and alarm, the write-settings grant is checked first;
            // storage permission is handled inside setRingtoneWithPermission. Group numbers 1 to 3
            // are passed through as request codes.
            case 1:
                if (this.showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.showNotificationMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.showAlarmMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            // Shares the item's now-playing text as plain text, falling back to the app name when
            // that text is empty.
            case 4:
                if (this.showShareMenu) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppIconHelper.getAppName(this, this.appNameId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog starts the matching
            // metadata task for that item.
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingTrackInfoItem = item;
                        showDialog(3);
                        break;
                    }
                }
                break;
            // Download and play: a PLAY intent for the row, wrapped in a PendingIntent, goes to
            // the cache service to be fired once the download completes. It carries the playlist
            // id, the manager prefix, the title and a second PendingIntent that reloads the
            // playlist file. Live streams and items that cannot be cached are ignored.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each of the two PendingIntents takes its own request code from
                        // IdGenerator.next().
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627220_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio627220_PlaylistManager.createLoadIntent(this, "Audio627220_playlist.json");
                        intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(item.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 13:
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Queues a download without autoplay, either directly or through a DOWNLOAD intent
            // when the cache service is not bound.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.uri);
                            break;
                        }
                        intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                        startService(intent);
                        break;
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of this playlist in the
            // service; for any other row they do nothing.
            case 16:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean isSameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isSameAs) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        break;
                    }
                }
                break;
            case 17:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean isSameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isSameAs) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        break;
                    }
                }
                break;
            // Restart: on the current playing track it seeks to 0 and clears the cached progress.
            // For any other row it only clears the cached progress, which needs the cache service.
            // The rows are redrawn only when something changed.
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean changed;
                    boolean isSameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isSameAs) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            // Deletes the cached copy, either directly or through a DELETE intent to the cache
            // service.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.uri);
                            break;
                        }
                        intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                        startService(intent);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Gives the manager a playlist shell with the name, kind, modes and id, but no tracks, and
     * passes the resource ids of the four track arrays so the manager fills in the tracks.
     * SAVE_AFTER_EXPANDING makes the manager store the result, and the spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627220_PlaylistManager.class);
        Playlist.PlaylistExpander name = new Playlist.PlaylistExpander(this);
        name.name = "Audio627220/playlist_2";
        name.kind = Playlist.PlaylistKind.AUTOMATIC;
        name.shuffleMode = getShuffleMode();
        name.repeatMode = getRepeatMode();
        name.id = getClass().getName();
        Audio627220_PlaylistManager.setCurrentPlaylist(name.build());
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627220_track_files);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627220_track_titles);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627220_track_descriptions);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627220_track_types);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627220_playlist.json");
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the info dialog is
        // showing; otherwise the last stored offset is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Request codes 1, 2, 3 map to the ringtone, notification and alarm types as in
     * setRingtoneWithPermission. The pending request is always cleared, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission arrays are not used to find the track; the row comes from
        // pendingTrackIndex. An empty grantResults, as when the prompt is dismissed, counts as
        // denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // grant arrived and a request is stored, it resumes at the storage-permission step;
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share entry is pinned to the action bar when showShareAction is set and removed
     * otherwise. The refresh item is kept and cached only when needRefreshAction is set, and a
     * spin requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.share:
                // With a prepared service, the text comes from the service's now-playing text,
                // plus the uri when the current item is remote. Otherwise it comes from the
                // playlist's current item. An empty result falls back to the app name.
                String shareText = "";
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (!(currentTitle == null || currentTitle.length() <= 0 || currentTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppIconHelper.getAppName(this, this.appNameId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The shuffle and repeat radio items mark the event unhandled after acting, so the
            // superclass also receives them; a repeat item with no playlist is handed on without
            // acting.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            // The scroll position is saved before expanding so the rebuilt list can return to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat radio entries that match the current modes; any repeat
        // mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Dialog 2 shows track info in an inflated layout that is kept in trackInfoView,
                // so onPrepareDialog and onSaveInstanceState can reach its fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Closing either way clears showingTrackInfo so it is not restored after
                // recreation.
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio627220.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio627220.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Dialog 3 is the indeterminate progress shown while metadata loads. Cancelling it
                // cancels the task and removes the dialog, so the next showDialog(3) builds a new
                // one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio627220.this.metadataTask != null) {
                            Audio627220.this.metadataTask.cancel(true);
                            Audio627220.this.metadataTask = null;
                            Audio627220.this.pendingTrackInfoItem = null;
                            Audio627220.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, each info section is shown or hidden according to whether its string is empty;
     * the title falls back to a no-title text. For dialog 3, a metadata task matching the pending
     * item is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View view;
                TextView textView;
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                view = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                view = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                view = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                view = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                view = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the description is laid out; scrolling
                    // before layout would have no height to scroll within.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio627220.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Three kinds of fetch. A live stream uses ShoutcastInfoTask unless its uri equals
            // lastBadHtml, in which case basic info is shown. An asset is read through a file
            // descriptor by AssetMetadataTask. Any other item's uri goes to HtmlTrackInfoTask.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewBadHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataTask.Callbacks streamCallbacks = new MetadataTask.Callbacks() {
                            @Override
                            public final void onTrackInfoReady(final TrackInfo2 trackInfo2) {
                                // A page that is not server information finishes without a result.
                                if (trackInfo2 == null || !trackInfo2.displayed) {
                                    onCallbackFinished(Audio627220.this.metadataTask);
                                    return;
                                }
                                Audio627220.this.showTrackInfo(audioItem, trackInfo2);
                            }

                            public final void onCallbackFinished(MetadataTask task) {
                                Audio627220.this.metadataTask = null;
                                Audio627220.this.pendingTrackInfoItem = null;
                                if (Audio627220.this.handler != null) {
                                    // The dialog is removed through the handler so that the
                                    // removal runs on the handler's thread.
                                    Audio627220.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio627220.this.removeDialog(3);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onTrackInfoCancelled(TrackInfo2 trackInfo2) {
                                Audio627220.this.metadataTask = null;
                                Audio627220.this.pendingTrackInfoItem = null;
                                if (Audio627220.this.handler != null) {
                                    Audio627220.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio627220.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamCallbacks);
                        this.metadataTask = streamTask;
                        streamTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                MetadataTask.Callbacks fileCallbacks = new MetadataTask.Callbacks() {
                    @Override
                    public final void onTrackInfoReady(final TrackInfo2 trackInfo2) {
                        // An unreadable file finishes without a result.
                        if (trackInfo2 == null) {
                            onCallbackFinished(Audio627220.this.metadataTask);
                            return;
                        }
                        Audio627220.this.showTrackInfo(audioItem, trackInfo2);
                    }

                    public final void onCallbackFinished(MetadataTask task) {
                        Audio627220.this.metadataTask = null;
                        Audio627220.this.pendingTrackInfoItem = null;
                        if (Audio627220.this.handler != null) {
                            Audio627220.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio627220.this.removeDialog(3);
                                }
                            });
                        }
                    }

                    @Override
                    public final void onTrackInfoCancelled(TrackInfo2 trackInfo2) {
                        Audio627220.this.metadataTask = null;
                        Audio627220.this.pendingTrackInfoItem = null;
                        if (Audio627220.this.handler != null) {
                            Audio627220.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio627220.this.removeDialog(3);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileCallbacks);
                    this.metadataTask = assetTask;
                    try {
                        String path = audioItem.uri;
                        // The asset path gets the playlist folder as a prefix, or the default
                        // folder when there is no playlist. For example, folder
                        // "Audio627220/playlist_2" and uri "a.mp3" open
                        // "Audio627220/playlist_2/a.mp3". An empty folder leaves the uri
                        // unchanged.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio627220/playlist_2";
                        if (!(folder == null || "".equals(folder))) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio627220.this.removeDialog(3);
                                    Audio627220.this.showTrackInfo(audioItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(fileCallbacks);
                this.metadataTask = htmlTask;
                htmlTask.execute(audioItem.uri);
                return;
            }
            // With no pending item, for example after the fetch state was cleared, the progress
            // dialog is simply removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio627220.this.removeDialog(3);
                    }
                });
            }
        }
    }

    private boolean hasNewBadHtml(String url) {
        // True for any non-null uri other than lastBadHtml; a null uri gives false.
        return url != null && !url.equals(this.lastBadHtml);
    }

    private boolean cachedFileExists(String path) {
        // The cache service maps a cache file name to a path, and the file must exist there.
        // Without a bound cache service, or with an empty name, the result is false.
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getItemFilePath(path)).exists();
    }

    /**
     * Builds the share text. Artist, album and year that are present go in parentheses after the
     * title, separated by commas, and a remote item's uri is appended. For example, title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". With no title, the uri alone is
     * used. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                text = title;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The fetch state is cleared at once, and the dialog fields are built on the handler's thread.
     * Info that is null or identical to TrackInfo2.empty() gives just the item title and an empty
     * stream section. Otherwise the song title goes below the item title after a blank line, and
     * status, listeners, peak, maximum and bitrate each take one line. Artist, album and year are
     * emptied, the description comes from the item, and the scroll offset starts at 0.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastInfo;
                    Audio627220.this.removeDialog(3);
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        Audio627220.this.trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        Audio627220.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + separator + separator + trackInfo.getSongTitle() : audioItem.title;
                        shoutcastInfo = Audio627220.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Audio627220.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator + Audio627220.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator + Audio627220.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator + Audio627220.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    Audio627220.this.trackInfoShoutcast = shoutcastInfo;
                    Audio627220.this.trackInfoArtist = "";
                    Audio627220.this.trackInfoAlbum = "";
                    Audio627220.this.trackInfoYear = "";
                    Audio627220.this.trackInfoDescription = audioItem.description;
                    Audio627220.this.trackInfoScrollY = 0;
                    Audio627220.this.showingTrackInfo = true;
                    Audio627220.this.showDialog(2);
                    Audio627220.this.hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Only the ringtone, notification and alarm types have a name; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        // Maps the ringtone type to its display name for toasts.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The four outcomes are handled as follows. LOADED adopts the manager's playlist, reapplies
     * the saved modes, syncs the service, refreshes the UI and saves. NOT_LOADED falls back to
     * expansion. EXPANDED adopts the result and stops the spinner. ERROR stops the spinner only
     * for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist currentPlaylist;
            if ("com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService;
                // Computed before the screen's playlist is replaced. It is true when the service
                // has no playlist or holds the same playlist as the screen had, and only then is
                // the new playlist handed to the service.
                if (Audio627220.this.audioService == null || (Audio627220.this.audioService.getPlaylist() != null && !Audio627220.this.audioService.getPlaylist().isSamePlaylist(Audio627220.this.playlist))) {
                    attachToService = false;
                } else {
                    attachToService = true;
                }
                // The saved modes are reapplied because the loaded playlist may carry different
                // ones.
                RepeatMode repeatMode = Audio627220.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio627220.this.getShuffleMode();
                currentPlaylist = Audio627220_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio627220.this.playlist = currentPlaylist;
                    Audio627220.this.playlist.repeatMode = repeatMode;
                    Audio627220.this.playlist.shuffleMode = shuffleMode;
                    Audio627220.this.syncServicePlaylist(Audio627220.this.playlist);
                    Audio627220.this.refreshAdapter();
                    Audio627220.this.updateModeButtons();
                    Audio627220.this.savePlaylist();
                    if (attachToService) {
                        Audio627220.this.audioService.setPlaylist(Audio627220.this.playlist);
                        Audio627220.this.audioService.startIndex = 0;
                    }
                    Audio627220.this.updatePlayerUi();
                    if (Audio627220.this.audioService != null && Audio627220.this.isPlayingPlaylist() && Audio627220.this.audioService.getState() == PlaybackState.Paused) {
                        Audio627220.this.startBlink();
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio627220.this.expandPlaylist();
            } else if ("com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService;
                if (Audio627220.this.audioService == null || (Audio627220.this.audioService.getPlaylist() != null && !Audio627220.this.audioService.getPlaylist().isSamePlaylist(Audio627220.this.playlist))) {
                    attachToService = false;
                } else {
                    attachToService = true;
                }
                RepeatMode repeatMode = Audio627220.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio627220.this.getShuffleMode();
                currentPlaylist = Audio627220_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio627220.this.playlist = currentPlaylist;
                    Audio627220.this.playlist.repeatMode = repeatMode;
                    Audio627220.this.playlist.shuffleMode = shuffleMode;
                    Audio627220.this.syncServicePlaylist(Audio627220.this.playlist);
                    Audio627220.this.refreshAdapter();
                    Audio627220.this.updateModeButtons();
                    if (attachToService) {
                        Audio627220.this.audioService.setPlaylist(Audio627220.this.playlist);
                        Audio627220.this.audioService.startIndex = 0;
                    }
                }
                Audio627220.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev653868.app1073537.Audio627220.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException for a status text that is not a
                        // PlaylistStatus name.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                Audio627220.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Every service broadcast is ignored unless this screen's playlist is the one in the service.
     * STATE_CHANGED updates the controls, the blink and the rows; POSITION_CHANGED moves the seek
     * bar; text changes and errors go to the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio627220.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(state)) {
                    case Stopped:
                        Audio627220.this.resetSeekBar();
                        Audio627220.this.updatePlayPauseButtons(false);
                        Audio627220.this.resetTimeBlink();
                        // On stop, a real title is blanked, but the no_track placeholder is left
                        // in place.
                        if (Audio627220.this.statusText != null && !Audio627220.this.statusText.equals(Audio627220.this.getString(R.string.no_track))) {
                            Audio627220.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (Audio627220.this.audioService != null) {
                            Audio627220.this.setTrackTitle(Audio627220.this.audioService.getNowPlayingText());
                        }
                        Audio627220.this.updatePlayPauseButtons(true);
                        Audio627220.this.resetTimeBlink();
                        if (Audio627220.this.seekBar != null) {
                            Audio627220.this.seekBar.setProgress(0);
                        }
                        Audio627220.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        Audio627220.this.updatePlayerUi();
                        Audio627220.this.updatePlayPauseButtons(true);
                        Audio627220.this.resetTimeBlink();
                        break;
                    case Paused:
                        Audio627220.this.updatePlayPauseButtons(false);
                        Audio627220.this.startBlink();
                        break;
                }
                RecyclerView.Adapter adapter = Audio627220.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio627220.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    Audio627220.this.seekBar.setProgress(seekPosition);
                    Audio627220.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. A real title that arrives while the service
                // is stopped is blanked, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = Audio627220.this.getString(R.string.no_track);
                } else if (Audio627220.this.audioService != null && Audio627220.this.audioService.getState() == PlaybackState.Stopped && Audio627220.this.statusText != null && !Audio627220.this.statusText.equals(Audio627220.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio627220.this.setTrackTitle(text);
            } else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
            } else {
                if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio627220.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * A background pass that reconciles every cache entry of the playlist with the disk. A
     * complete entry whose file is gone, or whose storage is unavailable, is marked incomplete. A
     * DOWNLOADED entry becomes complete if its file exists, or is reset to NONE otherwise. With a
     * service, stale PLAYING or STREAMING marks on other rows become STOPPED, and the current
     * track gets PLAYING, STREAMING or PAUSED. The returned flag tells onPostExecute whether to
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio627220 activity;

        private void updateUi(boolean changed) {
            // The rows are redrawn only if the task was not cancelled and some entry changed.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (!(playlist == null || this.activity.audioCacheService == null)) {
                boolean storageAvailable = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isSameAs = playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so no row of this playlist counts as current.
                    AudioItem current = isSameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = this.activity.audioCacheService.getItem(uri);
                                if (item.complete) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(item.fileName))) {
                                        this.activity.audioCacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState cacheState = item.state;
                                // With automatic download on, an entry still marked QUEUED is
                                // queued again, provided the item can be cached and is not a live
                                // stream.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isSameAs || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isSameAs && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    CacheState newState;
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                    this.activity.audioCacheService.setItemStatus(uri, newState);
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run; playing states are
                    // left untouched.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = this.activity.audioCacheService.getItem(uri);
                                if (item.complete) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(item.fileName))) {
                                        this.activity.audioCacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            updateUi((Boolean) result);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
