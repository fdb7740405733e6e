/*
 * Shows a list of audio tracks with a play-control bar, and keeps it in step with a bound playback
 * service and a bound cache service through local broadcasts. The playlist is built at once from
 * resource arrays, or it is loaded or expanded by Audio627262_PlaylistManager, whose results come
 * back through PlaylistManagerReceiver. onStart binds both services and registers the receivers.
 * onStop saves the playlist, unbinds and unregisters, and onDestroy drops the playlist receiver.
 * Shuffle and repeat modes are kept in SharedPreferences, and getShuffleMode and getRepeatMode
 * read them back each time. Row context menus send ringtone, notification and alarm requests
 * through a write-settings check and a storage-permission check, which share pendingPermissionType
 * and pendingPosition. Track-info requests run through two managed dialogs and background metadata
 * tasks.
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
import java.util.Map;

/**
 * The playlist adapter calls back onItemClick for row taps and onCreateItemContextMenu for long
 * presses, and the control-bar buttons report to onClick. This is why all three listener types are
 * passed as `this` when the adapter is built in refreshPlaylistView.
 */
public class Audio627262 extends MivorioActivity
    implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{

    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes, read through
     * getPrefs. The list-position keys below are written to the activity's own getPreferences
     * store, not to this file.
     */
    static final String PREFS_NAME = "com.mivorio.dev653868.app1073537.AudioActivity";
    static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys go to getPreferences(MODE_PRIVATE) in saveListPosition. Only listIndex is
     * read back, by restoreListPosition.
     */
    static final String PREF_LIST_INDEX = "listIndex";
    static final String PREF_PLAYER_STATE = "playerState";
    static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * File name passed as the FILENAME extra to the playlist manager on load, save and expand, and
	 * to createLoadIntent for the download reload intent, so all of them work on one stored
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio627262_playlist.json";
    /**
     * Selected on the cache service as soon as it connects, before CACHE_ID is merged and before
     * CacheSyncTask reads any entries.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_ID = "Audio627262_cache.dat";

    private static final int DEFAULT_LIST_ITEM_LAYOUT_ID = R.layout.audio_list_row_audio627262;

    /**
     * Request codes 1 to 3 also serve as the stored permission type in pendingPermissionType.
     * ensureStoragePermission and onRequestPermissionsResult turn them into RingtoneManager sound
     * types.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids of the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Used as the expander name when playlists are built, and as the asset folder prefix when the
     * playlist is null while asset metadata is opened.
     */
    private static final String NO_PLAYLIST_FILENAME = "Audio627262/playlist_58";
    private static final String NO_COLOR_NAME = "material";

    /**
     * Static helper shared by every instance of this activity; used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

	private static boolean defaultEnabled = true;

    private LocalBroadcastManager localBroadcastManager;

    private int toolbarColor;

    private TextView titleView;
	private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onCreate from Playlist.isExpandable and restored from saved state. It chooses the
     * manager-loaded path over the resource-built one, and it gates the save in onStop and the ad
     * refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the playlist view is refreshed.
     * Each of those paths clears it after use.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. The service
     * connection or refreshPlaylistView consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item kept while the menu exists. refreshPending records a request to show the
     * progress action before the menu has been built. refreshAction decides whether the refresh
     * item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean refreshAction;

	/**
	 * -1 means not yet set. onCreate fills it from AppIconHelper, and the share code passes it to
	 * AppIconHelper.getAppName as the fallback text.
	 */
	int accentColor = -1;
	/**
	 * Starting colours for control icons and text; applyThemeColors replaces them from the toolbar
	 * theme or from the palette swatch.
	 */
	private int normalColor = -536870913;
	private int tintColor = -536870913;

	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

    private boolean alarmEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	/**
	 * -1 means no sound request is waiting. Both are set together before a permission prompt and
	 * reset together after it is answered, denied or cancelled, so the asynchronous result still
	 * knows which row and which sound type to use.
	 */
	private int pendingPermissionType = -1;
	private int pendingPosition = -1;

	private Playlist playlist;

    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is set when a bind is
     * issued, so onStart does not bind twice while a connection is still pending. onStop clears
     * both.
     */
    private boolean serviceBound = false;
	private boolean serviceBinding = false;

    private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession nowPlayingState;

    private boolean cacheBound;
    private CacheSyncTask cacheTask;
	private Toast toast = null;

	/**
	 * trackInfoView is inflated once in onCreateDialog and filled again on every show by
	 * onPrepareDialog. trackInfoScrollY carries the description scroll offset through recreation,
	 * and showingTrackInfo records whether the info dialog is open so that state can be saved.
	 */
	private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Track-info fields are filled by showTrackInfo or by the metadata callback, read by
     * onPrepareDialog, and saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is parcelled into saved state so the fetch can restart
     * when the progress dialog is shown again.
     */
    AudioItem pendingItem;
    MetadataTask currentTask;
    /**
     * URI of the last live stream whose info came back null. hasNewHtml uses it to skip a second
     * fetch of the same page, and the info dialog then opens with empty data. It is volatile
     * because the task callback writes it.
     */
    volatile String lastBadHtml;

    /**
     * Created when the activity is constructed, so it posts to that thread; task callbacks use it
     * to move dialog and view work onto the UI thread.
     */
    private final Handler handler = new Handler();
    private Runnable progressRunnable;
    /**
     * Toggles the current-time label while playback is paused; resetBlink stops it and forces the
     * label visible again.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkVisible = false;

    /**
     * Gets the service instance through the binder's serviceRef reference, then reconciles
     * playlists and handles any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Blink the time label when the service is paused on this activity's playlist.
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Playlist reconciliation when the service connects. If the service holds a non-empty
            // playlist that is the same as ours, we adopt the service's instance so both sides
            // share one current index and one state. If the service holds none or an empty one, it
            // gets ours. If it holds a different non-empty playlist, that playlist is left
            // playing.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over the generic autoplay flag. Both
                // flags are cleared, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are drawn after the service is known because getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. The audioService reference stays until onDestroy, so
            // checks for audioService != null still pass after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * The order matters: select the cache file, merge CACHE_ID into it, and only then start
     * CacheSyncTask, which reads cache entries for each playlist item.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.mergeCachedFile(CACHE_ID);
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            cacheTask.activity = Audio627262.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            nowPlayingState = null;
        }
    };

	/**
	 * Both runnables are built before any view exists. They read their views lazily and skip work
	 * while those views are null.
	 */
	public Audio627262() {
		super();

	    // Each tick shows the label when blinkVisible is true and hides it otherwise, then flips
	    // the flag. Starting from false, the first tick hides the label and the next one shows it.
	    blinkTimer = new BlinkTimer(new Runnable(){
			public void run() {
				if (currentTimeView != null) {
		            if (blinkVisible) {
		                currentTimeView.setVisibility(View.VISIBLE);
		            } else {
		                currentTimeView.setVisibility(View.INVISIBLE);
		            }
		            blinkVisible = !blinkVisible;
		        }
			}
	    });

		// Polls the service position and reposts itself every 1000 ms only while the service is
		// playing, so polling stops on its own at pause or stop. A position of -1 means unknown
		// and is shown as 0:00.
		progressRunnable = new Runnable(){
			public void run(){
				if ((audioService != null) && (seekBar != null)) {
					int progress = audioService.getPosition();
					if (progress == -1) {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					} else {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		};
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A swatch of -1 means none was found, and the control bar keeps its background. The
	 * foreground colour is always passed on; -1 makes applyThemeColors resolve it from the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Set background color of play controls
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio627262_activity_title);
        // Inflating the stub replaces it in the view tree. With NO_ID the inflated root keeps the
        // id from its own layout, so the later findViewById(R.id.music_controls) in
        // onToolbarSwatchReady finds the control bar.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubContent = stub.inflate();
            if (stubContent == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is null-checked because a layout variant may leave it out; a missing button
        // is simply never wired.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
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

        // This is not null-checked: the layout must contain R.id.recycler. Many later methods call
        // recyclerView.getAdapter() without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppIconHelper.getAppNameResId(this);
        }

        // trackInfoPending is true when the info dialog was open or a fetch was in progress.
        // Below, it sets the playlist cache age to 0 so the list is loaded fresh.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
        	trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
            	trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before the service connects, and
            // updatePlaybackUi replaces it later if needed.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
				setTrackTitle(statusText);
            }
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

    	// See if we were passed a hint to autoplay a track
    	Intent intent = getIntent();
    	// The autoplay hint is read only on a fresh start. After a rotation savedInstanceState is
    	// non-null, so the track is not started a second time.
    	if (intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
		// If the manager is not already loading, this picks the path. Expandable playlists are
		// loaded by the manager service with a maximum age of 86400000 ms (24 × 60 × 60 × 1000,
		// one day), or 0 while track info is involved. Other playlists are built here
		// synchronously.
		if (!Audio627262_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio627262_track_types,
                    R.array.Audio627262_track_files);
			if (playlistExpandable) {
				refreshAction = true;
		        long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
		    	Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627262.PlaylistManager.action.LOAD",
		    			null, this, Audio627262_PlaylistManager.class);
		    	loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		    	loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		    	startService(loadIntent);
		    } else {
				// The four resource arrays give the files, titles, descriptions and types of the
				// tracks. Saved shuffle and repeat modes are applied, and the class name serves as
				// the playlist id before the adapter is created.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = NO_PLAYLIST_FILENAME;
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio627262_track_files,
                        R.array.Audio627262_track_titles,
                        R.array.Audio627262_track_descriptions,
                        R.array.Audio627262_track_types);
				tracks.kind = Playlist.PlaylistKind.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already running, for example after the activity was recreated. The
			// expandable flag is recomputed only on a fresh start, since saved state restored it
			// otherwise, and the result arrives later through PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				refreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio627262_track_types,
                        R.array.Audio627262_track_files);
			}
			if (Audio627262_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Pass -1 so colours come from the toolbar theme now; onToolbarSwatchReady can replace
		// them when a palette swatch is ready.
		applyThemeColors(-1);
	}

	private int lastRotation = -1;

	@Override
	public void onResume() {
		super.onResume();
    }

	@Override
    public void onPause() {
		super.onPause();

		// Save scroll position
        saveListPosition();

		retainingInstance = false;
	}

    @Override
    protected void onRestart() {
        super.onRestart();

        // Content ads are refreshed only for the expandable, manager-loaded playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

	@Override protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onSaveInstanceState(Bundle outInstanceState) {
		super.onSaveInstanceState(outInstanceState);
		// The keys here must match the ones onCreate reads, including the "LastBad7Html" spelling.
		// The pending item is put only when non-null; getParcelable then returns null on restore.
		if (pendingItem != null) {
			outInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
        outInstanceState.putString("LastBad7Html", lastBadHtml);
        outInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is open and its view exists;
        // otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
            	outInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outInstanceState.putString("TrackInfoTitle", trackTitle);
        outInstanceState.putString("TrackInfoAlbum", trackAlbum);
        outInstanceState.putString("TrackInfoArtist", trackArtist);
        outInstanceState.putString("TrackInfoYear", trackYear);
        outInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        outInstanceState.putString("TrackInfoDescription", trackDescription);
		outInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outInstanceState.putBoolean("NeedRefreshAction", refreshAction);
		outInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outInstanceState.putString("StatusText", statusText);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during a configuration-change retain; the next onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

        // The player type is read again on every start, so a preference change made elsewhere is
        // picked up.
        streamType = PodcastPreferences.getPlayerType(this);

		// Bind to media playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
	    	Intent serviceIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this,
	    	        AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
	    	bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
	    }
        if (!cacheBound) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it.
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop nulls the audio and
        // ringtone receivers but not the playlist receiver, so that one is registered once per
        // activity instance.
        if (audioServiceReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627262.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet, this shows the idle no-track state until
        // onServiceConnected runs.
        updatePlaybackUi();
	}

	/**
	 * The expandable playlist is saved on stop unless a save is already running. Services and
	 * the service receivers are released here because onStart binds and registers them again.
	 * The playlist receiver stays until onDestroy, so a result that comes while the screen is
	 * away is not lost.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the expandable playlist unless a save is already running
        if (playlistExpandable && !Audio627262_PlaylistManager.isSaving(this)) {
        	savePlaylist();
        }

        // cancel(true) makes the loop in doInBackground stop at its next isCancelled check, and
        // onPostExecute skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
		    serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Cleared so the setters and updatePlaybackUi look the views up again. A null titleView
        // also lets updatePlaybackUi replace the title with the now-playing text.
        titleView = null;
        seekBar = null;
		hideRefreshAction();
	}

    @Override
    public void onDestroy() {
        // The metadata task is cancelled and its item dropped, so a late callback has no pending
        // item to show.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped here, since onServiceDisconnected keeps the reference.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

	@Override
	protected boolean isParentReachable() {
        return themeChecker.isParentReachable(this, NO_COLOR_NAME);
	}

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override protected boolean isDetailActivity() { return false; }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio627262_activity_title);
	}

	/***************************************************************************
	 * These methods are used to communicate with the audio service
	 ***************************************************************************/

	private void playTrack(int position) {
        if (playlist != null) {
        	playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
        	audioItem = adapter.getItem(position);
        }
	    if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling titleView makes the next updatePlaybackUi replace the title with the
            // service's now-playing text.
            titleView = null;

            // If the service is not bound, bind with the same intent and return;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
	    }
	}

    @Override
    public void onClick(View v) {
    	if (v == null) {
    		return;
    	}

    	int viewId = v.getId();
	    // Play resumes at the playlist's current index, or at 0 when there is no playlist. The
	    // playlist is handed to the service again first.
	    if (viewId == R.id.play) {
		    // Start new play service
		    if (audioService != null) {
			    audioService.setPlaylist(playlist);
			    audioService.startIndex = 0;
                int index = 0;
                if (playlist != null) {
                	index = playlist.getCurrentIndex();
                }
			    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
            	intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
			    startService(intent);

			    buildEventName();
			    getActivityTitleForAnalytics();
		    }
	    } else if (viewId == R.id.pause) {
		    if (audioService != null) {
			    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    startService(intent);
		    }
	    } else if (viewId == R.id.stop) {
		    if (audioService != null) {
			    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    startService(intent);
		    }
	    } else if (viewId == R.id.prev) {
            // When the service is on our playlist, rewind goes to the service. Otherwise only the
            // local selection moves back and the rows are redrawn, and nothing plays.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else { // assume recycler has adapter
            	if (playlist != null) {
	                playlist.previous();
			    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    	if (adapter != null) {
				    	adapter.notifyDataSetChanged();
			    	}
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
	    } else if (viewId == R.id.next) {
            // Same split as previous: skip through the service, or advance the local selection as
            // a manual advance.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else { // assume recycler has adapter
            	if (playlist != null) {
            		playlist.advance(Playlist.AdvanceReason.MANUAL);
			    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    	if (adapter != null) {
				    	adapter.notifyDataSetChanged();
			    	}
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
    	} else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL is treated as on, so the toggle goes back to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
    	} else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast naming the new
            // mode each time.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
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

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
        	return;
        }
        playTrack(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the row position;
        // onContextItemSelected decodes both. This method adds groups 1, 2, 3, 4 and 6, and it
        // adds the ringtone entry only on devices with telephony.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
            	menu.setHeaderTitle(audioItem.title);
            	menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
            	menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
            	menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
            	menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
            	menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is off, the share item is removed from the inflated menu instead of being
        // hidden.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when refreshAction is set. A progress request made before
        // the menu existed is replayed here now that the item can be found.
        if (refreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark current selections in menu
    	MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleModeMenuItem != null) {
    	    SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
    	    if (shuffleModeMenu != null) {
        		Playlist.ShuffleMode currentMode = getShuffleMode();
        		// The shuffle submenu checks off for SEQUENTIAL and on for any other mode. The
        		// repeat submenu below defaults to off.
        		int resourceId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
    	    }
    	}

    	MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    	if (repeatModeMenuItem != null) {
    	    SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
    	    if (repeatModeMenu != null) {
        		int resourceId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                case ONE_TRACK:
                	resourceId = R.id.repeat_mode_single;
                	break;
                case ALL_TRACKS:
                	resourceId = R.id.repeat_mode_all;
                	break;
                default:
                	break;
                }
                MenuItem item = repeatModeMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
    	    }
    	}

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	result = true;
        	break;
        // Share text is built from the service when it is prepared, even if it is on another
        // playlist: "listening to" plus the now-playing text unless that is empty or the no-track
        // string, then the remote URI after a space. Otherwise the local current item is
        // described. If the text is still empty, it names the app.
        case R.id.share:
			String title = "";
			if ((audioService != null) && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0)
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem aItem = audioService.getCurrentItem();
				if ((aItem != null) && aItem.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + aItem.uri;
				}
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				title = describeItem(playlist.getCurrentItem());
            }
			if (title.length() == 0) {
                title = getString(R.string.listening_to, AppIconHelper.getAppName(this, accentColor));
			}
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(shareIntent);

            result = true;
        	break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so the refreshed list can be scrolled
			// back to it.
			saveListPosition();
            launchPlaylistManager();

            buildEventName();
            getActivityTitleForAnalytics();

            result = true;
            break;
        case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
        case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
        case R.id.stop:
		    if (audioService != null) {
			    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    startService(intent);
		    }
		    result = true;
		    break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		result = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		result = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		result = true;
        	}
        	break;
        }
        if (!result) {
        	result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the item id. NO_POSITION means the item is not one of ours
        // and goes to super.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
	    switch (group) {
        // Sound entries go through two gates. The write-settings grant comes first, and it is
        // always true below API 23. If it is missing, the settings screen is opened and the
        // request resumes in onActivityResult. After that, the storage-permission check runs.
        case 1: // Set as ringtone
	    	if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    ensureStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                }
            }
        	break;
        case 2: // Set as notification sound
	    	if (notificationEnabled) {
                if (canWriteSettings()) {
                    ensureStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                }
            }
        	break;
        case 3: // Set as alarm sound
        	if (alarmEnabled) {
                if (canWriteSettings()) {
                    ensureStoragePermission(PERMISSION_REQUEST_ALARM, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                }
            }
	        break;
        case 4: // Share
        	// Shares one row's description. A toast explains the problem when the playlist or the
        	// item is missing.
        	if (shareEnabled) {
	        	String title = "";
                Intent shareIntent = null;
                AudioItem audioItem = null;
                if (playlist != null) {
            		audioItem = playlist.getItem(position);
            		if (audioItem != null) {
                		title = describeItem(audioItem);
            			if (title.length() == 0) {
            				title = getString(R.string.listening_to, AppIconHelper.getAppName(this, accentColor));
            			}
                		shareIntent = new Intent(Intent.ACTION_SEND);
                		shareIntent.setType("text/plain");
                		shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                	} else {
                		Toast.makeText(this,
                				R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                	}
                } else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
        	}
        	break;
        case 6: // Show track info
        	if (playlist != null) {
            	AudioItem audioItem = playlist.getItem(position);
            	if (audioItem != null) {
            		// Remember the item, then show the progress dialog. Its onPrepareDialog case
            		// starts the actual fetch.
            		pendingItem = audioItem;
            		showDialog(DIALOG_GETTING_TRACK_INFO);
            	}
            }
        	break;
        // Only cacheable, non-live items can be downloaded. The cache service fires the
        // PendingIntent built here when the download finishes, which plays the row through
        // AudioService. A second PendingIntent inside it reloads the stored playlist file.
        case 11: // Download
            if (playlist != null) {
            	AudioItem audioItem = playlist.getItem(position);
            	if (audioItem != null) {
            		if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
		        		// Each PendingIntent gets a fresh IdGenerator request code. PendingIntents
		        		// that differ only in extras would otherwise resolve to the same one, and
		        		// the wrong row's extras would be reused.
		        		int rc = IdGenerator.next();
            			String trackTitle = audioItem.title;
                        Intent audioServiceIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
                        audioServiceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            audioServiceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        audioServiceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio627262_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            audioServiceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio627262_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        audioServiceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, rc, audioServiceIntent, 0);
                        if (pendingIntent != null) {
                            // When the cache service is not bound, the same request goes as a
                            // DOWNLOAD intent with the PendingIntent as AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // service not connected yet - start service
                                Intent i = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(i);
                            }
		        			buildEventName();
		        			getActivityTitleForAnalytics();
		        		} else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		        		}
            		}
            	}
        	}
        	break;
        case 12: // Add to download list
            if (playlist != null) {
            	AudioItem audioItem = playlist.getItem(position);
            	if (audioItem != null) {
            		// Queues the item without autoplay; the unbound fallback sends AUTOPLAY false.
            		if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
		        		if (audioCacheService != null) {
		        			audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            // service not connected yet - start service
                            Intent i = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                            startService(i);
		        		}
            		}
            	}
        	}
        	break;
        case 13: // Cancel download request
            // A cancel needs a bound cache service; without one, nothing happens.
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14: // Play this track
        // Both entries play the chosen row through playTrack.
        case 15: // Change to this track
        	playTrack(position);
        	buildEventName();
        	getActivityTitleForAnalytics();
            break;
        case 16: // Pause this track if it is playing
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track; otherwise the choice does nothing.
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
        case 17: // Stop this track if it is playing
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
        case 18: // Set playback offset to beginning
        	if ((audioService != null) && (playlist != null)) {
        		boolean success = false;
        		// For the track that is playing, the service seeks to 0 and the stored progress is
        		// cleared too. For any other row, only the stored progress is cleared, and only
        		// with a bound cache service. The rows are redrawn only when something changed.
        		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
        			if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
        			}
        			success = true;
        		} else if (audioCacheService != null) {
        			audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
        			success = true;
            	}
        		if (success) {
			    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    	if (adapter != null) {
				    	adapter.notifyDataSetChanged();
			    	}
        		}
        	}
        	break;
        case 19: // Delete download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                	if (audioCacheService != null) {
                		audioCacheService.deleteItem(audioItem.uri);
                	} else {
                        // service not connected yet - start service
                        Intent i = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                        startService(i);
                	}
                }
            }
            break;
        default:
            // Every handled group returns true, even when its checks let nothing happen.
            return super.onContextItemSelected(item);
	    }
	    return true;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the pending request resumes if the grant is now
        // present; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPosition != -1)) {
                    ensureStoragePermission(pendingPermissionType, pendingPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm. An empty result array, which
        // happens when the request was interrupted, or a denial does nothing. The pending pair is
        // cleared in every case.
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_REQUEST_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_REQUEST_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPosition = -1;
    }

    /**
     * Returns true when no TelephonyManager is available; only PHONE_TYPE_NONE makes it false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            int phoneType = telManager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
		return result;
	}

    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

	/**
	 * The checks run in order: external storage mounted, playlist present, valid index, item
	 * present, not a live stream, and telephony when the type is ringtone. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int type) {
		if (isExternalStorageMounted()) {
	    	if (playlist != null) {
	    		AudioItem audioItem = null;
	    		if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
            	if (audioItem != null) {
            		if (audioItem.type.isLiveStream()) {
		        		String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
		        		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            		} else {
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
			        		Intent intent = new Intent(this, SetRingtoneService.class);
			    			intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", audioItem);
		                    intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER",
		                            playlist.folder);
			    			intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", type);
					    	startService(intent);
						} else {
			        		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				        }
					}
            	} else {
            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	}
	    	} else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
		} else {
            String message = getString(R.string.unable_to_set_no_external_storage,
            		getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
	}

	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			// Throws for anything but the three RingtoneManager types used here, so every caller
			// must pass one of them.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by `which`.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * The type and position are stored before the check, because the permission result arrives
	 * asynchronously and needs them. If permission is already granted, the sound is set at once
	 * and the pair is cleared.
	 */
	private void ensureStoragePermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type doubles as the request code, so
                                // onRequestPermissionsResult can tell which sound was meant.
                                ActivityCompat.requestPermissions(Audio627262.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                            // Any button other than positive falls into the negative case and
                            // drops the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPosition = -1;
                        }
                    });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

            // requestPermissions() is an async call, promptly return to caller.
            return;
        }
        int type = -1;
        // For example, PERMISSION_REQUEST_ALARM (3) becomes RingtoneManager.TYPE_ALARM. An unknown
        // stored type leaves -1, and no sound is set.
        switch (pendingPermissionType) {
        case PERMISSION_REQUEST_ALARM:
            type = RingtoneManager.TYPE_ALARM;
            break;
        case PERMISSION_REQUEST_NOTIFICATION:
            type = RingtoneManager.TYPE_NOTIFICATION;
            break;
        case PERMISSION_REQUEST_RINGTONE:
            type = RingtoneManager.TYPE_RINGTONE;
            break;
        }
        if (type != -1) {
            setAsSound(position, type);
        }
        pendingPermissionType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks first, then opens the system write-settings screen for this package with
     * WRITE_SETTINGS_REQUEST. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPosition = -1;
                }
            });
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // Managed dialog, created once and reused. OK and cancel clear showingTrackInfo so saved
        // state does not reopen it.
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
    		.setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
    		.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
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
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch, drops the item, and removes the dialog so the next
            // showDialog builds a new one. All of this happens only while a task is running.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider and text only when the value is non-empty; otherwise all three are GONE. The
            // title always shows, using a placeholder when it is empty.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView field = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (field != null) {
                	if ((trackTitle != null) && (trackTitle.length() > 0)) {
                		field.setText(trackTitle);
                	} else {
                		field.setText(getString(R.string.track_has_no_title));
                	}
                }

                View titleView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                field = (TextView)trackInfoView.findViewById(R.id.artist_text);
            	if ((trackArtist != null) && (trackArtist.length() > 0)) {
                	if (titleView != null) {
                		titleView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                    if (field != null) {
                    	field.setText(trackArtist);
                    	field.setVisibility(View.VISIBLE);
                    }
            	} else {
                	if (titleView != null) {
                		titleView.setVisibility(View.GONE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.GONE);
                	}
                    if (field != null) {
                    	field.setVisibility(View.GONE);
                    }
            	}

                titleView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
            	field = (TextView)trackInfoView.findViewById(R.id.album_text);
            	if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                	if (titleView != null) {
                		titleView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                    if (field != null) {
                    	field.setText(trackAlbum);
                    	field.setVisibility(View.VISIBLE);
                    }
            	} else {
                	if (titleView != null) {
                		titleView.setVisibility(View.GONE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.GONE);
                	}
                    if (field != null) {
                    	field.setVisibility(View.GONE);
                    }
            	}

                titleView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
            	field = (TextView)trackInfoView.findViewById(R.id.year_text);
            	if ((trackYear != null) && (trackYear.length() > 0)) {
                	if (titleView != null) {
                		titleView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                    if (field != null) {
                    	field.setText(trackYear);
                    	field.setVisibility(View.VISIBLE);
                    }
            	} else {
                	if (titleView != null) {
                		titleView.setVisibility(View.GONE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.GONE);
                	}
                    if (field != null) {
                    	field.setVisibility(View.GONE);
                    }
            	}

                titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                field = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            	if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                	if (titleView != null) {
                		titleView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                    if (field != null) {
                    	field.setText(trackShoutcast);
                    	field.setVisibility(View.VISIBLE);
                    }
            	} else {
                	if (titleView != null) {
                		titleView.setVisibility(View.GONE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.GONE);
                	}
                    if (field != null) {
                    	field.setVisibility(View.GONE);
                    }
            	}

                titleView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
            	field = (TextView)trackInfoView.findViewById(R.id.description_text);
            	if ((trackDescription != null) && (trackDescription.length() > 0)) {
                	if (titleView != null) {
                		titleView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                	if (field != null) {
                		field.setText(trackDescription);
                		field.setVisibility(View.VISIBLE);
	                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling earlier would be clamped to the old height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                	}
            	} else {
                	if (titleView != null) {
                		titleView.setVisibility(View.GONE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.GONE);
                	}
                    if (field != null) {
                    	field.setVisibility(View.GONE);
                    }
            	}
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Runs on every show of the progress dialog, including after recreation, so the fetch
            // restarts from pendingItem.
            final AudioItem aItem = pendingItem;
            if (aItem != null) {
            	// Live streams fetch stream status from the stream URI, unless the last fetch for
            	// that same URI returned null. In that case the dialog opens at once with empty
            	// info.
            	if (aItem.type.isLiveStream()) { // parse shoutcast html page for now playing info
                	if (hasNewHtml(aItem.uri)) {
		        		pendingItem = aItem;
                    	MetadataTask.Callbacks callback = new MetadataTask.Callbacks() {
	                        @Override
	                        public void onTrackInfoReady(TrackInfo2 info) {
	                            if (info == null) {
	                                lastBadHtml = aItem.uri;
	                            }
	                            showTrackInfo(aItem, info);
	                        }
	                    };
                    	ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                    	currentTask = task;
                    	task.execute(new String[]{aItem.uri});
                	} else {
                		showTrackInfo(aItem, TrackInfo2.empty());
                	}
                	break;
            	}
            	pendingItem = aItem;
            	// For non-live items the callback ignores the tags it gets. Non-null info yields
            	// an empty map, so title and description fall back to the item's own. Null info
            	// yields the not-found toast.
            	MetadataTask.Callbacks callback = new MetadataTask.Callbacks() {
            	    @Override
            	    public void onTrackInfoReady(TrackInfo2 trackInfo) {
            	        // This copy reads no tags: no entries, or no map when the file is unreadable.
            	        onMetadataLoaded(trackInfo != null ? new java.util.HashMap<String, String>() : null);
            	    }

            	    public void onMetadataLoaded(final Map<String, String> metadata) {
            	        currentTask = null;
            	        pendingItem = null;
            	        if (handler == null) {
            	            return;
            	        }
            	        handler.post(new Runnable() {
            	            public void run() {
            	                removeDialog(DIALOG_GETTING_TRACK_INFO);
            	                if (metadata == null) {
            	                    String message = getString(R.string.error_unable_to_find_track_info);
            	                    Toast.makeText(Audio627262.this, message, Toast.LENGTH_SHORT).show();
            	                    return;
            	                }
            	                String title = metadata.get("title");
            	                // Tag values replace the item's own only when non-empty. Artist,
            	                // album and year may stay null, and onPrepareDialog then hides
            	                // those sections.
            	                trackTitle = ((title != null) && (title.length() > 0)) ? title : aItem.title;
            	                trackArtist = metadata.get("artist");
            	                trackAlbum = metadata.get("album");
            	                trackYear = metadata.get("year");
            	                trackShoutcast = "";
            	                String description = metadata.get("description");
            	                trackDescription = ((description != null) && (description.length() > 0))
            	                        ? description : aItem.description;
            	                trackInfoScrollY = 0;
            	                showingTrackInfo = true;
            	                showDialog(DIALOG_TRACK_INFO);
            	            }
            	        });
            	    }
            	};
            	// Asset files are opened under the playlist folder. For folder "music" and uri
            	// "a.mp3", the name is "music/a.mp3"; a null or empty folder leaves the uri as it
            	// is.
            	if (aItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    currentTask = task;
                    try {
                        String filename = aItem.uri;
                        String audioSubFolder = playlist != null ? playlist.folder : NO_PLAYLIST_FILENAME;
                        if ((audioSubFolder != null) && !"".equals(audioSubFolder)) {
                            filename = audioSubFolder + "/" + filename;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException err) {
                        err.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    String message = getString(R.string.error_unable_to_find_track);
                                    Toast.makeText(Audio627262.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                    break;
            	}
                HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
                currentTask = task;
                task.execute(new String[]{aItem.uri});
            } else {
                // With no pending item, the dialog is just closed and an error toast is shown.
                if (handler != null)
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String message = getString(R.string.error_unable_to_find_track_info);
                            Toast.makeText(Audio627262.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
            }
            break;
        }
	}

	/**
	 * False for a null URL, or for the URL that last came back without info.
	 */
	private boolean hasNewHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Task and pending item are cleared at once. Dialog and field updates are posted to the UI
	 * thread, because the callback may come from elsewhere.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		currentTask = null;
		pendingItem = null;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
	    	public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String crNl = System.getProperty("line.separator");
            	// The empty check compares by identity, so only the TrackInfo2.empty() instance
            	// counts as empty. The title gets the song title after two line separators. The
            	// stream block lists status (online when status is non-zero), current and unique
            	// listeners, peak, max and bitrate, one per line.
            	if ((info != null) && (info != TrackInfo2.empty())) {
            		if (info.getSongTitle().length() > 0) {
                    	trackTitle = item.title + crNl + crNl + info.getSongTitle();
            		} else {
	            		trackTitle = item.title;
        			}
                    String statusString = getString(
                    		(info.status != 0) ?
                    				R.string.metadata_status_online :
                    				R.string.metadata_status_offline);
                    String current = getString(R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners);
                    String peak = getString(R.string.metadata_peak_listeners,
                    		info.peakListeners);
                    String max = getString(R.string.metadata_max_listeners,
                    		info.maxListeners);
                    String bitrate = getString(R.string.metadata_bitrate,
                    		info.bitrate);
                    trackShoutcast = statusString
                    	+ crNl + current
                    	+ crNl + peak
                        + crNl + max
                    	+ crNl + bitrate;
            	} else {
            		trackTitle = item.title;
            		trackShoutcast = "";
            	}

                // Tag fields are blanked so values from an earlier track don't show; the
                // description comes from the item.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                hasNewHtml(item.uri);
	    	}
		});
	}

    private void showRefreshAction() {
    	// If the menu is not built yet, the request is remembered and onCreateOptionsMenu replays
    	// it.
    	if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		refreshPending = false;
    	} else {
    		refreshPending = true;
    	}
	}

    private void hideRefreshAction() {
    	if (refreshMenuItem != null) {
	    	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	refreshPending = false;
	}

	private void resetBlink() {
        // The timer is stopped and the label forced visible, so a pause that ends mid-blink
        // doesn't leave the time hidden.
        if ((blinkTimer != null) && (currentTimeView != null)) {
	        blinkTimer.stop();
	        currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True whenever the service's playlist is the same as ours, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The cache service resolves the stored file name to a path; an empty name or an unbound
	 * service gives false.
	 */
	private boolean cachedFileExists(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getItemFilePath(path)).exists();
	}

	/**
	 * The seek bar is looked up again on each call. With no service, or with the service on
	 * another playlist, the bar is disabled and zeroed, the title shows no-track, blinking stops
	 * and the rows are redrawn.
	 */
	private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
        	if ((audioService == null) || !isCurrentPlaylistPlaying()) {
	    		seekBar.setEnabled(false);
	    		seekBar.setProgress(0);
	    		updatePlayPauseButtons(false);
	        	setCurrentTime("0:00");
	        	setTotalTime("0:00");
	            setTrackTitle(getString(R.string.no_track));
	            resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
        	} else {
				seekBar.setEnabled(true);
	        	// When prepared, the bar's max is the duration. The title is replaced only if
	        	// titleView is unset, there is no status text, or it reads no-track, so text set
	        	// by broadcasts is kept. A position or duration of -1 shows as 0:00, and polling
	        	// starts when playing.
	        	if (audioService.isPrepared()) {
		    		seekBar.setMax(audioService.getDuration());
		        	if ((titleView == null) || (statusText == null)
		        			|| statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
		        	String time = "0:00";
                    int progress = audioService.getPosition();
                    if (progress != -1) {
			    		seekBar.setProgress(progress);
			    		time = TimeFormatter.format(progress);
		        	} else {
			    		seekBar.setProgress(0);
		        	}
		        	setCurrentTime(time);
		    		int duration = audioService.getDuration();
		    		time = "0:00";
		    		if (duration != -1) {
			    		time = TimeFormatter.format(duration);
			    	}
		    		setTotalTime(time);

		    		if (audioService.isPlaying()) {
			    		seekBar.postDelayed(progressRunnable, 1000);
			    	}
	        	} else {
		    		seekBar.setProgress(0);
		    	}

	        	// The listener is installed again on each call. A user drag seeks only while the
	        	// service is on our playlist, and the time label follows the drag.
	        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	        		@Override
	        		public void onProgressChanged(SeekBar seekBar, int progress,
	        				boolean fromUser) {
	        			if (fromUser) {
	        				if ((audioService != null)) {
	        					if (isCurrentPlaylistPlaying()) {
	        						audioService.seekTo(progress);
	        					}
			        			setCurrentTime(TimeFormatter.format(progress));
	        				}
	        			}
	        		}

	        		@Override
	        		public void onStartTrackingTouch(SeekBar seekBar) {
	        		}

	        		@Override
	        		public void onStopTrackingTouch(SeekBar seekBar) {
	        		}
	            });
	        	updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTrackTitle(String value) {
		// statusText is kept even when the view is missing, so onSaveInstanceState still saves the
		// title.
		statusText = value;
    	if (titleView == null) {
    		titleView = (TextView)findViewById(R.id.track_title);
    	}
        if (titleView != null) {
        	titleView.setText(value);
        }
	}

    private void updatePlayPauseButtons(boolean isPlaying) {
    	// Playing counts only for our playlist; exactly one of play and pause is visible
    	// afterwards.
    	if (isPlaying && isCurrentPlaylistPlaying()) {
    		isPlaying = true;
    	} else {
    		isPlaying = false;
    	}
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColors(int foregroundColor) {
        // -1 means no colour was given. It is taken from the toolbar theme's text colour, and
        // normalColor stays as it was when the theme attribute is missing.
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                normalColor = foregroundColor;
            }
        } else {
            normalColor = foregroundColor;
        }
        // tintColor is the theme's secondary text colour, with normalColor as the fallback. It
        // dims the shuffle and repeat icons, and updateShuffleIndicator and updateRepeatIndicator
        // set those icons again later.
        tintColor = normalColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), normalColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(normalColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(normalColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalColor);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    	int colorId;

    	ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (indicator != null) {
            // SEQUENTIAL draws the shuffle icon in the dimmed tint. SHUFFLE keeps the current icon
            // in the normal colour. Other modes fall back to the dimmed look.
            switch (mode) {
            case SEQUENTIAL:
            	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	colorId = tintColor;
            	break;
            case SHUFFLE:
            	colorId = normalColor;
            	break;
            default:
            	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            	return;
            }
        	indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    	}
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int colorId;

		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
	    if (indicator != null) {
	        switch (mode) {
	        case OFF:
	        	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        	colorId = tintColor;
	        	break;
	        case ONE_TRACK:
	        	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	        	colorId = normalColor;
	        	break;
	        case ALL_TRACKS:
	        	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	        	colorId = normalColor;
	        	break;
	        default:
	        	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        	indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	        	return;
	        }
			indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
	    }
	}

    private void setTotalTime(String value) {
    	// The view is looked up lazily because it can be called before the controls exist or after
    	// onStop.
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
        if (totalTimeView!=null) totalTimeView.setText(value);
	}

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView!=null) currentTimeView.setText(value);
	}

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so quick repeated taps replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present. For example, title "T",
     * artist "A", no album and year "Y" gives "T (A, Y)". A remote item gets its URI after a
     * space. With no title, the URI alone is used. The result is always wrapped in the
     * listening-to string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            desc = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                desc += " (";
            	if (hasArtist) {
            		desc += artist;
            		if (hasAlbum) {
            			desc += ", " + album;
            		}
            		if (hasYear) {
            			desc += ", " + year;
            		}
            	} else {
            		if (hasAlbum) {
            			desc += album;
            			if (hasYear) {
                			desc += ", " + year;
                		}
            		} else if (hasYear) {
            			desc += year;
            		}
            	}
                desc += ")";
            }
            if (item.isRemote()) {
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += item.uri;
            }
        } else if (item != null) {
            if ((item.uri != null) && (item.uri.length() > 0)) {
                desc = item.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * The mode is pushed to the service and to our playlist, the indicator is redrawn, and the
     * name is committed synchronously under PREF_REPEAT_MODE. The toast shows only when feedback
     * is non-empty; menu choices pass null.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String feedback) {
	    if (audioService != null) {
	    	audioService.setRepeatMode(mode);
    	}
	    if (playlist != null) {
        	playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences savedState = getPrefs();
        if (savedState != null) {
        	SharedPreferences.Editor state = savedState.edit();
        	if (state != null) {
	            state.putString(PREF_REPEAT_MODE, mode.name());
	            state.commit();
        	}
        }
        if ((feedback != null) && (feedback.length() > 0)) {
        	showToast(feedback);
        }
	}

    private void setShuffleMode(final Playlist.ShuffleMode value, String feedback) {
        if (playlist != null) {
        	playlist.shuffleMode = value;
        	// Switching to SHUFFLE reshuffles our playlist. The service's playlist is reshuffled
        	// only when its order differs from ours, so one that already matches ours isn't
        	// shuffled a second time.
        	if (value == Playlist.ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
        	}
        }
	    Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
        	audioPlaylist.shuffleMode = value;
        	if (value == Playlist.ShuffleMode.SHUFFLE) {
	        	if (playlist != null) {
	        		if (!audioPlaylist.hasSameOrder(playlist)) {
	        			audioPlaylist.shuffle();
	        		}
	        	} else {
	        		audioPlaylist.shuffle();
	        	}
        	}
        }
        updateShuffleIndicator(value);

        SharedPreferences savedState = getPrefs();
        if (savedState != null) {
        	SharedPreferences.Editor state = savedState.edit();
        	if (state != null) {
	            state.putString(PREF_PLAYLIST_MODE, value.name());
	            state.commit();
        	}
        }
        if ((feedback != null) && (feedback.length() > 0)) {
        	showToast(feedback);
        }
	}

    private SharedPreferences getPrefs() {
    	return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored name is parsed with Enum.valueOf, which throws on an unknown name; the default is
     * SEQUENTIAL. Null is returned only when no preferences object is available, and
     * getShuffleMode then falls back to the playlist or the service.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences savedState = getPrefs();
        if (savedState != null) {
            return Playlist.ShuffleMode.valueOf(savedState.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode value = loadSavedShuffleMode();
		if (value == null) {
			if (playlist != null) {
				value = playlist.shuffleMode;
	    	} else if (audioService != null) {
	    		value = audioService.getShuffleMode();
	    	} else {
	    		value = Playlist.ShuffleMode.SEQUENTIAL;
	    	}
		}
    	return value;
	}

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences savedState = getPrefs();
        if (savedState != null) {
            return Playlist.RepeatMode.valueOf(savedState.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

	/**
	 * Same fallback chain as getShuffleMode: preferences first, then our playlist, then the
	 * service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
	    	} else if (audioService != null) {
	        	result = audioService.getRepeatMode();
	        } else {
	        	result = Playlist.RepeatMode.OFF;
	        }
    	}
    	return result;
	}

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Reads from the activity's own preferences, with 0 as the default, so a first visit
            // starts at the top.
            int index = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example when the list is empty, and it is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call builds the adapter with this activity as all three listeners; later calls
        // only swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, DEFAULT_LIST_ITEM_LAYOUT_ID));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so autoplay runs when the service is stopped, or when
                // it is paused on a different playlist. A service paused on this playlist keeps
                // its position. autoPlayTrack is cleared whether or not it played.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request this returns early, and autoPlayPending is left as
                // it is.
                if (!autoPlayPending) {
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

    // Keeps the current track and playback state when the service already plays this playlist
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playlist that matches ours keeps its index as it is. Otherwise the
                // loaded list is accepted only if it is the same list. The service's current item
                // is then located in it: first by the service index if that still points at the
                // current item, then by item, then by URI. A valid index becomes the current one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = loadedPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows show the service's playing or paused
                // state; after that the service gets the loaded list.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

	private void launchPlaylistManager() {
        // The application context is used so the request doesn't hold this activity. An empty
        // automatic playlist with the saved modes is published to the manager, which fills it from
        // the four resource arrays and saves it afterwards.
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627262.PlaylistManager.action.EXPAND",
				null,
                getApplicationContext(),
                Audio627262_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = NO_PLAYLIST_FILENAME;
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio627262_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio627262_track_files);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio627262_track_titles);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio627262_track_descriptions);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio627262_track_types);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The progress action stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
		// it.
		showRefreshAction();
    }

	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627262.PlaylistManager.action.SAVE",
    			null,
                this,
                Audio627262_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the playlist from this static slot, so it must be set before the SAVE
		// intent is sent.
		Audio627262_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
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
            // playOnLoad is decided against the old playlist before it is replaced: it is true
            // when the service has no playlist or the same one.
            boolean playOnLoad = false;

            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.Audio627262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
						playOnLoad = true;
	        		}
	        	}
				// The saved modes are read before the swap and written onto the loaded playlist,
				// so they override whatever the file held. The list is then synced with the
				// service, redrawn and saved again.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist currentPlaylist = Audio627262_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncWithServicePlaylist(playlist);
	        		refreshPlaylistView();
                	updateModeIndicators();
	                savePlaylist();
	                if (playOnLoad) {
	                    audioService.setPlaylist(playlist);
	        			audioService.startIndex = 0;
	                }

					updatePlaybackUi();

	    			if ((audioService != null) && isCurrentPlaylistPlaying()
	    			        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio627262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			    // No stored playlist could be loaded, so it is rebuilt from the resource arrays.
			    launchPlaylistManager();
		    } else if ("com.mivorio.dev653868.app1073537.Audio627262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
						playOnLoad = true;
	        		}
	        	}
				// Same as the loaded case, except without a save, since the expand request already
				// asked the manager to save, and the progress action is hidden at the end.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist currentPlaylist = Audio627262_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncWithServicePlaylist(playlist);
	        		refreshPlaylistView();
                	updateModeIndicators();
	                if (playOnLoad) {
	                    audioService.setPlaylist(playlist);
	        			audioService.startIndex = 0;
	                }
                }
	    		hideRefreshAction();
		    } else if ("com.mivorio.dev653868.app1073537.Audio627262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		    } else if ("com.mivorio.dev653868.app1073537.Audio627262.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws on an unknown status name. Only ERROR_EXPANDING does
					// anything here: it hides the progress action.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
					case ERROR_EXPANDING:
						hideRefreshAction();
					    break;
					default:
					    break;
					}
				}
			}
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // screen's playback leaves this UI alone.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(stateStr);
                // Playing does a full refresh, which restarts position polling. Stopped zeroes the
                // bar and blanks the title unless it already reads no-track. Paused starts the
                // blink. Preparing shows the new title and the pause button with the time reset.
                // The rows are then redrawn to show the new state.
                switch (state) {
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    resetBlink();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    	setTrackTitle("");
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                case Preparing:
                	if (audioService != null) {
                		setTrackTitle(audioService.getNowPlayingText());
                	}
                    updatePlayPauseButtons(true);
                    resetBlink();
		            if (seekBar != null) {
		            	seekBar.setProgress(0);
		            }
		            setCurrentTime("0:00");
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when it is missing.
                    int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                // Empty text shows no-track. While stopped, text that arrives while the title
                // shows something other than no-track is blanked.
                if ((text == null) || (text.length() == 0)) {
                	text = getString(R.string.no_track);
                } else if ((audioService != null)
                		&& (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                	if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                if (msg!=null) setTrackTitle(msg);
            }
        }
    }

    /**
     * A raw AsyncTask that brings cache entries in line with the playlist and the service. It
     * reaches the activity through the activity field, which the cache connection sets before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {

    	Audio627262 activity;

    	@Override
    	final protected void onCancelled() {
    	}

    	@Override
    	final protected void onPostExecute(Object result) {
    		Boolean changed  = (Boolean)result;
    		// The rows are redrawn only when an entry changed and the task wasn't cancelled by
    		// onStop.
    		if (!isCancelled() && changed && (activity.recyclerView != null)) {
			   	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			   	if (adapter != null) {
				   	adapter.notifyDataSetChanged();
			   	}
    		}
    	}

		@Override
		final protected Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				boolean needChecking = CacheSettings.isCacheAvailable();
				boolean resume = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean servicePlaying = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() stands in as the
					// current item, so no row counts as the one being played.
					AudioItem currentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// With the service known, there are four rules. A complete entry whose file
					// can't be confirmed becomes incomplete. A downloaded entry becomes complete
					// or NONE depending on whether its file exists. A QUEUED entry is queued again
					// when auto-download is on. A PLAYING or STREAMING entry that isn't the
					// service's current item becomes STOPPED.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean servicePlaylistItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem ci = activity.audioCacheService.getItem(key);
								if (ci.complete) {
									// When CacheSettings.isCacheAvailable() is false, the
									// condition is true for every complete entry, so each one is
									// marked incomplete.
									if (!(needChecking && activity.cachedFileExists(ci.fileName))) {
										activity.audioCacheService.setItemComplete(key, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (needChecking && activity.cachedFileExists(ci.fileName)) {
							        	activity.audioCacheService.setItemComplete(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = ci.state;
								if (resume
										&& (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream()) {
        								activity.audioCacheService.queueDownload(item.uri);
                                    }
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!servicePlaying || !servicePlaylistItem)) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item is then marked STREAMING, PLAYING or
							// PAUSED from the live service state, which overrides any status set
							// above.
							if (servicePlaying && servicePlaylistItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
							    	} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
							    	}
									changed = true;
						    	} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
						    	}
							}
						}
					}
				} else {
					// Without a service, only the file-existence rules for complete and downloaded
					// entries apply.
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem ci = activity.audioCacheService.getItem(key);
								if (ci.complete) {
									if (needChecking
											&& activity.cachedFileExists(ci.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemComplete(key, false);
									changed = true;
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (needChecking
											&& activity.cachedFileExists(ci.fileName)) {
										activity.audioCacheService.setItemComplete(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus the "_event" suffix.
     */
    private static String buildEventName() {
    	String baseName = "Audio";
    	return baseName.toLowerCase() + "_event";
    }

}
