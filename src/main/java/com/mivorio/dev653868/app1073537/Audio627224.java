/*
 * An Android screen that shows one resource-defined audio playlist with play, pause, seek, shuffle
 * and repeat controls, and drives playback through a bound AudioService and per-track caching
 * through a bound AudioCacheService. onCreate either builds the list straight from resource arrays
 * or asks the Audio627224_PlaylistManager service to load or expand a saved JSON file. Results
 * come back as local broadcasts, and PlaylistManagerReceiver swaps the new list into the shared
 * playlist field. onStart binds both services and registers receivers, onStop undoes that, and
 * serviceConnection reconciles this list with the service's list and runs any pending auto-play.
 * Context menu actions cover track info dialogs, downloads and setting a track as a system sound,
 * with a WRITE_SETTINGS and storage permission chain that keeps its progress in
 * pendingPermissionRequest and pendingTrackIndex.
 */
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

public class Audio627224 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Set only when onToolbarSwatchReady gets a background color other than -1. It then paints the
     * music controls panel.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet. onCreate looks it up once, and the share paths use it to name the
     * app when no track text is available.
     */
    int appNameId = -1;

    /**
     * Set in onServiceConnected from the binder and nulled in onDestroy. onStop only unbinds, so
     * the reference can outlive the binding.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onStop or onServiceDisconnected. playTrack and
     * onStart check it to decide whether a bind is still needed.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared in onStop, so onStart cannot start a second bind
     * while one is still waiting for its connection callback.
     */
    private boolean bindPending = false;

    /**
     * Filled in cacheServiceConnection. Context menu actions call it directly when present and
     * fall back to explicit service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache binding so onStart binds once and onStop unbinds only what was bound.
     */
    private boolean cacheBound;

    /**
     * Obtained first thing in onCreate. All three receivers are registered and unregistered
     * through this one manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so each visible period holds
     * exactly one registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A new task starts each time the cache service connects. onStop cancels it so it stops
     * reading the cache after the unbind.
     */
    private Audio627224.PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Unlike the other receivers this one is unregistered only in onDestroy, so a load or expand
     * that finishes while the screen is stopped still reaches it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Holds the sound type from the context menu (1 ringtone, 2 notification, 3 alarm) while the
     * permission flow is running. -1 means no request is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The playlist index that goes with pendingPermissionRequest. The two are set and cleared
     * together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same Toast instead of making another.
     */
    private Toast toast = null;

    /**
     * The four feature switches gate both the entries offered in onCreateItemContextMenu and the
     * handlers in onContextItemSelected. Each starts as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is forced into the toolbar as an action. When false
     * onCreateOptionsMenu removes the share item.
     */
    private boolean shareAsAction = true;

    /**
     * Inflated in onCreateDialog(2). It stays null until the track info dialog is built the first
     * time, and each reader checks for that.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in dialog 2. It is saved only while the dialog shows and is
     * reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * These six strings feed dialog 2. They are written by the fetch callbacks and fallbacks and
     * kept across recreation under the TrackInfo* bundle keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind dialog 3. A non-null value at save time tells
     * onCreate that a fetch was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is kept so a cancelled dialog 3 or onDestroy can cancel it
     * with interruption.
     */
    MetadataTask currentTrackInfoTask;
    /**
     * Compared against a live stream's uri in hasNewHtml; a match skips the network lookup and
     * shows empty stream info. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Whether the list comes from the PlaylistManager file and can be refreshed, as opposed to
     * being built directly from resources. It also decides saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Consulted by refreshPlaylistView and onServiceConnected to start track 0 when no explicit
     * AutoPlayTrack index is set.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Looked up in onCreate without a null check, and later code dereferences it directly, so the
     * layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. It is replaced wholesale by onServiceConnected and by
     * PlaylistManagerReceiver, so holders of an old reference can go stale.
     */
    private Playlist playlist;
    /**
     * Null whenever the menu has not been created or the list is not expandable. The refresh
     * animation helpers do nothing with it then.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation request made before the menu existed. onCreateOptionsMenu
     * consumes it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. onPrepareDialog fills the fields only then, and
     * onCreate uses it to skip the 24 hour cache age.
     */
    boolean showingTrackInfo;

    /**
     * Looked up again in every updatePlaybackUi call and nulled in onStop. A null seekBar also
     * stops seekUpdater, whose guard then returns without rescheduling.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved as
     * StatusText, and several checks compare it to the no_track placeholder.
     */
    private String statusText;
    /**
     * Starting value used until applyThemeColors computes the real accent from the toolbar theme
     * or the palette swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for idle shuffle and repeat icons. applyThemeColors sets it to the theme's secondary
     * text color, or to accentColor if no theme resolves.
     */
    private int shuffleRepeatColor = 0xDFFFFFFF;

    private CacheSession pendingCacheRequest;
    /**
     * Flipped on each blinker tick to alternate the current time between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread. The
     * track info callbacks rely on this to touch dialogs from worker results.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation recorded in onCreate. -1 means no display was available.
     */
    private int displayRotation = -1;

    /**
     * A track index from the launching intent's AutoPlayTrack extra. -1 means none. It is consumed
     * once by refreshPlaylistView or onServiceConnected and then reset.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTimeText, so it can still be null on
            // the first tick.
            if(currentTimeView == null) {
                return;
            }
            // The visibility comes from the flag before it flips, so successive ticks go visible,
            // hidden, visible and so on until stopBlinking forces it visible.
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Polls the service once a second while playing and stops rescheduling itself when playback is
     * not active. A position of -1 means none is known yet; the time then shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // Both guards end the update loop quietly. No rescheduling happens when the service or
            // the seek bar is gone.
            if(audioService == null) {
                return;
            }
            if(seekBar == null) {
                return;
            }

            // Read once per tick so the bar and the text show the same position. For example 75000
            // would be formatted by TimeFormatter, while -1 shows 0:00.
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            // The loop restarts only through updatePlaybackUi, which posts this runnable again
            // whenever the service is playing.
            if (audioService.isPlaying()) {
                // Schedule another update in 1 second
                seekBar.postDelayed(seekUpdater, 1000L);
            }
        }
    };

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the recycler, the music controls stub and the ad area
        // looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627224_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string array resource instead of being fixed
        // in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        // false marks this as a list screen for the base class.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, so the layout and toolbar exist before the views below are
        // looked up.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it, and before
        // onDestroy, which unregisters through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio627224_activity_title);

        // Inflate the music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is present only in layouts that include the controls. When it is missing, the
        // later lookups return null and every control step is skipped.
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);

            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            musicControlsStub.setInflatedId(View.NO_ID);

            // Do the inflation
            if(musicControlsStub.inflate() == null) {
                // If inflation yields no view, the stub is hidden so it takes no space.
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Setup the play, pause, previous and next buttons
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not resize the list view itself,
        // so redraws after notifyDataSetChanged skip a full relayout of the container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is resolved only once per instance.
        if(appNameId == -1) {
            appNameId = AppIconHelper.getAppNameResId(this);
        }

        // Track info counts as restoring when the dialog was open or a fetch was in progress at
        // save time. In either case maxAge is 0, so the list is not served from an old file.
        boolean restoringTrackInfo;
        // Restoration reads the same keys onSaveInstanceState writes. Missing keys fall back to
        // false, null or 0.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Any pending item means a fetch was cut off by recreation, so the playlist load below
            // must skip the stale file too.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Absent when the dialog was not showing at save time. The 0 default then opens the
            // description at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back on screen right away, before the service reconnects
            // and updates it.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch, so rotating the screen does not
        // start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the PlaylistManager service is already loading (for example after a rotation), no
        // second LOAD is started. A fresh start only recomputes whether the list is expandable,
        // and the refresh spinner resumes if an expand is running.
        if (!Audio627224_PlaylistManager.isLoading(this)) {
            // Whether the list can be expanded depends on the track types and files arrays. That
            // choice picks between the file-backed path and the direct resource path.
            playlistExpandable = Playlist.isExpandable(Audio627224.this, R.array.Audio627224_track_types, R.array.Audio627224_track_files);

            if(playlistExpandable) {
                // An expandable list gets the refresh menu action.
                needRefreshAction = true;

                // 86400000 ms is 24 hours, the longest a saved playlist file may age before a
                // reload. When track info is showing or being restored, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                // The LOAD request names the JSON file and the maximum age. The service answers
                // with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver call
                // expandPlaylist.
                Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627224.PlaylistManager.action.LOAD",
                        null, this, Audio627224_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
                        "Audio627224_playlist.json");
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once. The name and id match those used by expandPlaylist, so both paths
                // describe the same list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio627224.this);
                expander.name = "Audio627224/playlist_68";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(Audio627224.this,
                        R.array.Audio627224_track_files,
                        R.array.Audio627224_track_titles,
                        R.array.Audio627224_track_descriptions,
                        R.array.Audio627224_track_types);
                resourceExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
                // The modes come from the saved preferences, falling back to SEQUENTIAL and OFF
                // because no playlist or service exists yet.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                this.playlist = resourceExpander.build();
                // The service is usually not bound yet here, so any auto-play waits until
                // onServiceConnected finds both the list and the service.
                refreshPlaylistView();
            }
        } else {
            // The playlist is being loaded in the background.
            if(savedInstanceState == null) {
                // Restored state already carries these values, so they are recomputed only when
                // there is no saved bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio627224_track_types, R.array.Audio627224_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audio627224_PlaylistManager.isExpanding(this)) {
                // The menu usually does not exist yet at this point, so this mostly sets
                // progressWhenReady and onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        // Requests the content ad once at creation. onDelayedAdLoad asks again later.
        AdManager.loadContentAd();

        // Uses the window manager's default display. It can be null, in which case displayRotation
        // stays -1.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar color to the panel
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int swatch) {
        // Apply the toolbar color to the panel
        if (bgColor != -1) {
            toolbarColor = bgColor;

            // This relies on the inflated controls root carrying the music_controls id, which the
            // NO_ID setting in onCreate keeps.
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatch);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for the file-backed list.
        if(playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll row, player state and current index are written to the activity preferences
        // on every pause, so a recreated screen can scroll back to the same row.
        saveListPosition();

        // Set back to false here, while onRetainCustomNonConfigurationInstance sets it during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the metadata worker. Nulling it keeps later code from calling
        // back into a dead task.
        if(currentTrackInfoTask != null) {
            currentTrackInfoTask.cancel(true);
            currentTrackInfoTask = null;
        }
        pendingTrackItem = null;

        // The playlist receiver lives until this point on purpose, so load and expand results that
        // arrive while the screen is stopped are still applied.
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The binding was already released in onStop, so only the reference is dropped here.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system WRITE_SETTINGS screen opened in
        // requestWriteSettingsPermission. The user may come back without granting access, so
        // canWriteSettings is checked again. On success the stored sound type and track index
        // resume the flow.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSystemSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class always sees the result too, including for codes other than 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflated fresh each time the menu is created, so share and refresh are removed again
        // when they do not apply.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable lists. Otherwise refreshMenuItem stays
        // null so the refresh animation calls do nothing.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Picks up a refresh animation that startRefreshAnimation asked for before this menu
            // existed.
            if(progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked radio entries always follow the stored
        // modes. Only SEQUENTIAL maps to off; any other shuffle mode checks on.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                // Anything other than ONE_TRACK or ALL_TRACKS leaves the off entry checked.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean eventProcessed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving the row first lets refreshPlaylistView, which runs when the expanded list
                // arrives, scroll back to where the user was.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                eventProcessed = true;
                break;

            case R.id.goto_current_track:
                // This entry always reports that there is no current track.
                eventProcessed = true;

                Toast.makeText(Audio627224.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Prefers the service's now-playing text, skipping the no_track placeholder. It falls
            // back to the playlist's current item and then to the app name, so the shared text is
            // never left empty.
            case R.id.share:
                String songName = "";

                // The service text is trusted only when its player is prepared. Otherwise the
                // current index of the local playlist drives the text.
                if(audioService!= null && audioService.isPrepared()) {
                    String serviceTitle = audioService.getNowPlayingText();

                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                        songName = getString(R.string.listening_to, serviceTitle);
                    }

                    // A remote item adds its uri after the title, for example "Listening to Song"
                    // followed by a space and the item's uri.
                    AudioItem shoutcastItem = audioService.getCurrentItem();
                    if (shoutcastItem != null && shoutcastItem.isRemote()) {
                        if (songName.length() > 0) {
                            songName += " ";
                        }
                        songName += shoutcastItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    songName = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = songName;
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppIconHelper.getAppName(this, appNameId));
                }

                // A plain text ACTION_SEND is started directly, without a chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                eventProcessed = true;
                break;

            case R.id.stop:
                if(audioService != null) {
                    // Stopping goes through startService with the service's own stop action, not
                    // through a direct method call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                eventProcessed = true;
                break;

            // Shuffle choices return false so the superclass still sees the selection.
            case R.id.shuffle_mode_off:
                // No toast text is passed, so menu changes are silent, unlike the shuffle button
                // in onClick.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                eventProcessed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                eventProcessed = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat entries do nothing here, and the selection falls
                // through to the base class.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventProcessed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventProcessed = true;
                }
                break;
        }

        // Unhandled items, and shuffle items on purpose, reach the base class.
        return eventProcessed || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "Title (Album, Artist, Year)", leaving out empty parts: for example "Song (Album,
     * 1999)" or "Song (Artist)". Remote items append the uri. With no title the uri alone is used.
     * The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String songName = item.title;
            if (songName != null && songName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets appear only when at least one of album, artist or year is present.
                // A title alone stays bare, for example "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    songName += " (";
                    if (hasAlbum) {
                        songName += album;
                        if (hasArtist) {
                            songName += ", " + artist;
                        }
                        if (hasYear) {
                            songName += ", " + year;
                        }
                    } else if (hasArtist) {
                        songName += artist;
                        if (hasYear) {
                            songName += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            songName += year;
                        }
                    }
                    songName += ")";
                }

                if (item.isRemote()) {
                    if (songName.length() > 0) {
                        songName += " ";
                    }
                    songName += item.uri;
                }
                result = songName;
            } else {
                // Without a title the uri is the whole text. When both are empty the result is an
                // empty string that is still passed through listening_to.
                String shoutcastTitle = item.uri;
                if (shoutcastTitle != null && shoutcastTitle.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid track index, not a live stream,
     * and, for ringtones, a phone radio. Each failure shows its own toast. Notification and alarm
     * sounds skip the telephony check.
     */
    private void setAsSound(int trackNumber, int soundType) {
        // The checks run from the cheapest up. Each failing check shows a toast naming the sound
        // type, and nothing is sent to SetRingtoneService.
        if(isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null, which leads to the
                // could_not_get_selected_item toast instead of an exception.
                if(playlist.isValidIndex(trackNumber)) {
                    item = playlist.getItem(trackNumber);
                }
                if (item != null) {
                    // Live streams have no file that could serve as a sound, so they are refused
                    // with a type-specific message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, its playlist folder and the RingtoneManager type are passed
                        // along. The outcome is broadcast back as RINGTONE_SET or ERROR.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The menu item id is the track index and the group id is the action: 1, 2 and 3 set a sound;
     * 4 shares; 6 shows track info; 11 downloads then plays; 12 downloads; 13 cancels a download;
     * 19 deletes the cached file; 16, 17 and 18 pause, stop or rewind; 14 and 15 play. A handled
     * group returns true even when its guard stops it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 marks an entry without a track position. Such items go straight to the base class.
        int id = item.getItemId();
        if(id != -1) {

            // The group ids here must match those added in onCreateItemContextMenu, where each
            // entry is added with group as the action and position as the item id.
            switch (item.getGroupId()) {
                case 11:
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(id);
                        // Only cacheable, non-live items can be downloaded, so other items make
                        // this branch do nothing while still returning true.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // The download-then-play path wraps two PendingIntents: one replays
                            // the track in AudioService and one reloads the playlist file first.
                            // Each gets its own id from IdGenerator, so the system does not merge
                            // them with other PendingIntents for the same service.
                            int requestCode = IdGenerator.next();
                            // A local copy of the current list is taken, so the intent extras
                            // below all describe the same list.
                            Playlist curList = playlist;
                            String name = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null,
                                    Audio627224.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", id);
                            // The queued PLAY request names the track index, player type 0, the
                            // list id and the manager prefix, so the service can find the list
                            // after the download.
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                            if (curList != null) {
                                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", curList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio627224_PlaylistManager.getActionPrefix());
                            if (name != null && !name.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", name);
                            }

                            // The load request is wrapped as a PendingIntent, so the receiving
                            // service can reload the saved file before playing.
                            Intent loadIntent = Audio627224_PlaylistManager.createLoadIntent(Audio627224.this,
                                    "Audio627224_playlist.json");
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio627224.this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(Audio627224.this, requestCode,
                                    playIntent, 0);
                            // A null PendingIntent means no request could be built, so an error
                            // toast is shown and no download is queued.
                            if (pendingIntent != null) {
                                // If the cache service is bound it is called directly. Otherwise
                                // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                // set, so the track still plays once the download completes.
                                if (audioCacheService != null) {
                                    // A bound cache service takes the request directly along with
                                    // the PendingIntent to fire when done.
                                    audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio627224.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // A plain download queues the file without any auto-play. When the cache service
                // is unbound, the DOWNLOAD intent carries AUTOPLAY set to false.
                case 12:
                    if(playlist != null) {

                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. There is no intent fallback, so while
                // unbound this entry has no effect.
                case 13:
                    if(playlist != null && audioCacheService != null) {

                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deleting works with or without the binding, falling back to a DELETE intent to
                // the cache service.
                case 19:
                    if(playlist != null) {

                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent removeIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;

                case 16:
                    // Pause only applies when the chosen row is the track the service is playing
                    // from this same playlist. Any other row is ignored.
                    if(audioService != null && playlist != null) {
                        // Only act on the track the service is currently playing from this playlist.
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                                id);
                        if (samePlaylist) {
                            // startIndex and auto-play are reset before the pause intent is sent,
                            // the same pattern as stop and rewind below.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio627224.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    // Stop follows the same same-list, same-row guard as pause and leaves other
                    // rows untouched.
                    if(audioService != null && playlist != null) {
                        // Only act on the track the service is currently playing from this playlist.
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                                id);
                        if (samePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio627224.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    if(audioService != null && playlist != null) {
                        // Only act on the track the service is currently playing from this playlist.
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                                id);
                        // Rewinding the playing track seeks the player and resets the cached
                        // resume position to 0. For a track that is not playing, only the cached
                        // position can be reset, and that needs the cache service to be bound.
                        if (samePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                            }

                            // Rows show cached progress, so the list is redrawn after the reset.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(id), 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog for dialog 3 reads pendingTrackItem to decide which
                            // fetch to start.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 4:
                    // Sharing a row uses buildNowPlayingText on that row's item. The same missing
                    // playlist or item toasts as setAsSound are shown.
                    if (shareEnabled) {

                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String songName = buildNowPlayingText(audioItem);
                                if (songName.length() == 0) {
                                    songName = getString(R.string.listening_to,
                                            AppIconHelper.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, songName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 1:
                    // Each sound type first checks WRITE_SETTINGS. If it is missing, the request
                    // is stored and the user is sent to the system settings screen, and
                    // onActivityResult resumes.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSystemSoundWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    if(notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSystemSoundWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    if(alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSystemSoundWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Groups 14 and 15 both start the chosen row through playTrack, which also
                    // hands the list to the service.
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                default:
                    // Unknown groups go to the base class instead of being reported as handled.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Reached for every handled group, even one whose guard skipped the work.
        return true;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Back or an outside tap goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers which sound type and track to set before leaving for the system settings screen.
     * OK opens that screen; Cancel, any other button or dismissing the dialog drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        // The request is stored before the dialog shows, because the grant result comes back later
        // in onActivityResult with code 50.
        pendingPermissionRequest = soundType;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the settings page for this app instead of the
                            // general list.
                            intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
            );
    }

    /**
     * WRITE_SETTINGS became a special permission only with API 23 (M). Earlier versions grant it
     * at install time, so the method returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE (for
     * example a Wi-Fi-only tablet) blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only or absent external storage makes setAsSound refuse
     * with the no-storage toast.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Runs the set-as-sound flow once WRITE_SETTINGS is granted. If storage permission is still
     * missing, it asks for it first. pendingPermissionRequest holds the sound type (1, 2 or 3) and
     * pendingTrackIndex holds the track index; both return to -1 once the flow ends or is
     * cancelled.
     */
    private void setSystemSoundWithPermission(int soundType, final int index) {
        // These are set again here because onActivityResult enters this method directly, and the
        // storage request paths below still need them.
        pendingPermissionRequest = soundType;
        pendingTrackIndex = index;

        // The system sound is written from a file on external storage, so storage permission is
        // checked after WRITE_SETTINGS.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still equals soundType at this
                                        // point, so the request code is the sound type, as in the
                                        // else branch.
                                        ActivityCompat.requestPermissions(Audio627224.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The sound type doubles as the permission request code, so
                // onRequestPermissionsResult can tell ringtone, notification and alarm requests
                // apart.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Menu entry 3 (alarm) maps to TYPE_ALARM
            switch (soundType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared only on the direct path. The two request paths leave them set for
            // onRequestPermissionsResult, which clears them.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request code here is the sound type passed to requestPermissions, and pendingTrackIndex
     * carries the track index. Code 3 again maps to TYPE_ALARM. Both pending fields are cleared on
     * every path, including the default one.
     */
    @Override
    public void onRequestPermissionsResult(int soundType, String[] permissions,
                                           int[] grantResults) {
        switch (soundType) {
            case 1: {
                // An empty grantResults means the request was interrupted, which is treated the
                // same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // pendingTrackIndex is read here before the shared clear at the end of the
                    // method, so this order must be kept.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Codes other than 1, 2 and 3 belong to the base class.
                super.onRequestPermissionsResult(soundType, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * An empty AUTOMATIC shell with the current modes is registered first. The service then fills
     * it from the resource arrays and saves it to the file.
     */
    private void expandPlaylist() {
        // The file name must match the one used by the LOAD and SAVE intents, or load and save
        // would use different files.
        String fileName = "Audio627224_playlist.json";

        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627224.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio627224_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio627224/playlist_68";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The shell must be registered through the static setter before startService, because the
        // service looks the list up there instead of in the intent.
        Audio627224_PlaylistManager.setCurrentPlaylist(expander.build());
        // The service receives resource ids rather than the strings, and reads the four parallel
        // arrays itself.
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627224_track_files);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627224_track_titles);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627224_track_descriptions);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627224_track_types);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING status
        // arrives, or in onStop.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Called from onCreate and from broadcasts. Without the recycler there is nothing to bind.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once. Later lists are swapped in with setPlaylist, so the same
        // adapter and layout manager stay attached.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio627224));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Each refresh scrolls back to the row saved by saveListPosition, or to row 0 if nothing
        // was saved.
        restoreListPosition();

        // The auto-play choice waits until both the playlist and the service exist. It then plays
        // when the service is stopped, or when it is paused on a different playlist; && binds
        // tighter than ||. An explicit AutoPlayTrack index is consumed once and reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, with the service playing another list neither condition holds and
                // nothing starts, but autoPlayTrack is still cleared below, so the request is
                // dropped.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // With neither a track nor a pending flag there is nothing to do, and the flag
                    // is already false.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while it loads.
        // Other ids go to the base class.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is inflated without a parent because the AlertDialog supplies one. The
                // reference is kept so onPrepareDialog and fillInTrackInfoDialog can fill it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState and
                                // onCreate from treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // The progress dialog is indeterminate because the fetch gives no progress.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Only a running task is cancelled. removeDialog then discards the
                                // dialog so a later showDialog(3) builds a fresh one.
                                if(currentTrackInfoTask != null) {
                                    // Try to cancel the worker task.
                                    currentTrackInfoTask.cancel(true);
                                    currentTrackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dialog 2 only fills its fields while showingTrackInfo is set. Each optional field hides its
     * heading, divider and text together when empty, so no labels appear without a value.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base class prepares the dialog first, then this method fills dialog 2 or starts the
        // fetch for dialog 3.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                    // When the flag is false, the views keep whatever they held before.
                    if(showingTrackInfo && trackInfoView != null) {
                        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            // An empty or null title shows the track_has_no_title string instead
                            // of a blank line.
                            text.setText(
                                    trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                            trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // The heading and line lookups may return null in some layouts. Each view
                        // is changed only when it exists, and heading, line and text always share
                        // one visibility.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // The album block follows the same rule as the artist block.
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // The year block follows the same rule.
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // The stream block shows the multi-line status built in
                        // getTrackInfoFromHtml2. It is empty for files and for streams without
                        // metadata.
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // The description block also restores the saved scroll offset once it is
                        // visible.
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The saved scroll offset is applied after layout. Scrolling
                                    // before the description text is measured would have no
                                    // effect.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                    }
                    break;

            // Dialog 3 starts the metadata fetch when it is prepared. With no item pending, the
            // error toast is posted, so it runs after the dialog has finished showing rather than
            // during preparation.
            case 3:
                // The field is copied to a final local so the anonymous and helper callbacks see a
                // fixed item.
                final AudioItem item = pendingTrackItem;
                if(item == null) {
                    if(handler != null) {
                        // A missing item can follow a restore that lost it. The error toast runs
                        // as a posted task.
                        handler.post(new Audio627224TrackInfoErrorToast(this));
                    }
                } else if(item.type.isLiveStream()) {
                    String localHtml = item.uri;

                    // A live stream is queried only when its uri differs from lastBadHtml. A
                    // stream already recorded there shows empty track info without a network
                    // request.
                    if(hasNewHtml(localHtml)) {
                        pendingTrackItem = item;

                        // The stream listener gets both the activity and the item, so its result
                        // can end up in getTrackInfoFromHtml2 with the right title and
                        // description.
                        Audio627224TrackInfoStreamListener callback = new Audio627224TrackInfoStreamListener(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        currentTrackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // A uri already in lastBadHtml, or a null uri, skips the network and shows
                        // dialog 2 with empty stream info.
                        getTrackInfoFromHtml2(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    // One file listener serves both the asset task and the remote HTML task.
                    Audio627224TrackInfoFileListener callback = new Audio627224TrackInfoFileListener(this, item);
                    if(item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        currentTrackInfoTask = task;

                        try {
                            String fileName = item.uri;
                            // Without a playlist the default folder name is used, the same name
                            // the playlist is built with.
                            String folder = playlist != null ? playlist.folder : "Audio627224/playlist_68";
                            // Assets are looked up relative to the playlist folder: folder "music"
                            // and file "a.mp3" give "music/a.mp3". An empty or null folder uses
                            // the file name alone.
                            String path =
                                    folder != null && !"".equals(folder) ? folder + "/" + fileName :
                                            fileName;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, for example when it is stored compressed.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // On failure both the task and the pending item are dropped before the
                            // fallback runs, so a save in between does not start the fetch again.
                            e.printStackTrace();
                            currentTrackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null) {
                                handler.post(new Audio627224TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Any other item is fetched by its uri through HtmlTrackInfoTask.
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
                        currentTrackInfoTask = task;

                        task.execute(item.uri);
                    }
                }
                break;
        }
    }

    private boolean hasNewHtml(String html) {
        // A null uri counts as not new. An uri equal to lastBadHtml is skipped too. Any other uri
        // gives true.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is written only while the
     * dialog is showing, so onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only during a fetch. Its presence on restore is what onCreate reads as an
        // interrupted fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Saved even when null, so the skip list of live streams survives recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The field is updated as well as the bundle, so the current offset is used if the
                // dialog is shown again.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All info fields are saved on every call, even when no dialog is open, so a later reopen
        // still has them.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saving these flags keeps the refresh menu and spinner consistent after recreation, which
        // does not restart a running load.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * bindPending stops a second bind while one is in flight. The receivers are registered only
     * when null, and onStop unregisters and nulls the service ones, so each start/stop pair
     * registers them once; the playlist one stays until onDestroy.
     */
    @Override
    public void onStart() {

        super.onStart();

        // Read on each start so a change made on another screen takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {

            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            bindPending = true;

            Intent serviceIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null,
                    Audio627224.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the playback service if it is not running. The START action
            // and player type 0 go with the bind intent.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null,
                    Audio627224.this, AudioCacheService.class);
            // The cache service is both started and bound. Being started keeps it alive after
            // onStop unbinds.
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            // The filter lists every action AudioServiceReceiver handles: state, now playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            // These two ringtone actions are the ones SetRingtoneReceiver checks.
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            // The five manager actions match those handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627224.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This runs before the bind completes, so it works from whatever audioService holds now.
        // onServiceConnected runs it again once connected.
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change and cleared again in onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The playlist is saved unless a save is already running. The service is unbound and the
     * service receivers unregistered, matching onStart. The playlist receiver stays until
     * onDestroy, so a result that comes while the screen is away is not lost. The cached seekBar
     * and titleView are dropped so onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only file-backed lists are saved, and not while a save is already running.
        if (playlistExpandable && !Audio627224_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // The sync task is cancelled before the cache service is unbound, because it keeps calling
        // that service.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // bindPending is cleared with the binding, so the next onStart binds again.
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Now we can shutdown the receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Dropping these makes seekUpdater stop at its null check. onStart finds the seek bar
        // again in updatePlaybackUi, and setTrackTitle finds the title view lazily.
        titleView = null;
        seekBar = null;

        // Clears progressWhenReady as well, so a recreated menu does not show a spinner for a
        // request from before the stop.
        stopRefreshAnimation();
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType) {
        // Takes RingtoneManager type constants, not the menu numbers 1 to 3.
        // setSystemSoundWithPermission maps menu 3 to TYPE_ALARM before setAsSound calls this,
        // because any other value throws.
        int messageId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(messageId);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Nothing is added for an invalid position, so the menu is empty then.
        if(playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 opens track info. The item id is the row position, which
                // onContextItemSelected reads back as the track index.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices whose telephony reports no phone type, while
            // notification and alarm sounds stay available.
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Both this list and the service's list get the new mode. The service list is reshuffled only
     * if its order differs from ours, so both keep the same order. The mode is saved under
     * PLAYLIST_MODE and read back by loadShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching back to SEQUENTIAL only changes the mode; this method does not undo an
                // earlier shuffle.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Without a local playlist there is nothing to compare with, so the service list is
            // always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the toast shows.
                prefsEdit.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The repeat mode goes to the service, the local playlist, the icon and the REPEAT_MODE
     * preference. A null or empty text skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if(playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                // The stored name is read back with valueOf in loadRepeatMode, so it must stay a
                // RepeatMode constant name.
                prefsEdit.putString("REPEAT_MODE", newMode.name());
                prefsEdit.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void showToast(String text) {
        // Empty text is dropped so a blank toast never shows.
        if (text == null || text.length() == 0) return;

        if (toast == null) {
            // Created once with empty text, then updated with setText on each call.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * A swatch of -1 means the text color comes from the toolbar theme. Play and time use the
     * accent color; shuffle and repeat use the secondary color when idle and the accent color when
     * active.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            // 0 means the toolbar theme attribute did not resolve. Then the swatch stays -1 and
            // accentColor keeps its previous value.
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                accentColor = swatch;
            }
        } else {
            accentColor = swatch;
        }

        // Defaults to the accent color and is replaced by the theme's secondary text color when
        // the theme resolves.
        shuffleRepeatColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            shuffleRepeatColor =
                    ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), accentColor);
        }

        // Every control is tinted here, but updateRepeatIcon and updateShuffleIcon tint the mode
        // icons again when the modes change.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if(totalText != null) {
            totalText.setTextColor(accentColor);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view cannot be found, so it still gets saved and
        // restored.
        statusText = text;

        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up on first use and then cached.
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void stopBlinking() {
        // After the blinker stops, the view is made visible, so the time is not left hidden in the
        // middle of a blink.
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * May be called from a worker callback. The pending task and item are cleared right away; the
     * dialog swap is posted to the main thread. TrackInfo2.empty() is compared by identity and
     * means "no stream metadata".
     */
    void getTrackInfoFromHtml2(final AudioItem item, final TrackInfo2 trackInfo) {

        // These are cleared before the post, so a save before the runnable runs does not start the
        // fetch again on restore.
        currentTrackInfoTask = null;
        pendingTrackItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is dropped before dialog 2 shows, so the two never
                    // appear together.
                    removeDialog(3);

                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String endl = System.getProperty("line.separator");
                        // With stream metadata, the title becomes the item title, a blank line,
                        // then the stream title. For example "Radio" and "Song" give
                        // "Radio\n\nSong". An empty stream title leaves just the item title.
                        trackInfoTitle =
                                trackInfo.getSongTitle().length() > 0 ? item.title + endl +
                                        endl + trackInfo.getSongTitle() :
                                        item.title;
                        // Five lines joined by the platform line separator: online or offline
                        // status from a non-zero status, current and unique listeners, peak, max,
                        // and bitrate.
                        trackInfoShoutcast =
                                getString(trackInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + endl +
                                        getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners,
                                                trackInfo.uniqueListeners) + endl +
                                        getString(R.string.metadata_peak_listeners,
                                                trackInfo.peakListeners) + endl +
                                        getString(R.string.metadata_max_listeners,
                                                trackInfo.maxListeners) + endl +
                                        getString(R.string.metadata_bitrate,
                                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no artist, album or year, so those fields are blanked and
                    // their blocks hide in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // New info opens at the top, not at the scroll offset of an earlier dialog.
                    trackInfoScrollY = 0;

                    // The flag must be true before showDialog, because onPrepareDialog fills
                    // dialog 2 only while it is set.
                    showingTrackInfo = true;
                    showDialog(2);

                    String html = item.uri;
                    hasNewHtml(html);
                }
            });
        }
    }

    /**
     * The stream info lookup behind dialog 3 is over: its task and pending item are dropped, so a
     * restored activity does not open dialog 3 for it again.
     */
    void removeIcecastDialog() {
        currentTrackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Drops the scroll position saved for dialog 2, so the new track info opens at its top.
     */
    void removeSavedDialogData() {
        trackInfoScrollY = 0;
    }

    /**
     * Puts the track info fields into the views of dialog 2 once it has been built; showing the
     * dialog (onPrepareDialog) then sets which of them are visible.
     */
    void fillInTrackInfoDialog() {
        if(trackInfoView == null) {
            return;
        }
        // The two arrays are matched by index, so ids[i] gets texts[i]. Their order and length
        // must stay in step.
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text};
        String[] texts = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
                trackInfoShoutcast, trackInfoDescription};
        for(int i = 0; i < ids.length; i++) {
            TextView text = (TextView) trackInfoView.findViewById(ids[i]);
            if(text != null) {
                text.setText(texts[i]);
            }
        }
    }

    /**
     * The playlist is handed over through a static setter before the SAVE intent starts, because
     * the intent itself carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627224.PlaylistManager.action.SAVE", null,
                this, Audio627224_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627224_playlist.json");
        // The list is handed to the static setter before startService, so the service finds it
        // when the SAVE action runs.
        Audio627224_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The refresh menu item may not exist yet, for example before onCreateOptionsMenu has run. In
     * that case progressWhenReady records the request, and onCreateOptionsMenu starts the
     * animation later. The flag is saved across recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view stands in for the spinner.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a stopped refresh is not started later
        // by onCreateOptionsMenu.
        progressWhenReady = false;
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this list, whether it is playing, paused or stopped. The
        // name does not reflect that.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Controls are enabled only when the service plays this activity's playlist. Otherwise
     * everything is reset to 0:00 and no_track. The seek listener forwards only user drags, and
     * only for this playlist.
     */
    private void updatePlaybackUi() {

        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null) {

            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same unit as getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // A title set earlier is replaced only while it is absent or still the
                    // no_track placeholder.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String currentTime;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int totalTime = audioService.getDuration();
                    // -1 means the duration is not known yet, shown as 0:00.
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second seekUpdater loop, which stops itself when
                        // playback stops.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call, so only one forwards drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int newPos, boolean fromUser) {
                        // Programmatic updates from seekUpdater and broadcasts report fromUser
                        // false, so they are not sent back to the service as seeks.
                        if(!fromUser || audioService == null) {
                            return;
                        }

                        if(isCurrentPlaylistPlaying()) {
                            audioService.seekTo(newPos);
                        }
                        // The time text follows the thumb while dragging.
                        setCurrentTimeText(TimeFormatter.format(newPos));
                    }
                });

                // The early return skips the reset below, which is only for a list the service is
                // not holding.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Also used before the service connects, so the controls start disabled and blank.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();
            // The list is redrawn so no row keeps showing a playing or paused state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pause is shown only when the service is playing and its playlist is this one. Otherwise play
     * is shown, even if another list is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Whatever the caller passes, pause shows only for this screen's list.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {

            case R.id.play:
                if (audioService != null) {
                    // The play button hands this list to the service first, so the service plays
                    // from it even if it held another list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio627224.this, audioService.getClass());
                    // The current index of the local list is sent; 0 is used when there is no
                    // list.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio627224.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio627224.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // When the service is not on this list, prev and next only move the local selection
            // and redraw the rows; nothing starts playing.
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    // For this list the service moves the track itself with its rewind or skip
                    // action.
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, Audio627224.this, audioService.getClass());
                    startService(prevIntent);
                } else if(playlist != null) {
                    // These calls change only the local selection; the redraw shows the new
                    // current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, Audio627224.this, audioService.getClass());
                    startService(nextIntent);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // The stored mode is read fresh and toggled, and the toast text tells the user the
                // new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeat_button = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_button != null) {
            // OFF uses the plain icon in the idle color, ONE_TRACK uses the repeat-one icon in the
            // accent color, and ALL_TRACKS uses the plain icon in the accent color.
            switch (repeatMode) {
                case OFF:
                    repeat_button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_button.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat_button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat_button.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat_button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Each setColorFilter call replaces the previous filter, so the accent color
                    // set next is the one that shows.
                    repeat_button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat_button.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat_button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_button.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode kindMode) {

        ImageView shuffle_button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            // SHUFFLE changes only the tint and keeps whatever drawable is already set. The other
            // cases reset the shuffle drawable with the idle tint.
            switch (kindMode) {
                case SEQUENTIAL:
                    shuffle_button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_button.setColorFilter(shuffleRepeatColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle_button.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle_button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_button.setColorFilter(shuffleRepeatColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // This shared private file holds the PLAYLIST_MODE and REPEAT_MODE keys. It is separate
        // from getPreferences, which holds per-activity list position data.
        return getSharedPreferences(
                "com.mivorio.dev653868.app1073537.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The fallbacks to the playlist, the service and then SEQUENTIAL apply only when
     * loadShuffleMode returns null, which means preferences were unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {

        // getPreferences is private to this activity class. A missing listIndex gives 0, so the
        // list starts at the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * -1 means no row is fully visible, for example an empty list or one mid-scroll; 0 is stored
     * instead, so restoreListPosition always gets a valid index.
     */
    private void saveListPosition() {

        if(layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", scrollPosition);

                    if(playlist != null) {
                        // The player state name and current index are stored with the row, all in
                        // one commit.
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        int listTrack = playlist.getCurrentIndex();
                        prefsEdit.putInt("currentTrack", listTrack);
                    }

                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Same order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * While preferences exist this never returns null: it falls back to OFF's name. valueOf throws
     * if the stored string is not a RepeatMode constant, so renaming a constant breaks saved
     * values.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * Same contract as loadRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
     * key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Moves the playlist to the track and hands the whole list to the service before sending PLAY.
     * If the service is not bound yet it is bound here, and the UI refresh then happens in
     * onServiceConnected. Clearing titleView makes the next title update look the view up again.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            // The index is set before the adapter is asked for the item, so the list, the adapter
            // and the PLAY intent all agree on the track.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        // Without an item, for example for an out-of-range index, or without the service, nothing
        // is sent. The local index change still stands.
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio627224.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            titleView = null;

            // If the binding was lost, this rebinds with the PLAY intent itself.
            if(!serviceBound) {
                bindPending = true;
                bindService(playIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * If the service already holds a non-empty copy of this list, that copy replaces ours, so both
     * share one current index. Otherwise our list is given to the service. Any pending auto-play
     * runs only after that hand-off.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the binder
            ServiceBinder binder = (ServiceBinder) service;

            // Get the service
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            // The controls are refreshed first, before the playlists are reconciled.
            updatePlaybackUi();

            // A service already paused on this list makes the time blink right after the bind.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // Adopting the service's instance means index changes made by the service
                        // show up directly in this screen's list.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service list is replaced by this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are set after the bind, because the mode fallbacks can now read the
            // service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the binder
            ServiceBinder binder = (ServiceBinder) service;

            // Get the service
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // The shared cache file is selected before this screen's own file is merged in. The
            // sync task starts only after both steps.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCachedFile("Audio627224_cache.dat");

            // Each connection starts a new sync task, handing it this activity before execute.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio627224.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            pendingCacheRequest = null;
        }
    };

    /**
     * Brings cache entries in line with the files on disk and the service's playback state. It
     * returns true when any entry changed, and only then does onPostExecute redraw the list.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads playlist and both services from
         * it.
         */
        Audio627224 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // A snapshot of the list is taken. A swap on the main thread during the run does not
            // change the list this task walks.
            Playlist playlist = activity.playlist;

            boolean result = false;

            if(playlist != null && activity.audioCacheService != null) {

                // Both settings are read once per run, so every entry is judged against the same
                // values.
                boolean cacheDownloaded = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {

                    boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list an empty item is used, so isCurrent is false for every row
                    // and no row takes the service's state.
                    AudioItem shoutcastItem = samePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int itemCount = playlist.size();
                    // Checking isCancelled on each step lets onStop end a long walk early.
                    for(int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            String from = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(shoutcastItem);

                            if(activity.audioCacheService.hasItem(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                                boolean removed;
                                // An entry marked as downloaded stays so only if caching is on and
                                // its file still exists. Otherwise the flag is cleared.
                                if(cacheItem.complete) {
                                    // A track was deleted.

                                    removed = true;

                                    // For example, an entry marked complete with fileName set
                                    // whose file no longer exists gets complete cleared and counts
                                    // as a change.
                                    if(cacheDownloaded &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists()) {
                                        removed = false;
                                    }

                                    if(removed) {
                                        activity.audioCacheService.setItemComplete(from, false);
                                        result = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if(cacheDownloaded && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists()) {

                                        activity.audioCacheService.setItemComplete(from, true);
                                    } else {

                                        activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry for a cacheable non-live
                                // item is queued again with the service.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {

                                    if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

                                    if(!samePlaylist || !isCurrent) {
                                        // The playlist looks different or some other item is playing.
                                        activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if(samePlaylist && isCurrent) {
                                if(activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run. Playing marks are
                    // left as they are.
                    int itemCount = playlist.size();
                    for(int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            String from = audioItem.uri;

                            if(activity.audioCacheService.hasItem(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                                boolean removed;
                                if(cacheItem.complete) {
                                    // A track was deleted.

                                    removed = true;

                                    if(cacheDownloaded &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists()) {
                                        removed = false;
                                    }

                                    if(removed) {
                                        activity.audioCacheService.setItemComplete(from, false);
                                        result = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if(cacheDownloaded && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists()) {

                                        activity.audioCacheService.setItemComplete(from, true);
                                    } else {

                                        activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                // No cache service.
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Boxed to Boolean, so onPostExecute always gets a non-null value.
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw. onStop cancels it before unbinding.
            if (!isCancelled()) {
                // The result is read as Boolean here. A false value means no entry changed, so no
                // redraw is needed.
                final boolean notify = (Boolean) result;
                if (notify && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Dispatch is by action string, matching the filter registered in onStart.
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist, so this screen
            // never shows another list's progress.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf is used on
                // it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {

                    // Preparing already shows pause and resets the bar and the time, so the user
                    // sees the click take effect before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The bar may have been nulled by onStop, so it is looked up again before
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A real title is cleared to an empty string on stop, while the no_track
                        // placeholder is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // A full refresh also restarts seekUpdater for the new playback.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows play and blinks the time until the next Playing or Stopped.
                        updatePlayPauseButtons(false);

                        if(blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // After every state change the rows are redrawn, so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing extra gives position 0, so the bar and the text both reset.
                    int currentTime = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
            } else if("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, any other text clears the title unless
                // it already shows the placeholder.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))){
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                // A null message leaves the title alone. Any other message replaces it.
                String message = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev653868.app1073537.Audio627224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Restart the service if it is playing the current list.
                boolean restartServicePlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap, so a fallback to the playlist's modes uses
                // the old list, and the new list takes the user's current choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager service hands over the loaded list through this static getter, not
                // through the broadcast extras.
                Playlist playlist = Audio627224_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio627224.this.playlist = playlist;

                    Audio627224.this.playlist.repeatMode = repeatMode;
                    Audio627224.this.playlist.shuffleMode = shuffleMode;

                    // adoptPlaylist runs before the redraw, so the current index it copies from
                    // the service shows in the first draw.
                    adoptPlaylist(Audio627224.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back right away, so it is saved with the current
                    // modes.
                    savePlaylistFile();
                    if (restartServicePlayback) {

                        audioService.setPlaylist(Audio627224.this.playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are refreshed against the new list instance.
                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if("com.mivorio.dev653868.app1073537.Audio627224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list anew from the resource arrays.
                expandPlaylist();
            } else if("com.mivorio.dev653868.app1073537.Audio627224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Restart the service if it is playing the current list.
                boolean restartServicePlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio627224_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio627224.this.playlist = playlist;

                    Audio627224.this.playlist.repeatMode = repeatMode;
                    Audio627224.this.playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(Audio627224.this.playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restartServicePlayback) {
                        audioService.setPlaylist(Audio627224.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            } else if("com.mivorio.dev653868.app1073537.Audio627224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev653868.app1073537.Audio627224.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf requires the STATUS extra to name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only an expand error stops the spinner. Other statuses leave the UI
                            // unchanged.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * If the service is on a different list, dest is still handed over. If it is on this list
         * under another instance, its current track is found in dest by item and then by uri, and
         * set when valid. In either case dest takes the service's state and becomes the service's
         * list.
         */
        private void adoptPlaylist(Playlist dest) {
            if(audioService != null && dest != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null) {
                    Playlist.prepare();
                    // At both call sites the field was already set to dest, so this compares the
                    // service list with dest itself.
                    if(!servicePlaylist.matches(Audio627224.this.playlist)) {
                        // A service list that neither matches nor is the same playlist makes this
                        // method return before setPlaylist, so here the service keeps its own
                        // list.
                        if(!servicePlaylist.isSamePlaylist(dest)) {
                            return;
                        }

                        // Carry the service's current track over to the new playlist.
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only when it still points at the item the
                        // service is playing. Otherwise the item is searched for in dest.
                        if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                            AudioItem item = audioService.getCurrentItem();
                            if(item != null) {
                                // For example, if the service played the item at index 3 and dest
                                // puts that item at 5, indexOf returns 5. If no equal item is
                                // found, the uri is tried, and -1 leaves dest's index unchanged.
                                index = dest.indexOf(item);
                                if(index == -1) {
                                    index = dest.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        if(dest.isValidIndex(index)) {
                            dest.setCurrentIndex(index);
                        }
                    }
                    // The player state is copied whenever the service has a list, including when
                    // the lists match.
                    dest.playerState = audioService.getState();
                }

                // dest becomes the service's list and startIndex is reset, the same hand-off used
                // elsewhere in this class.
                audioService.setPlaylist(dest);
                audioService.startIndex = 0;
            }
        }
    }
}
