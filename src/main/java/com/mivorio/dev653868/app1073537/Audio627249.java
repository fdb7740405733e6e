package com.mivorio.dev653868.app1073537;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshList passes this for the adapter's listener
 * arguments.
 */
public class Audio627249 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Playlist shown in the list and handed to the player service. It stays null until onCreate
     * builds it from resources or PlaylistManagerReceiver delivers it. onServiceConnected may
     * replace it with the service's own instance when both hold the same playlist, so that the
     * index and state are shared.
     */
    private Playlist currentPlaylist = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh item should show its expanded action view but the options menu did not
     * exist yet; onCreateOptionsMenu applies it. It is saved in instance state under the
     * StartProgressWhenActionReady key.
     */
    private boolean refreshPending = false;
    /**
     * Decides whether the refresh item stays in the options menu. It is set from
     * playlistExpandable, so a playlist built directly from resources has no refresh action.
     */
    private boolean needRefresh = false;
    private static boolean enabled = true;
    /**
     * Resource id of the app name; -1 means not resolved yet, so onCreate looks it up only once
     * per instance.
     */
    private int appNameId = -1;

    /**
     * True when the resource track list has to be expanded by the playlist manager service. It
     * selects the load path in onCreate and also controls ad refresh in onRestart and saving the
     * playlist file in onStop.
     */
    private boolean playlistExpandable;

    private AudioServiceReceiver playerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) held while a permission dialog or
     * the system settings screen is open; -1 means nothing pending. Every path that ends the flow
     * resets it and pendingRingtonePosition together.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index the pending ringtone request applies to; -1 when nothing is pending.
     */
    private int pendingRingtonePosition = -1;

    /**
     * Track index from the AutoPlayTrack intent extra. It is consumed by onServiceConnected or
     * refreshList, whichever plays it first, and then reset to -1 so the same track does not start
     * twice.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, the first track is played once the service connects or the list refreshes; it is
     * cleared after use.
     */
    private boolean autoPlayPending;

    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Toolbar swatch color, stored by onToolbarSwatchReady and used as the music controls
     * background.
     */
    private int toolbarColor;

    /**
     * Color used for active controls; applyAccentColor replaces this initial value during
     * onCreate.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Dimmer color for the shuffle and repeat indicators when their mode is off; derived from
     * accentColor in applyAccentColor.
     */
    private int iconTint = 0xdfffffff;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the storage permission request codes, which are the ringtone groups 1 to 3.
     */
    private static final int RC_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Feature switches that decide which context-menu entries appear and whether the share action
     * sits in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; almost every playback
     * path checks it for null first.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrack do not issue a second bind
     * before the connection callback arrives; onStop clears it.
     */
    private boolean bindRequested = false;

    /**
     * Runs on each bind: refreshes the controls, reconciles the playlists, then performs any
     * pending autoplay and updates the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is read through the binder's reference, so it can be null; the
            // later steps check for that before using it.
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the controls first so the seek bar, times and buttons reflect the
            // service's current state before any playlist swap.
            refreshPlaybackUi();

            // If the service already holds this playlist and is paused, the current-time label
            // starts blinking, as it does when a Paused state broadcast arrives.
            if (playerService != null && isPlayingCurrentPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Playlist reconciliation: an empty service receives this activity's playlist, and a
            // service already holding the same playlist gives its instance to the activity and the
            // adapter, so both share one current index.
            if (currentPlaylist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(currentPlaylist);
                    // startIndex 0 and autoplay off make handing over the playlist not start
                    // playback by itself; playback starts only from playTrack or the play button.
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay runs after the playlist is settled. An explicit track from the intent
                // wins over a pending start of track 0, and both flags are cleared so the action
                // happens once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        autoPlayPending = false;
                        playTrack(0);
                    }
                }
            }

            // Indicators are redrawn here because iconTint and accentColor may have changed since
            // onCreate and the modes come from saved preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; playerService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private CacheSession cacheSession;

    /**
     * On connect, selects the cache data file, merges the activity's own cache file into it and
     * only then starts CacheSyncTask, so the sync sees the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCachedFile("Audio627249_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity through this field, which must be set before execute().
            cacheSyncTask.activity = Audio627249.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheSession is cleared together with the bound flag.
            cacheSession = null;
        }
    };

    /**
     * Views are found lazily by the setters; onStop clears seekBar and titleView so they are found
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blink; flipped on each tick of blinkTimer.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the current-time label between visible and invisible. It is started while
     * paused and ended by stopBlink, which also makes the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second to move the seek bar and time label. A position of
     * -1 shows 0:00. It reposts itself only while the service is playing, and refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService == null || seekBar == null)
                return;

            int pos = playerService.getPosition();

            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            // The loop ends on its own when playback stops; a later Playing state broadcast calls
            // refreshPlaybackUi, which posts it again.
            if (playerService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents and scroll offset. They are saved and restored with the instance
     * state, so the dialog can be rebuilt with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched while the progress dialog (id 3) is up. It is saved as
     * a parcelable so the fetch can start again after recreation, and cleared when the fetch ends
     * or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * URI of the last live stream whose fetch returned no information; a later request for the
     * same URI skips the network fetch. It is volatile because the metadata callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be shown; cleared by its OK button or by cancelling
     * it, and saved in instance state.
     */
    boolean showingTrackInfo;

    /**
     * Last text given to setTrackTitle. It is saved in instance state so the title survives
     * recreation, and compared against the no_track placeholder in several places.
     */
    private String statusText;

    /**
     * A single Toast is reused by showToast, so quick toggles replace its text instead of queuing
     * new toasts.
     */
    private Toast toast = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used to register and unregister the three local receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio627249_activity_title);

        // Inflates the music controls into the stub. NO_ID keeps the inflated root's own id
        // instead of giving it the stub's inflated id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = musicControlsStub.inflate();
            if (inflatedControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, because they live in the
        // inflated layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppIconHelper.getAppNameResId(this);
        }

        // Restores the track-info dialog state, the pending metadata fetch, the title text and the
        // refresh flags written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on first creation, so a rotation does not replay the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A pending start of track 0 is not carried over from an earlier instance.
        autoPlayPending = false;
        // When no load is already running, the playlist is either loaded through the manager
        // service or built here. When a load is running, for example across recreation, no second
        // load starts; the flags are recomputed only on a fresh start, and the refresh item shows
        // its expanded view if an expand is in progress.
        if (!Audio627249_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio627249_track_types, R.array.Audio627249_track_files);

            if (playlistExpandable) {
                needRefresh = true;
            }

            if (playlistExpandable) {
                // 1000 * 60 * 60 * 24 = 86,400,000 ms is passed as the maximum age of the saved
                // playlist file. It becomes 0 while the track-info dialog or a metadata fetch is
                // pending.
                long maxAge = 1000 * 60 * 60 * 24; //24 hours

                if (showingTrackInfo || pendingTrackItem != null) {
                    maxAge = 0;
                }

                // The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
                // PlaylistManagerReceiver; the not-loaded case starts startPlaylistExpand.
                Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager.action.LOAD", null, this, Audio627249_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627249_playlist.json");
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable tracks are built synchronously from the resource arrays and shown
                // at once, with no manager service involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio627249/playlist_36";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio627249_track_files,
                        R.array.Audio627249_track_titles, R.array.Audio627249_track_descriptions, R.array.Audio627249_track_types);
                resourceExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // Both build paths use the class name as the playlist id, and the
                // download-and-play intent sends playlist.id on to the service.
                resourceExpander.id = getClass().getName();
                currentPlaylist = resourceExpander.build();
                refreshList();
            }

        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio627249_track_types, R.array.Audio627249_track_files);
                needRefresh = playlistExpandable;
            }

            // Shows the expanded refresh view while the manager is still expanding.
            if (Audio627249_PlaylistManager.isExpanding(this))
                hideRefreshItem();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        // -1 makes applyAccentColor take the text color from the toolbar theme.
        applyAccentColor(-1);
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    /**
     * Builds a playlist with the shared name, modes and id but no added tracks, publishes it
     * through the manager's static setCurrentPlaylist, and sends the resource array ids to expand.
     * The intent asks the manager to save the file afterwards. The outcome arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which puts the refresh item back.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627249_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio627249/playlist_36";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.id = this.getClass().getName();

        Playlist playlist = expander.build();
        Audio627249_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627249_track_files);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627249_track_titles);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627249_track_descriptions);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627249_track_types);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627249_playlist.json");
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Marks the refresh as in progress; if the menu is not built yet, refreshPending carries
        // that state to onCreateOptionsMenu.
        hideRefreshItem();
    }

    /**
     * Attaches the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position. A pending autoplay runs only while the service is bound.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio627249));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        restoreListScroll();

        if (currentPlaylist != null) {
            if (playerService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(playerService.getPlaylist());

                    // && binds tighter than ||, so this plays when the service is stopped, or when
                    // it is paused on a different playlist; a paused track of this same playlist
                    // is left alone.
                    if (playerService.isStopped() || playerService.isPaused() && !isCurrentPlaylist)
                        playTrack(autoPlayTrack);

                    // The request is dropped even when nothing was played, so it cannot start
                    // later over other playback.
                    autoPlayTrack = -1;
                } else {
                    if (autoPlayPending) {
                        boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(playerService.getPlaylist());

                        if (playerService.isStopped() || playerService.isPaused() && !isCurrentPlaylist)
                            playTrack(0);
                    } else
                        return;
                }

                autoPlayPending = false;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627249_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static helper with the material style key.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Static, so one helper instance serves every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Expands the refresh item's action view while a load or expand runs. When the menu item does
     * not exist yet, refreshPending is set so onCreateOptionsMenu can apply it once the item
     * exists.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        refreshPending = refreshMenuItem == null;
    }

    /**
     * Collapses the refresh action view and drops any pending request to expand it.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * holds this playlist, so playback of another playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);

        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);

        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value different from lastBadHtml. For example, with lastBadHtml equal to
     * uri A, A gives false and B gives true.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // A cache file exists for the given cached item path
    private boolean hasCacheFile(String filePath) {
        // Resolves the cache path through the bound cache service and checks that the file exists;
        // the result is false when the service is not bound or the path is null or empty.
        return cacheService != null && filePath != null && filePath.length() > 0 &&
                new File(cacheService.getItemFilePath(filePath)).exists();
    }

    /**
     * Requests the content ad again when the base class reports that the ad load was delayed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onItemClick(int id) {
        // A negative id means the adapter had no valid position, so the click is ignored.
        if (id < 0)
            return;

        playTrack(id);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * The share item is pinned to the toolbar when share is enabled and removed otherwise. The
     * refresh item is kept only when needRefresh is set, and a refresh that started before the
     * menu existed is applied now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                hideRefreshItem();
        } else {
            // Clearing the field keeps hideRefreshItem from touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll position is saved before the playlist is replaced by the expand result.
            case R.id.refresh:
                saveListState();
                startPlaylistExpand();
                handled = true;
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stop is sent as a service intent built from the service's own stop action.
            case R.id.stop:
                if (playerService != null)
                {
                    Intent i = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(i);
                }

                handled = true;
                break;

            // The shuffle entries leave handled false, so the method returns whatever super
            // returns.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Share text comes from the service's now-playing text when it is prepared, skipping
            // the no_track placeholder, with the URI added for remote items. Otherwise it comes
            // from the playlist's current item. An empty result falls back to a text naming the
            // app.
            case R.id.share: {
                String listeningTo = "";
                if (playerService != null && playerService.isPrepared()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, title);

                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += currentItem.uri;
                    }
                } else {
                    // -1 means the playlist has no current track.
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                        listeningTo = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }

                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppIconHelper.getAppName(this, appNameId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item as its title followed by whatever of artist, album and year exist, in
     * brackets and comma separated. For example, title Song, artist A and year 1999 give "Song (A,
     * 1999)", and album B alone gives "Song (B)". Remote items get their URI appended, an item
     * without a title uses its URI, and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear)
                            title += ", " + year;
                    } else {
                        if (hasAlbum) {
                            title += album;

                            if (hasYear)
                                title += ", " + year;
                        } else {
                            if (hasYear)
                                title += year;
                        }
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Creates the managed dialogs: id 2 shows track info and id 3 is the indeterminate progress
     * shown while metadata loads. Their contents are set in onPrepareDialog, which runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Inflated without a parent because the AlertDialog takes ownership of the view;
                // the field lets onPrepareDialog and onSaveInstanceState reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The OK button and cancelling both clear showingTrackInfo, so the
                                // dialog is not restored after recreation once it is closed.
                                showingTrackInfo = false;
                            }
                        });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            }



            case 3: { //progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });


                return progressDialog;
            }



            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on each showDialog. For id 2 it copies the trackInfo fields into the views; for id 3 it
     * starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: //track info
                // Nothing is filled in unless the dialog is meant to be visible and its view was
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    String title = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);

                    textView.setText(title);
                }

                // Each section has a heading, a separator line and a text view that are shown or
                // hidden together, depending on whether the value is non-empty; album, year,
                // shoutcast and description repeat this pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView!= null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text; otherwise the saved offset could exceed the content height and be
                        // clamped.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                break;

            case 3: { //progress dialog
                // With no item to fetch, the progress dialog is removed through a posted runnable,
                // so the removal happens after this prepare call has returned.
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Live streams fetch stream server info unless the URI is the last one that
                // returned nothing; in that case empty info is shown at once without a network
                // request.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;

                        MetadataTask.Callbacks receiver = new MetadataTask.Callbacks() {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 info) {
                                // Null or the shared empty TrackInfo2 (compared by reference)
                                // marks this URI as bad for later requests.
                                if (info == null || info == TrackInfo2.empty())
                                    lastBadHtml = item.uri;

                                showTrackInfo(item, info);
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(receiver);
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Other items read embedded metadata: assets through a file descriptor,
                    // anything else through HtmlTrackInfoTask on the URI.
                    pendingTrackItem = item;

                    MetadataTask.Callbacks receiver = new MetadataTask.Callbacks() {
                        @Override
                        public void onTrackInfoReady(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(receiver);
                        metadataTask = assetMetadataTask;
                        try {
                            String uri = item.uri;

                            // Asset paths are relative to the playlist folder. For example, folder
                            // F and uri a.mp3 give F/a.mp3, and a null or empty folder leaves the
                            // uri unchanged. Without a playlist, the same folder name used by the
                            // expanders is taken.
                            String folder = currentPlaylist != null ? currentPlaylist.folder : "Audio627249/playlist_36";
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;

                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetMetadataTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(receiver);
                        metadataTask = htmlTask;
                        htmlTask.execute(item.uri);
                    }
                }
            }
            break;
            
            default:
                break;
        }
    }

    /**
     * Clears the fetch state at once, then moves the UI work onto the handler, which belongs to
     * the thread that created the activity, because the metadata callback may arrive elsewhere. It
     * replaces the progress dialog with the track-info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Without info, only the item title is shown and the stream section stays
                    // empty. With info, the song title follows the item title after a blank line,
                    // and the stream section lists status, listeners, peak, maximum and bitrate,
                    // one per line.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        String description = info.getSongTitle();

                        trackInfoTitle = item.title;
                        if (description.length() > 0)
                            trackInfoTitle += lineSep + lineSep + description;

                        // Any non-zero status shows the online text; zero shows offline.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status + lineSep +
                                currentListeners + lineSep +
                                peakListeners + lineSep +
                                maxListeners + lineSep +
                                bitrate;
                    }
                    // Artist, album and year are always cleared here, so those sections are hidden
                    // for every track-info result.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog(2), which reads the fields just set.
                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks the off entry and every other mode checks the on entry.
                int itemResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemResId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF's entry is the fallback if the mode matches no case.
                int itemResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemResId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;

                }
                MenuItem subMenuItem = subMenu.findItem(itemResId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Created when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for the expandable playlist.
        if (playlistExpandable)
            AdManager.refresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the list position and the playlist's player state and current track each time the
        // activity is paused.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch is pending, so a restored null means no progress
        // dialog needs to resume.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the offset stored earlier is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any metadata fetch and unregisters the playlist receiver, the one receiver left
     * registered after onStop, before dropping the service reference.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        playerService = null;

        super.onDestroy();
    }

    /**
     * A color of -1 means no swatch, so the controls keep their background; the text color still
     * goes to applyAccentColor, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyAccentColor(textColor);
    }

    /**
     * With -1, the accent becomes the toolbar theme's text color; if the theme attribute does not
     * resolve, the previous accent stays. The indicator tint is the theme's secondary text color
     * derived from that accent. Play, pause, prev, next and the time and title texts take the
     * accent, while shuffle and repeat take the tint until their indicators show an active mode.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        iconTint = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(accentColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(accentColor);

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * groupId here is the track index. Each entry added uses its menu group as the action code and
     * the track index as its item id, which is how onContextItemSelected decodes them.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int groupId) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(groupId))
            return;

        AudioItem item = currentPlaylist.getItem(groupId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens track info; it is offered only when the index resolves to an item.
            menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device with telephony; notification and alarm entries do
        // not.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, groupId, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the action from the menu group and the track index from the item id; an id of -1 is
     * passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Ringtone actions first need the write-settings grant. If it is missing, the user is
            // sent to the system screen and the request is resumed from onActivityResult.
            // Otherwise the storage permission step follows in setRingtoneWithPermission.
            case 1: //ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2: //notification ringtone
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3: //alarm ringtone
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            // Shares a specific track's formatted text, or shows an error toast when the playlist
            // or item is missing.
            case 4: //share
                if (!shareEnabled)
                    break;

                Intent intent = null;
                String listeningTo = null;

                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null) {
                        listeningTo = buildNowPlayingText(audioItem);

                        if (listeningTo.length() == 0)
                            listeningTo = getString(R.string.listening_to, AppIconHelper.getAppName(this, appNameId));

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                    startActivity(intent);

                break;

            // Setting the pending item before showDialog(3) is required, because onPrepareDialog
            // reads it to start the fetch.
            case 6: //track info
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds; autoplay is turned off first.
            case 16: //pause
                if (playerService != null && currentPlaylist != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(playerService.getPlaylist()) && currentPlaylist.isCurrentIndex(id);
                    if (isCurrentPlaylist) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);

                        Intent i = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(i);
                    }
                }
                break;

            case 17: //stop
                if (playerService != null && currentPlaylist != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(playerService.getPlaylist()) && currentPlaylist.isCurrentIndex(id);
                    if (isCurrentPlaylist) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);

                        Intent i = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(i);
                    }
                }
                break;

            // On the track being played, this seeks to 0 and also resets its stored progress; on
            // other tracks only the stored progress is reset, which needs the bound cache service.
            // The list is redrawn only when something was reset.
            case 18: //rewind
                if (playerService != null && currentPlaylist != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(playerService.getPlaylist()) && currentPlaylist.isCurrentIndex(id);
                    boolean refresh = false;
                    if (isCurrentPlaylist) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemProgress(currentPlaylist.getItemUri(id), 0);
                        refresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getItemUri(id), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Builds a PLAY service PendingIntent carrying the track index, playlist id, manager
            // action prefix, title and a second PendingIntent that reloads the playlist file, and
            // hands it to the cache service's download. Each PendingIntent gets a fresh request
            // code from IdGenerator, so equal intents are not merged into one PendingIntent.
            case 11: //download and play
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    // Only cacheable items that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int notificationId = IdGenerator.next();

                        Playlist playlist = currentPlaylist;
                        String streamTitle = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627249_PlaylistManager.getActionPrefix());
                        if (streamTitle != null && !streamTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", streamTitle);
                        }

                        Intent loadIntent = Audio627249_PlaylistManager.createLoadIntent(this, "Audio627249_playlist.json");
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // The bound service is called directly; without a binding the request
                            // goes through a DOWNLOAD intent that carries the same autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;


            // Queues a download without autoplay, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: //download only
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: //cancel download
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Deletes the cached copy through the bound service or a DELETE intent.
            case 19: //delete download
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 14: //play track
            case 15: //play activity
                playTrack(id);
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The same listener receives both buttons and tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Second step of the ringtone flow: storage permission. The request code is the ringtone group
     * (1 to 3), so onRequestPermissionsResult can map it back. The pending values stay set while
     * the permission request is open and are cleared right after a direct set.
     */
    private void setRingtoneWithPermission(int ringtoneType, int id) {
        pendingRingtoneType = ringtoneType;
        pendingRingtonePosition = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation dialog comes first and the
            // permission request is made only if the user confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending field is read here because this listener
                                        // runs later, after the dialog is answered.
                                        ActivityCompat.requestPermissions(Audio627249.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtonePosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtonePosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // This maps context-menu groups (1, 2, 3) to the ringtone, notification and alarm
            // types. The alarm group 3 becomes TYPE_ALARM, which getRingtoneTypeName accepts.
            switch (ringtoneType) {
                case 1: //ringtone
                    setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: //notification sound
                    setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: //alarm sound
                    setRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * Asks the user to confirm, then opens the system write-settings screen for this package. The
     * result arrives in onActivityResult under RC_WRITE_SETTINGS_PERMISSION. Declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int id) {
        pendingRingtoneType = ringtoneType;
        pendingRingtonePosition = id;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtonePosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtonePosition = -1;
                    }
                });
    }

    /**
     * The grant is judged by checking canWriteSettings again rather than by resultCode. When
     * granted, the stored group and index go back into setRingtoneWithPermission for the storage
     * step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingRingtonePosition != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingRingtonePosition);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingRingtonePosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the context-menu groups. Code 3 (alarm) is handed to
        // setRingtone as TYPE_ALARM, so request codes and ringtone types are not the same numbers.
        switch (requestCode) {
            //pendingRingtoneType currently matches the request codes
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every permission result, including codes handled by
        // the base class.
        pendingRingtoneType = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * Moves the playlist cursor, then, if the adapter has an item at that index and the service
     * exists, hands the playlist to the service and sends PLAY with the index. Without a service
     * only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && playerService != null) {
            playerService.setPlaylist(currentPlaylist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);

            Intent i = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            i.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
            startService(i);

            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            titleView = null;

            // If not bound yet, binding with the same intent makes onServiceConnected refresh the
            // controls; otherwise they are refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, shuffling both when turning
     * shuffle on. The service's list is not shuffled again when hasSameOrder reports it already
     * matches this one. The mode is committed to preferences and a toast is shown if text is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist playlist = null;
        if (playerService != null)
            playlist = playerService.getPlaylist();

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldReset = true;
                if (currentPlaylist != null && playlist.hasSameOrder(currentPlaylist))
                    shouldReset = false;

                if (shouldReset)
                    playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getSavedShuffleMode can read it back with valueOf.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Pushes the mode to the service and this playlist, redraws the indicator and commits the name
     * to preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shuffle on keeps the current icon and colors it with the accent; every other mode resets the
     * icon and uses the dimmer indicator tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image == null)
            return;

        // OFF shows the plain icon dimmed, ONE_TRACK a separate single-track icon in the accent,
        // and ALL_TRACKS the plain icon in the accent.
        switch (repeatMode) {
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)); //show different icon
                image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Preference keys for the modes, stored in the file returned by getPrefs.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * A named private preferences file for the modes, separate from the activity's own preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws IllegalArgumentException if
     * the stored text is not a constant name. The result is null only when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        return shuffleMode;
    }

    /**
     * Defaults to OFF when nothing is stored; it is null only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        return repeatMode;
    }

    /**
     * The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when no saved value could be read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (playerService != null)
                shuffleMode = playerService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: saved value first, then playlist, service, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Dispatches the control buttons by view id, with the branches nested in else blocks.
     */
    @Override
    public void onClick(android.view.View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (playerService != null) {
                // Hands the playlist over and plays its current index, or index 0 when there is no
                // playlist.
                playerService.setPlaylist(currentPlaylist);
                playerService.startIndex = 0;

                Intent i = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);

                startService(i);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else {
            if (id == R.id.pause) {
                if (playerService != null) {
                    Intent i = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(i);
                }
            } else {
                if (id == R.id.stop) {
                    if (playerService != null) {
                        Intent i = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(i);
                    }
                } else {
                    if (id == R.id.prev) {
                        // When the service holds this playlist, prev and next go to the service as
                        // rewind and skip. Otherwise only the local cursor moves and the list is
                        // redrawn. isPlayingCurrentPlaylist also ensures playerService is non-null
                        // here.
                        if (isPlayingCurrentPlaylist()) {
                            Intent i = new Intent(playerService.getRewindAction(), null, this, playerService.getClass());
                            startService(i);
                        } else {
                            if (currentPlaylist != null) {
                                currentPlaylist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (id == R.id.next) {
                            if (isPlayingCurrentPlaylist()) {
                                Intent i = new Intent(playerService.getSkipAction(), null, this, playerService.getClass());
                                startService(i);
                            } else {
                                if (currentPlaylist != null) {
                                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF,
                            // ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
                            if (id == R.id.indicator_shuffle) {
                                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                else
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            } else {
                                if (id == R.id.indicator_repeat) {
                                    Playlist.RepeatMode repeatMode = getRepeatMode();
                                    switch (repeatMode) {
                                        case OFF:
                                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                            break;

                                        case ONE_TRACK:
                                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                            break;

                                        case ALL_TRACKS:
                                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return playerService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(playerService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks, in order, external storage, the playlist, the index, live streams and telephony,
     * each failure giving a toast; then sends the item, its folder and the RingtoneManager type to
     * SetRingtoneService.
     */
    private void setRingtone(int pos, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = currentPlaylist.isValidIndex(pos) ? currentPlaylist.getItem(pos) : null;
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // On a device without telephony only notification and alarm sounds can be set.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
            intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types. Any other value throws
     * IllegalArgumentException, including the raw alarm group number 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeResId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(ringtoneTypeResId);
    }

    private static String getEventAction() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stops the blink and leaves the current-time label visible, whichever phase the blink was in.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Publishes the current playlist through the manager's static setCurrentPlaylist before
     * starting SAVE, because the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager.action.SAVE", null, this, Audio627249_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627249_playlist.json");

        Audio627249_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Scrolls to the position stored by saveListState, or to 0 when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, for example while the list is empty, is stored as 0.
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == RecyclerView.NO_POSITION)
                firstCompletelyVisible = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);

                    if (currentPlaylist != null) {
                        // The player state and current index are stored next to the list position
                        // in the activity's own preferences.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the player service, keeping the service's current track where possible
    private void restoreServicePlaylist(Playlist playlist) {
        if (playerService != null && playlist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's playlist differs from the new one but has the same identity,
                // the service's current track is carried over. Its index is trusted only if the
                // item there is the one the service is playing; otherwise the item is looked up in
                // the new list, first as an item, then by URI. For example, a playing item at
                // index 3 that moved to index 5 after reload gives 5.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;

                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack), playerService.getCurrentItem())) {
                        AudioItem currentServiceItem = playerService.getCurrentItem();
                        int newIndex = -1;
                        if (currentServiceItem != null) {
                            newIndex = playlist.indexOf(currentServiceItem);
                            if (newIndex == -1)
                                newIndex = playlist.indexOfUri(currentServiceItem.uri);
                        }
                        currentTrack = newIndex;
                    }
                    // An index that stays -1 or falls outside the new list leaves the new
                    // playlist's current index unchanged.
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }

                // The service's playback state is copied whenever it already had a playlist.
                playlist.playerState = playerService.getState();
            }

            // The service always ends up with the new playlist, with startIndex reset.
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
        }
    }

    /**
     * The seek bar is enabled only when the service holds this playlist. If the track is prepared,
     * max, position, both times and the title are set and polling starts while playing; the
     * listener seeks only for user drags. Otherwise everything resets to zero, the placeholder
     * title and a redrawn list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        boolean enableSeekBar = playerService != null && isPlayingCurrentPlaylist();
        if (enableSeekBar) {
            seekBar.setEnabled(true);

            if (playerService.isPrepared()) {
                seekBar.setMax(playerService.getDuration());

                // The service's text replaces the title only when none is shown yet or the
                // placeholder is shown.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(playerService.getNowPlayingText());

                int p = playerService.getPosition();

                String current = "0:00";
                if (p != -1) {
                    seekBar.setProgress(p);
                    current = TimeFormatter.format(p);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(current);

                String total = "0:00";
                int duration = playerService.getDuration();
                // A duration of -1 keeps the total at 0:00.
                if (duration != -1) {
                    total = TimeFormatter.format(duration);
                }
                setTotalTime(total);

                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // User drags seek only while the service holds this playlist, but the time
                    // label follows the drag either way.
                    if (fromUser && playerService != null) {
                        if (isPlayingCurrentPlaylist())
                            playerService.seekTo(progress);

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(playerService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Finds the view on first use and ignores the call if the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the saved state still has the
        // title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Runs in the background and matches each playlist item's cache record with the files on disk
     * and, when the player is bound, with playback state. It returns whether any record changed,
     * and onPostExecute redraws the list in that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio627249 activity;

        @Override
        protected Boolean doInBackground(Void... prm) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // When cache files are not kept, every file counts as missing, so complete records
                // are marked incomplete.
                boolean keepCacheFiles = CacheSettings.isCacheAvailable();
                boolean downloadAllItems = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    boolean isServicePlayingCurrentPlaylist = playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentItem = isServicePlayingCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        boolean isCurrentPlaylistTrack = audioItem.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);

                            // A complete record without its file becomes incomplete; a DOWNLOADED
                            // record becomes complete if its file exists and NONE if it does not.
                            if (item.complete) {
                                boolean hasCacheFile = false;

                                if (keepCacheFiles)
                                    hasCacheFile = activity.hasCacheFile(item.fileName);

                                if (!hasCacheFile) {
                                    activity.cacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasCacheFile = false;

                                if (keepCacheFiles)
                                    hasCacheFile = activity.hasCacheFile(item.fileName);

                                if (hasCacheFile) {
                                    activity.cacheService.setItemComplete(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // The state comes from the record read at the start of this iteration,
                            // before any status change made above.
                            CacheItem.CacheState state = item.state;
                            // With auto-download on, queued records are sent to the download queue
                            // when the item can be downloaded.
                            if (downloadAllItems && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isServicePlayingCurrentPlaylist || !isCurrentPlaylistTrack)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped player leaves it unchanged.
                        if (isServicePlayingCurrentPlaylist && isCurrentPlaylistTrack) {
                            if (activity.playerService.isPlaying()) {
                                boolean streaming = activity.playerService.isStreaming();
                                if (streaming)
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.playerService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only files are reconciled; a record counts as changed
                    // only when it is updated, because every other case continues the loop.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        if (!activity.cacheService.hasItem(uri))
                            continue;

                        CacheItem item = activity.cacheService.getItem(uri);
                        boolean hasCacheFile = keepCacheFiles && activity.hasCacheFile(item.fileName);

                        if (item.complete) {
                            if (hasCacheFile)
                                continue;

                            activity.cacheService.setItemComplete(uri, false);
                        } else {
                            if (item.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            if (hasCacheFile) {
                                activity.cacheService.setItemComplete(uri, true);
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }

                        changed = true;
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only for an uncancelled run that changed something and while the
            // recycler exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync, unbinds
     * both services, unregisters the player and ringtone receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio627249_PlaylistManager.isSaving(this))
            savePlaylistToFile();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (playerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // The refresh action is shown again on stop. The playlist receiver stays until
        // onDestroy, so a result that comes while the screen is away is not lost.
        showRefreshItem();
    }

    /**
     * Binds the player once per start; bindRequested stops a second bind before the callback
     * arrives. The cache service is both started and bound, so it keeps running after onStop
     * unbinds. Each receiver is registered only if not already present.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (playerReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null)
                localBroadcastManager.registerReceiver(playerReceiver, playerFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Resets or fills the controls for the current binding state; onServiceConnected refreshes
        // them again when the binding completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the manager's replies: a loaded or expanded playlist replaces currentPlaylist,
     * not-loaded starts an expand, and an expand error puts the refresh item back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or holds the old
                // currentPlaylist, so only then is the service moved onto the new instance.
                boolean startAfterRefresh = playerService != null &&
                        (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(currentPlaylist));

                // The current modes are carried onto the new playlist so a reload does not reset
                // shuffle or repeat.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio627249_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    restoreServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written back to the file.
                    savePlaylistToFile();

                    if (startAfterRefresh) {
                        playerService.setPlaylist(currentPlaylist);
                        playerService.startIndex = 0;
                    }

                    // After the swap the controls are refreshed, and a paused service holding this
                    // playlist starts the blink.
                    refreshPlaybackUi();

                    boolean isServicePlayingPlaylist = playerService != null && isPlayingCurrentPlaylist();
                    if (isServicePlayingPlaylist && playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startAfterRefresh = playerService != null &&
                        (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio627249_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    restoreServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The expand path skips the save because the expand intent already asked the
                    // manager to save.
                    if (startAfterRefresh) {
                        playerService.setPlaylist(currentPlaylist);
                        playerService.startIndex = 0;
                    }
                }

                showRefreshItem();
            } else if ("com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev653868.app1073537.Audio627249.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            showRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every player broadcast unless the service holds this playlist, then maps each state
     * and event onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isServicePlayingPlaylist = isPlayingCurrentPlaylist();

            if (!isServicePlayingPlaylist)
                return;

            // Stopped resets the bar, time and buttons; Preparing shows the new title with the
            // pause button; Paused shows play and blinks the time; Playing refreshes everything,
            // which restarts the progress loop. The list is redrawn after each state.
            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A real title is cleared to empty on stop, while the no_track placeholder
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        if (playerService != null)
                            setTrackTitle(playerService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while no seek bar is cached, for example before
                // refreshPlaybackUi has run.
                if (seekBar != null) {
                    int seekBarPosition = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekBarPosition);
                    setCurrentTime(TimeFormatter.format(seekBarPosition));
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; while the service is stopped and a real title
                // is shown, the new text is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when the broadcast carries one.
                String errorMessage = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
}
