/*
 * Shows a list of audio tracks with play, pause, skip, shuffle and repeat controls, and drives
 * playback through a bound AudioService while AudioCacheService tracks downloaded copies. onCreate
 * builds the playlist directly from resource arrays or asks Audio627317_PlaylistManager to load or
 * expand it. onStart binds both services and registers local broadcast receivers, and onStop
 * undoes the binding. The playlist field, audioService and audioCacheService are the shared state:
 * service connections and manager broadcasts reconcile the screen's list with the service's list,
 * and the controls send action intents to the service. Shuffle and repeat modes persist in
 * SharedPreferences, and context-menu actions cover track info, caching, sharing and ringtone
 * setting.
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

import com.mivorio.dev653868.app1073537.AudioService.PlaybackState;
import com.mivorio.dev653868.app1073537.CacheItem.CacheState;
import com.mivorio.dev653868.app1073537.Playlist.AdvanceReason;
import com.mivorio.dev653868.app1073537.Playlist.PlaylistKind;
import com.mivorio.dev653868.app1073537.Playlist.RepeatMode;
import com.mivorio.dev653868.app1073537.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every music control and as both row listeners of the
 * PlaylistAdapter, which is why refreshList passes this instance to the adapter constructor three
 * times.
 */
public class Audio627317 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list shown in the RecyclerView. It is built synchronously in onCreate for fixed lists,
	 * or replaced by the manager's playlist on LOADED and EXPANDED broadcasts. After
	 * onServiceConnected it can be the very same object the service holds, so index changes made
	 * here are seen by the service too.
	 */
	Playlist playlist;
	/**
	 * Set from the binder in playerConnection and cleared only in onDestroy, so it stays non-null
	 * between onStop and a later onStart; nearly every use null-checks it because binding
	 * completes asynchronously.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects. When it is null, the download, queue and delete actions
	 * fall back to sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * True while the track-info dialog (id 2) is open; cleared by its OK button or by cancelling,
	 * saved across recreation, and it forces a zero max age on the playlist load in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose metadata is being fetched for the progress dialog (id 3); onPrepareDialog reads
	 * it to pick the fetch task, and it is saved as a parcelable so a recreated screen knows a
	 * fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it; showTrackInfo clears it once a result arrives.
	 */
	MetadataTask pendingTask;
	/**
	 * URL of the last live stream whose metadata came back null or as the shared empty result;
	 * isNewHtml compares against it so the same stream is not queried again and shows empty info
	 * straight away.
	 */
	volatile String lastBadHtml;
	/**
	 * Texts for the track-info dialog, written by showTrackInfo and saved in the instance state so
	 * the dialog can be refilled after recreation; onPrepareDialog hides any section whose text is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's scroll view: captured in onSaveInstanceState, reapplied in
	 * onPrepareDialog and reset to 0 whenever new track info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * Permission request codes; each also picks the RingtoneManager type that
	 * onRequestPermissionsResult and ensureStoragePermission pass to startSetRingtone.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue
	 * the ringtone flow.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Pending permission request and the list index it applies to, kept in fields because the
	 * answer arrives later in a callback or in onActivityResult; -1 means no request is pending,
	 * and every path that ends a request resets both to -1.
	 */
	private int requestCode = -1;
	private int requestTrack = -1;

	// set while the activity is being recreated for a configuration change; reset in onPause()
	private boolean retainingInstance;

	/**
	 * The track list; refreshList creates its adapter on the first call and only swaps the
	 * playlist afterwards.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True between the cache service connecting and onStop unbinding it; onStart binds again only
	 * while it is false.
	 */
	private boolean cacheBound;
	/**
	 * On connection this selects the cache file, merges the screen's own cache file into it, and
	 * then starts a CacheSyncTask that reconciles item cache states with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
	        cacheBound = true;
		    audioCacheService.selectCache("audio_cache.dat");
		    audioCacheService.mergeCachedFile("Audio627317_cache.dat");
		    // A new sync task starts on every connection; onStop cancels it, and it reads the
		    // playlist and services through the activity reference set next.
		    cacheSyncTask = new CacheSyncTask();
		    cacheSyncTask.activity = Audio627317.this;
		    cacheSyncTask.execute();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	    	cacheBound = false;
	    	pendingConnectionState = null;
	    }
	};
	private CacheSession pendingConnectionState;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppIconHelper, and the share actions later
     * pass it to AppIconHelper.getAppName for the fallback share text.
     */
    int accentColor = -1;

	// listener to receive broadcasts from AudioService
	private AudioServiceReceiver audioReceiver;
	// listener to receive broadcasts from SetRingtoneService
	private SetRingtoneReceiver ringtoneReceiver;
	// listener to receive broadcasts from Audio627317_PlaylistManager
	private PlaylistManagerReceiver playlistReceiver;

	// tells whether the first track should be played once the list and the service are ready
	private boolean refreshPending;
	// tells whether the playlist can be refreshed
	private boolean playlistExpandable;
	// helper to retrieve the refresh action later on
	private MenuItem refreshMenuItem;
	// tells whether the refresh progress should start once the refresh action is available
	private boolean refreshAnimating;
	// tells whether we should display the refresh action
	private boolean refreshNeeded;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Track index taken from the start intent's "AutoPlayTrack" extra, -1 meaning none. Whichever
	 * of onServiceConnected or refreshList first sees both a playlist and a service plays it and
	 * resets it to -1, so it is used once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Kept so onStop can cancel a sync still running in the background.
	 */
	private CacheSyncTask cacheSyncTask;
	// content view of the track info dialog
	private View trackInfoView;

    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private static boolean flagEnabled = true;

    private LocalBroadcastManager broadcastManager;
	/**
	 * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
	 * a title may be overwritten, and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * Control colours: applyThemeColors overwrites both, foreground for active icons and text,
	 * tint for inactive shuffle and repeat indicators.
	 */
	private int accentForeground = -536870913;
	private int accentTint = -536870913;
    /**
     * Background colour given to the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;

	/**
	 * serviceConnecting is set when a bind is requested and, with serviceBound, cleared in onStop,
	 * so onStart never issues a second bind while one is outstanding or live.
	 */
	private boolean serviceBound = false;
	private boolean serviceConnecting = false;
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation;

	/**
	 * Gates for the context-menu entries and the share menu item; the context-menu handlers check
	 * the same flags again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio627317_activity_title);
	}

	/**
	 * Builds "audio_event" by lower-casing the analytics type name and adding a suffix.
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
	    // Reachability of the parent is decided by the shared helper under the "material" key.
	    return activityHelper.isParentReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Passing -1 means no swatch colour: the foreground then comes from the toolbar theme's text
	 * colour when that theme attribute resolves, and otherwise keeps its previous value. The tint
	 * is the theme's secondary text colour derived from the foreground, or equals the foreground
	 * when no toolbar theme exists. Each control is looked up and null-checked because the
	 * controls layout may not have been inflated.
	 */
	private void applyThemeColors(int swatchColor) {
	    if (swatchColor == -1) {
	    	int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    	if (toolbarTheme != 0) {
				accentForeground = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
	    	}
	    } else {
			accentForeground = swatchColor;
	    }

		// Default tint is the foreground itself, used as is when the toolbar theme attribute does
		// not resolve.
		accentTint = accentForeground;
    	int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    	if (toolbarTheme != 0) {
			accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentForeground);
    	}

	    final ImageView imagePlay = (ImageView)findViewById(R.id.play);
	    if (imagePlay != null)
	    	imagePlay.setColorFilter(accentForeground,  PorterDuff.Mode.SRC_IN);

	    final ImageView imagePause = (ImageView)findViewById(R.id.pause);
	    if (imagePause != null)
	    	imagePause.setColorFilter(accentForeground,  PorterDuff.Mode.SRC_IN);

	    final TextView trackTitle = (TextView)findViewById(R.id.track_title);
	    if (trackTitle != null)
	    	trackTitle.setTextColor(accentForeground);

	    final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
	    if (timeCurrent != null)
	    	timeCurrent.setTextColor(accentForeground);

	    final ImageView imagePrev = (ImageView)findViewById(R.id.prev);
	    if (imagePrev != null)
	    	imagePrev.setColorFilter(accentForeground,  PorterDuff.Mode.SRC_IN);

	    final ImageView imageNext = (ImageView)findViewById(R.id.next);
	    if (imageNext != null)
	    	imageNext.setColorFilter(accentForeground,  PorterDuff.Mode.SRC_IN);

	    // Shuffle and repeat indicators start with the dimmer tint; updateShuffleIndicator and
	    // updateRepeatIndicator switch them to the foreground when their mode is active.
	    final ImageView imageShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (imageShuffle != null)
	    	imageShuffle.setColorFilter(accentTint,  PorterDuff.Mode.SRC_IN);

	    final ImageView imageRepeat = (ImageView)findViewById(R.id.indicator_repeat);
	    if (imageRepeat != null)
	    	imageRepeat.setColorFilter(accentTint,  PorterDuff.Mode.SRC_IN);

	    final TextView timeTotal = (TextView)findViewById(R.id.time_total);
	    if (timeTotal != null)
	    	timeTotal.setTextColor(accentForeground);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int windowColor, int toolbarTextColor) {
	    // the window color is applied to the music controls only
	    if (windowColor != -1) {
	    	toolbarColor = windowColor;
	    	LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	    	if (musicControls != null)
	    		musicControls.setBackgroundColor(toolbarColor);
	    }

	    applyThemeColors(toolbarTextColor);
    }

	@Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceConnecting) {
			serviceConnecting = true;
			Intent playIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the instance arrives later in
			// playerConnection.onServiceConnected.
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null,
					this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // The null checks prevent a second registration of the same receiver when onStart runs
        // again.
        if (audioReceiver == null) {
	        // register to receive broadcasts from Audio Service
	        IntentFilter iFilter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
	        iFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        iFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
	        iFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
	        iFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
	        iFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null)
	        	broadcastManager.registerReceiver(audioReceiver, iFilter);

        }

        if (ringtoneReceiver == null) {
	        // and to Ringtone service
	        IntentFilter iFilter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
	        iFilter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
	        iFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
        }

        // Because this receiver is released only in onDestroy, after the first start this check is
        // what prevents registering it twice.
        if (playlistReceiver == null) {
            // and to the PlaylistManager
	        IntentFilter iFilter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        iFilter.addAction("com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        iFilter.addAction("com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        iFilter.addAction("com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        iFilter.addAction("com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager.broadcast.ERROR");
	        iFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	        	broadcastManager.registerReceiver(playlistReceiver, iFilter);
        }
    	// After a restart audioService may still hold the old reference, so the display is
    	// refreshed from it at once; with no service the controls show the no-track state.
    	updateSeekAndTitle();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListIndex();
		retainingInstance = false;
	}

    // Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio627317_activity_title);

		// The music controls live in a ViewStub; NO_ID leaves the inflated root with the id from
		// its own layout instead of an id forced by the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

	    playButton = (ImageButton)findViewById(R.id.play);
	    if (playButton != null)
	    	playButton.setOnClickListener(this);

	    pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null)
	    	pauseButton.setOnClickListener(this);

	    ImageButton btn = (ImageButton)findViewById(R.id.prev);
	    if (btn != null)
	    	btn.setOnClickListener(this);

	    btn = (ImageButton)findViewById(R.id.next);
	    if (btn != null)
	    	btn.setOnClickListener(this);

	    btn = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (btn != null)
	    	btn.setOnClickListener(this);

	    btn = (ImageButton)findViewById(R.id.indicator_repeat);
	    if (btn != null)
	    	btn.setOnClickListener(this);

	    // Not null-checked: the layout must contain R.id.recycler, and later code calls
	    // recyclerView directly.
	    recyclerView = (RecyclerView) findViewById(R.id.recycler);

	    // use this setting to improve performance if you know that changes
	    // in content do not change the layout size of the RecyclerView
	    recyclerView.setHasFixedSize(true);

	    // use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppIconHelper.getAppNameResId(this);

	    // Set when the bundle held an item whose metadata was being fetched; together with
	    // showingTrackInfo it makes the playlist load below use a max age of 0.
	    boolean gettingTrackInfo = false;
	    if (savedInstanceState != null) {
	    	// retrieve previous state, if available
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Each key read here must match the one written in onSaveInstanceState exactly, or the
			// value silently comes back null or false.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

	    	// Restored so the preparation of dialog 3 can fetch this item's metadata again.
	    	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	    	if (pendingItem != null)
	    		gettingTrackInfo = true;

	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	statusText = savedInstanceState.getString("StatusText");
	    	// Puts back the title that was visible before recreation.
	    	if (statusText != null)
	    		setTrackTitle(statusText);

	    	refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

        Intent startIntent = getIntent();
        // Start-intent extras are read only on first creation, so a rotation does not replay the
        // auto-play request.
        if (startIntent != null && savedInstanceState == null) {
        	autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        	startIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // Skipped while the manager is already loading or expanding, which is the case after a
        // recreation in mid-load; the pending broadcast then supplies the playlist.
        if (!Audio627317_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio627317_track_types, R.array.Audio627317_track_files);
            if (playlistExpandable) {
            	refreshNeeded = true;
            	// Normal age limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; while the
            	// track-info dialog or its fetch is active the manager receives 0 instead.
            	long maxAge = !showingTrackInfo && !gettingTrackInfo ? 1000L *60*60*24 : 0;
                Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager.action.LOAD", null, this, Audio627317_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627317_playlist.json");
                intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
	            // create a basic list synchronously
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio627317/playlist_74";
                expander = expander.addTracks(this, R.array.Audio627317_track_files, R.array.Audio627317_track_titles, R.array.Audio627317_track_descriptions, R.array.Audio627317_track_types);
                expander.kind = PlaylistKind.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
	        }
        } else {
        	// On first creation the expandable flags are computed here because there is no bundle;
        	// after recreation they were already restored from it.
        	if (savedInstanceState == null) {
        		refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio627317_track_types, R.array.Audio627317_track_files);
        	}
        	// Restarts the refresh progress indicator for an expansion begun by a previous
        	// instance.
        	if (Audio627317_PlaylistManager.isExpanding(this)) {
        		showRefreshAction();
        	}
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    findViewById(R.id.contentAdLayout);
	    AdManager.loadContentAd();

        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
        	displayRotation = d.getRotation();
        // Applies theme-derived colours until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
	}

	// AudioService methods

	private ServiceConnection playerConnection = new ServiceConnection() {
	    // Refreshes the display, blinks the elapsed time if this list is paused, and reconciles
	    // lists. A service with no list receives the screen's list; a service holding the same
	    // playlist lends its list object to the screen and adapter, so both share one index and
	    // state; a service playing another playlist is left alone. Any pending auto-play or
	    // refresh request is then consumed.
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service) {
	        // We've bound to the service, cast the IBinder and get the service instance
	        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	        serviceBound = true;

	    	// now update the display
	        updateSeekAndTitle();

	        // blink the elapsed time if the current playlist is paused
	        if (audioService != null &&
	        	isPlayingCurrent() &&
				audioService.getState() == PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					// service list is not initialized yet - but playlist from the UI is - go ahead
					// and initialize the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// service list is initialized - does the UI playlist match
					// it? then don't do anything
					if (playlist.isSamePlaylist(serviceList)) {
						// copy the contents from service's list into the UI one
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}

				// if we were waiting for this, go ahead and start the requested track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
		            playTrack(0);
	                refreshPending = false;
				}
			}

	    	updateShuffleIndicator(currentShuffleMode());
	    	updateRepeatIndicator(currentRepeatMode());
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	        serviceBound = false;
	    }
	};

	// refreshes the seek bar, times, title and play/pause buttons from the service
	private void updateSeekAndTitle() {

		// The seek bar is looked up on every call because onStop clears the field. Only when the
		// service plays this screen's playlist is it enabled: max becomes the track duration, a
		// position of -1 shows as 0:00, and a progress update is scheduled while playing.
		// Otherwise the controls are reset to the no-track state.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrent()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// playTrack clears titleView, so after a new track starts this replaces the
					// title even when one is already shown; otherwise the service text only
					// replaces a missing title or the no_track placeholder.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int pos = audioService.getPosition();
					String time;
					if (pos != -1) {
						seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
			    	setCurrentTime(time);

			    	int length = audioService.getDuration();
			    	if (length != -1)
			    		time = TimeFormatter.format(length);
			    	else
			    		time = "0:00";
			    	setTotalTime(time);

					// if we are still playing, rather than paused, update the seekbar
					if (audioService.isPlaying()) {
						// progressUpdater reposts itself each second for as long as the service
						// keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A fresh listener is set on each call. Only user drags act: the service seeks
				// only when it plays this playlist, while the time label follows the thumb in
				// every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrent())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

		        // audioService cannot be null here because this branch required isPlayingCurrent.
		        updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);

				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
		    	setCurrentTime("0:00");
		    	setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideTimeBlink();
				// Redraws rows so per-row playback indicators drop when the service no longer
				// plays this list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
		        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        play.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		        play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
		        startService(play);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
		        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        startService(pause);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
		        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(stop);
			}
		} else if (id == R.id.prev) {
			// if playing, replay the track or go to previous song
			// otherwise, move the position
			if (isPlayingCurrent()) {
		        Intent stop = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
		        startService(stop);
			} else {
				if (playlist != null) {
					// Nothing is sent to the service here; the play button later starts from this
					// index because it sends playlist.getCurrentIndex().
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrent()) {
		        Intent stop = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
		        startService(stop);
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (currentShuffleMode() == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// For example, with repeat OFF a tap selects ONE_TRACK and toasts
			// repeating_current_song; a third tap returns to OFF.
			RepeatMode repeat = currentRepeatMode();
			switch(repeat) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)" with only the non-empty parts joined by ", ", appends
	 * the uri for remote items, and uses the uri alone when there is no title. For example title
	 * "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". A null item leaves
	 * an empty description, and the result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {

		String description = "";
		if (item != null &&
			item.title != null &&
			item.title.length() > 0) {

			// check for extra fields
			boolean gotAlbum = item.album != null && item.album.length() > 0;
			boolean gotArtist = item.artist != null && item.artist.length() > 0;
			boolean gotYear = item.year != null && item.year.length() > 0;

			description = item.title;

			if (gotAlbum || gotArtist || gotYear) {
				description += " (";
				if (gotAlbum) {
					description += item.album;

					if (gotArtist) {
						description += ", " + item.artist;
					}

					if (gotYear)
						description += ", " + item.year;
				} else {
					if (gotArtist) {
						description += item.artist;

						if (gotYear)
							description += ", " + item.year;
					} else {
						if (gotYear)
							description += item.year;
					}
				}
				description += ")";
			}

			// A remote item's address is added after a space so the shared text points to the
			// stream.
			if (item.isRemote()) {
				if (description.length() > 0)
					description += " ";
				description += item.uri;
			}
		} else {
			// we have no title, get the internal URL
			if (item != null &&
				item.uri != null &&
				item.uri.length() > 0) {
				description = item.uri;
			}
		}

		return getString(R.string.listening_to, description);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
	    switch(id) {
	    case 2:
	    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    	dialog = new AlertDialog.Builder(this)
	    	.setTitle(R.string.track_info_dialog_title)
	    	.setView(trackInfoView)
	    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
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

	    case 3: // dialog used to show Track Info progress
	    	ProgressDialog pd = new ProgressDialog(this);
	    	dialog = pd;
	    	pd.setMessage(getString(R.string.getting_track_info));
	    	pd.setIndeterminate(true);
	    	pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and discards the managed
					// dialog with removeDialog, so the next showDialog(3) builds it again.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
	    	break;

	    default:
	    	dialog = super.onCreateDialog(id);
	    }

	    return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	    switch(id) {
	    case 2: // Track Info dialog
	    	if (showingTrackInfo && trackInfoView != null) {
	    		View thisLabel;
	    		TextView thatText;

                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					String text = trackInfoTitle;
					if (text == null || text.length() <= 0)
						text = getString(R.string.track_has_no_title);
					tv.setText(text);
				}

				thisLabel = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				thatText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (thisLabel != null)
						thisLabel.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (thatText != null) {
						thatText.setText(trackInfoArtist);
						thatText.setVisibility(View.VISIBLE);
					}
				} else {
					if (thisLabel != null)
						thisLabel.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (thatText != null) {
						thatText.setVisibility(View.GONE);
					}
				}

				thisLabel = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				thatText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (thisLabel != null)
						thisLabel.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (thatText != null) {
						thatText.setText(trackInfoAlbum);
						thatText.setVisibility(View.VISIBLE);
					}
				} else {
					if (thisLabel != null)
						thisLabel.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (thatText != null) {
						thatText.setVisibility(View.GONE);
					}
				}

				thisLabel = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (thisLabel != null)
						thisLabel.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (thisLabel != null)
						thisLabel.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				thisLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (thisLabel != null)
						thisLabel.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (thisLabel != null)
						thisLabel.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				thisLabel = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (thisLabel != null)
						thisLabel.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Scrolling is posted because a ScrollView that has not been laid out yet
						// has no content height to scroll within.
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable()
					            {
					                @Override
					                public void run()
					                {
					                    sv.scrollTo(0, trackInfoScrollY);
					                }
					            });
						}
					}
				} else {
					if (thisLabel != null)
						thisLabel.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

	    	}
	    	break;

	    case 3: // dialog used to show Track Info progress
	    	{
		    	// Live streams use ShoutcastInfoTask unless the url matches lastBadHtml; assets
		    	// use AssetMetadataTask on a file descriptor; anything else uses
		    	// HtmlTrackInfoTask. Every callback ends in showTrackInfo.
		    	final AudioItem item = pendingItem;
		    	if (item != null) {
		    		if (item.type.isLiveStream()) {
			            // get URL that the AsyncTask will be targeting
			            final String url = item.uri;

			            // check if we already got an invalid response from this URL
			            if (isNewHtml(url)) {
			            	// no - start the AsyncTask and store it so it can be cancelled later
			    			pendingItem = item;
			    	    	MetadataTask.Callbacks callback = new MetadataTask.Callbacks() {

			    				@Override
			    				public void onTrackInfoReady(TrackInfo2 result) {
			    					// Compares with the shared empty instance by reference; either
			    					// a null or an empty result marks this url as bad for later
			    					// requests.
			    					if (result == null || result == TrackInfo2.empty())
			    						lastBadHtml = url;

			    	            	showTrackInfo(item, result);
			    				}
			    			};

			    			ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
			    			pendingTask = task;
			    			task.execute(new String[]{item.uri});
			            } else {
				            showTrackInfo(item, TrackInfo2.empty());
			            }
		    		} else {
		    			pendingItem = item;
		    	    	MetadataTask.Callbacks callback = new MetadataTask.Callbacks() {

		    				@Override
		    				public void onTrackInfoReady(TrackInfo2 result) {
		    	            	showTrackInfo(item, result);
		    				}
		    			};
		    			if (item.isAsset()) {
		    				AssetMetadataTask task = new AssetMetadataTask(callback);
		    				pendingTask = task;
		    				try {
			    				String audioUri = item.uri;

			    				// get the folder
			    				String folder = playlist != null ? playlist.folder : "Audio627317/playlist_74";
								// For example, folder "Audio627317/playlist_74" and uri
								// "track.mp3" open "Audio627317/playlist_74/track.mp3"; a null or
								// empty folder opens the uri alone.
								if (folder != null && !"".equals(folder))
									audioUri = folder + "/" + audioUri;

	                            // openFd throws an IOException when the asset cannot be opened as
	                            // a file descriptor, for instance when it is missing.
	                            AssetFileDescriptor afd = getAssets().openFd(audioUri);
			    				task.execute(new AssetFileDescriptor[]{afd});
		    				} catch(IOException e) {
		    					// A failed open clears the pending fetch and removes the progress
		    					// dialog.
		    					e.printStackTrace();
				    			pendingTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(3);// getting Metadata
										}
									});
								}
		    				}
		    			} else {
		    				HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
		    				pendingTask = task;
		    				task.execute(new String[]{item.uri});
		    			}
		    		}
	            } else if (uiHandler != null) {
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);// getting Metadata
						}
					});
	            }
	    	}
	    	break;
	    }
	}

	/**
	 * True only for a non-null url that differs from the last bad one; a null url counts as
	 * already bad and leads to empty info.
	 */
	private boolean isNewHtml(String html) {

		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Created while the activity is constructed, so posted runnables run on the UI thread that
	 * owns the dialogs and views.
	 */
	final Handler uiHandler = new Handler();

	/**
	 * Clears the pending fetch at once and, on the UI thread, swaps the progress dialog for the
	 * info dialog. A non-empty result adds the stream's song title below the item title and builds
	 * the status, listener, peak, maximum and bitrate lines. Artist, album and year are always
	 * emptied, so those sections stay hidden for fetched info.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {

		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);// getting Metadata

		            if (result != null && result != TrackInfo2.empty()) {
		            	final String line_separator = System.getProperty("line.separator");
		            	// For example, item title "Radio" with song title "Tune" gives "Radio", a
		            	// blank line and "Tune"; an empty song title leaves just "Radio".
		            	trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + line_separator + line_separator + result.getSongTitle() : item.title;
	            		// A non-zero status is shown as online and zero as offline.
	            		trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_separator +
	            								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line_separator +
	            								getString(R.string.metadata_peak_listeners, result.peakListeners) + line_separator +
	            								getString(R.string.metadata_max_listeners, result.maxListeners) + line_separator +
	            								getString(R.string.metadata_bitrate, result.bitrate);
		            } else {
		            	trackInfoTitle = item.title;
		            	trackInfoShoutcast = "";
		            }

		            trackInfoArtist = "";
		            trackInfoAlbum = "";
		            trackInfoYear = "";
		            trackInfoDescription = item.description;
		            trackInfoScrollY = 0;

			    	showingTrackInfo = true;
			    	showDialog(2);// currentTrackInfo

			    	isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int index = item.getItemId();
		if(index == -1 ){
	      return super.onContextItemSelected(item);
	    }

		switch (item.getGroupId())
		{
		// Metadata
		case 6:
			// Showing dialog 3 is what starts the fetch, in onPrepareDialog, using the item stored
			// just before.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;

		case 11: // download
			if (playlist == null)
				break;
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem == null)
				break;
			// Only cacheable items that are not live streams can be downloaded. The PendingIntent
			// asks AudioService to play this row of this playlist once the download completes,
			// with another PendingIntent attached that reloads the saved playlist JSON.
			if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

				// request code for the autoplay intent
				int rc = IdGenerator.next();

				Playlist p = playlist;
		    	final String title = audioItem.title;
		    	Intent play = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
		    	play.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
		    	play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
		    	if (p != null)
			    	play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", p.id);
		    	play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627317_PlaylistManager.getActionPrefix());
		    	if (title != null && !title.isEmpty())
			    	play.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
		    	{
		    		Intent intent = Audio627317_PlaylistManager.createLoadIntent(this, "Audio627317_playlist.json");
		    		play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
		    	}

		    	PendingIntent pending = PendingIntent.getService(this, rc, play, 0);
		    	if (pending != null) {
			    	// A bound cache service is called directly; otherwise the same request is sent
			    	// as a DOWNLOAD intent with AUTOPLAY set and the PendingIntent attached.
			    	if (audioCacheService != null)
			    		audioCacheService.downloadItem(audioItem.uri, false, true, pending);
			    	else {
				    	Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    	intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
				    	intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
				    	intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", pending);
						startService(intent);
			    	}
					analyticsEventName();
					getActivityTitleForAnalytics();
		    	} else
		    		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
			break;

		// Same eligibility as a download but without auto-play; the intent fallback sets AUTOPLAY
		// to false.
		case 12: // queue for download
			if (playlist != null) {
				AudioItem audioItem2 = playlist.getItem(index);
				if (audioItem2 != null && audioItem2.isCacheable() && !audioItem2.type.isLiveStream()) {
					if (audioCacheService != null)
						audioCacheService.queueDownload(audioItem2.uri);
					else {
				    	Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    	intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem2.uri);
				    	intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
				    	startService(intent);
					}
				}
			}
			break;

		// Cancelling needs a bound cache service; there is no intent fallback for it.
		case 13: // stop download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem2 = playlist.getItem(index);
				if (audioItem2 != null)
					audioCacheService.cancelDownload(audioItem2.uri);
			}
			break;

		// Both groups simply play the selected row.
		case 14:
		case 15:
			playTrack(index);
	    	analyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case 16: // pause
			// Pause and stop apply only when the service plays this playlist and this row is its
			// current track; otherwise the action does nothing.
			if (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
		        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        startService(pause);
			}
			break;

		case 17: // stop
			if (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
		        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(stop);
			}
			break;

		// For the current track the service seeks to 0 and the saved cache progress is reset; for
		// any other row only the saved progress is reset, which needs the cache service. The list
		// is redrawn when either happened.
		case 18: // rewind to start
			if (audioService != null && playlist != null) {
				boolean playlistUpdated = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
					playlistUpdated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
					playlistUpdated = true;
				}

				if (playlistUpdated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case 19: // delete
			if (playlist != null) {
				AudioItem audioItem2 = playlist.getItem(index);
				if (audioItem2 != null) {
					if (audioCacheService != null)
						audioCacheService.deleteItem(audioItem2.uri);
					else {
				    	Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				    	intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem2.uri);
						startService(intent);
					}
				}
			}
			break;

		// Write-settings access is checked first. With it, the flow goes straight to the storage
		// permission; without it, the user is asked to grant it, and onActivityResult continues to
		// the storage permission afterwards. Notification and alarm use the same chain.
		case 1: // Ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings())
				    ensureStoragePermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, index);
				else
				    ensureSettingsPermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, index);
			}
			break;

		case 2: // Notification sound
			if (notificationEnabled) {
				if (canWriteSettings())
				    ensureStoragePermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, index);
				else
				    ensureSettingsPermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, index);
			}
			break;

		case 3: // Alarm sound
			if (alarmEnabled) {
				if (canWriteSettings())
				    ensureStoragePermission(REQUEST_EXTERNAL_STORAGE_ALARM, index);
				else
				    ensureSettingsPermission(REQUEST_EXTERNAL_STORAGE_ALARM, index);
			}
			break;

		case 4: // Share
			// The text comes from describeItem; the plain-text ACTION_SEND intent is started only
			// when the row's item exists.
			if (shareEnabled) {
				Intent intent = null;
				String shareText = "";
				if (playlist != null) {
					AudioItem sharedItem = playlist.getItem(index);
					if (sharedItem != null) {
						shareText = describeItem(sharedItem);
		            	if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, AppIconHelper.getAppName(this, accentColor));
			        	intent = new Intent(android.content.Intent.ACTION_SEND);
			        	intent.setType("text/plain");
			        	intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Named preference file holding the shuffle and repeat modes, separate from the activity
	 * preferences where saveListIndex writes the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Because savedShuffleMode defaults to SEQUENTIAL, the playlist
	 * and service fallbacks are reached only when no preferences object is returned.
	 */
	private ShuffleMode currentShuffleMode() {
		ShuffleMode mode = savedShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private RepeatMode currentRepeatMode() {
		RepeatMode mode = savedRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}

	private ShuffleMode savedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// With nothing stored, "SEQUENTIAL" is read and mapped back to the enum; Enum.valueOf
		// throws IllegalArgumentException for a stored name that matches no constant.
		return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
				: null;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// show/hide some menu items
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				showRefreshAction();
		} else {
			// Without a refresh item, showRefreshAction and hideRefreshAction only update the
			// flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// update checked modes
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				ShuffleMode shuffle = currentShuffleMode();
				MenuItem item = submenu.findItem(shuffle == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeat = currentRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeat) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			{
				String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                	String title = audioService.getNowPlayingText();
                	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    	shareText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                    	if (shareText.length() > 0)
                    		shareText += " ";
                    	shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
            	if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppIconHelper.getAppName(this, accentColor));
	        	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	        	intent.setType("text/plain");
	        	intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
	        	startActivity(intent);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        handled = true;
			break;

		case R.id.stop:
	        if (audioService != null) {
		        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(stop);
	        }
	        handled = true;
	        break;

        // Shuffle choices leave handled false, so the item is also passed to the superclass.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
	        break;

        case R.id.shuffle_mode_off:
        	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat choices are applied only with a loaded playlist; otherwise the item falls through
        // to the superclass.
        case R.id.repeat_mode_all:
            {
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            		handled = true;
            	}
            }
            break;
        case R.id.repeat_mode_off:
            {
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.OFF, null);
            		handled = true;
            	}
            }
            break;
        case R.id.repeat_mode_single:
            {
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.ONE_TRACK, null);
            		handled = true;
            	}
            }
            break;

		case R.id.refresh:
			// Stores the scroll position before the expansion replaces the list, so refreshList
			// can scroll back to it.
			saveListIndex();
			startPlaylistExpand();
	    	analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Each tick flips the elapsed-time view between visible and invisible. blinkVisible starts
	 * false, so the first tick hides it and the second shows it; hideTimeBlink stops the timer and
	 * leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		// a simple runnable to facilitate non-animated blinking
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows exactly one of play and pause. playing is forced false when the service plays another
	 * list, so this screen then offers play.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		playing &= isPlayingCurrent();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	// check that we should be replicating updates made by AudioService
	private boolean isPlayingCurrent() {
		// Gates every service-driven update: the service must be bound and hold the same playlist
		// as this screen.
		return audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean blinkVisible = false;

    /**
     * Broadcasts are ignored unless the service plays this screen's playlist. State changes update
     * the title, buttons, blink and seek bar, and then redraw all rows; position, now-playing text
     * and error broadcasts update the seek bar and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if (!isPlayingCurrent())
				return;

			if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
				// prepared, playing, paused etc.
				String stateString  = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
				intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
				PlaybackState state = PlaybackState.valueOf(stateString);
		        switch(state) {
		        // Preparing shows pause straight away and resets the elapsed time to 0:00 before
		        // duration and position are known.
		        case Preparing:
		        	if (audioService != null) {
		        		setTrackTitle(audioService.getNowPlayingText());
		        	}
		        	updatePlayPauseButtons(true);
		        	hideTimeBlink();

		        	if (seekBar != null)
		        		seekBar.setProgress(0);
		        	setCurrentTime("0:00");
		        	break;
		        case Playing:
		        	// A full refresh here also restarts the once-per-second progress updates.
		        	updateSeekAndTitle();
	        		updatePlayPauseButtons(true);
		        	hideTimeBlink();
		        	break;
		        case Paused:
		        	updatePlayPauseButtons(false);
		        	if (blinkTimer != null)
		        		blinkTimer.start();
		        	break;
		        case Stopped:
		        	if (seekBar == null)
		        		seekBar = (SeekBar)findViewById(R.id.seekbar);
		        	if (seekBar != null)
		        		seekBar.setProgress(0);
		        	setCurrentTime("0:00");
		        	updatePlayPauseButtons(false);
		        	hideTimeBlink();
		        	// A stop blanks the title unless it already shows the no_track placeholder.
		        	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
		        		setTrackTitle("");
		        	break;
		        default:
		        	break;
		        }

				// update visual indicators
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String text  = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the placeholder; a text that arrives while stopped is
				// blanked instead, so a stopped track does not get its title back.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);

			} else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title area; a null message leaves the title as it was.
				String text  = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Reacts to the playlist manager's load, expand and error broadcasts. LOADED and EXPANDED both
	 * swap in the manager's playlist with the current modes, sync it with the service, refresh the
	 * list and indicators, and hand it to the service if the service held no list or the same one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the swap, while playlist still refers to the list the service
				// might share.
				boolean updateServicePlaylist = audioService != null &&
												(audioService.getPlaylist() == null ||
												audioService.getPlaylist().isSamePlaylist(playlist));
				// Captured before the swap: they come from the stored preferences, or from the old
				// list when no preferences object exists.
				RepeatMode cachedRepeat = currentRepeatMode();
				ShuffleMode cachedShuffle = currentShuffleMode();

				Playlist newPlaylist = Audio627317_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;

					// update user preferences
					playlist.repeatMode = cachedRepeat;
					playlist.shuffleMode = cachedShuffle;
					syncWithServicePlaylist(playlist);

	            	refreshList();
	            	updateShuffleIndicator(currentShuffleMode());
	            	updateRepeatIndicator(currentRepeatMode());

					// Writes the loaded list back so the modes just applied are stored with it.
					savePlaylist();

	            	// copy the ListView contents as well
	            	if (updateServicePlaylist) {
	    				audioService.setPlaylist(playlist);
	    				audioService.startIndex = 0;
		            }

	            	updateSeekAndTitle();

	            	if (audioService != null &&
			        	isPlayingCurrent() &&
						audioService.getState() == PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
            	}

			} else if ("com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				startPlaylistExpand();
			} else if ("com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateServicePlaylist = audioService != null &&
												(audioService.getPlaylist() == null ||
												audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode cachedRepeat = currentRepeatMode();
				ShuffleMode cachedShuffle = currentShuffleMode();

				Playlist newPlaylist = Audio627317_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;

					// update user preferences
					playlist.repeatMode = cachedRepeat;
					playlist.shuffleMode = cachedShuffle;
					syncWithServicePlaylist(playlist);

	            	refreshList();
	            	updateShuffleIndicator(currentShuffleMode());
	            	updateRepeatIndicator(currentRepeatMode());

					// copy the ListView contents as well
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
	            	}
            	}
				// Progress stops even when the manager has no playlist; saving is left to the
				// manager, which was asked to save after expanding.
				hideRefreshAction();

			} else if ("com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
				if (statusString != null) {
			        // Only an expansion error changes the screen: it stops the refresh progress.
			        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
			        switch (status) {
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

	// copies the service's current track and playback state into the new playlist and hands it to the service
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int pos = servicePlaylist.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							pos = newPlaylist.indexOf(item);
							if (pos == -1)
								pos = newPlaylist.indexOfUri(item.uri);
						} else
							pos = -1;
					}
					if (newPlaylist.isValidIndex(pos))
						newPlaylist.setCurrentIndex(pos);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Needs mounted external storage, a valid row, an item that is not a live stream and, for the
	 * ringtone type only, telephony. Each failure shows a toast naming the sound type; otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void startSetRingtone(int index, int type) {
	    if (!isExternalStorageMounted()) {
	    	Toast.makeText(this,
	    			getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
	    			Toast.LENGTH_LONG).show();
	    	return;
	    }
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		default: throw new IllegalArgumentException("Invalid type: " + type);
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

	/**
	 * Creates the adapter on the first call and swaps its playlist afterwards, then restores the
	 * scroll position. A pending auto-play or refresh request plays when the service is stopped,
	 * or when it is paused on another playlist. A playing service or a paused same playlist is
	 * left alone, and the request is cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627317));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListIndex();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped())
					playTrack(autoPlayTrack);
				else if (audioService.isPaused())
					if (!playlistMatch)
						playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				refreshPending = false;
			} else if (refreshPending) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped())
		            playTrack(0);
				else if (audioService.isPaused())
					if (!playlistMatch)
		            	playTrack(0);

	            refreshPending = false;
			}
		}
	}

	// Update seek bar
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService == null)
				return;

			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
			    	setCurrentTime(TimeFormatter.format(pos));
				} else {
					// A position of -1 is shown as 0:00.
					seekBar.setProgress(pos);
			    	setCurrentTime("0:00");
				}

				// if we are still playing, rather than paused, continue to update the seekbar
				if (audioService.isPlaying()) {
					int delay = 1000;
					seekBar.postDelayed(progressUpdater, delay);
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int index) {
		if (index < 0)
			return;

		playTrack(index);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Expands the refresh item's action view as a progress indicator. Before the menu exists,
	 * refreshAnimating records the request so onCreateOptionsMenu can start it.
	 */
	private void showRefreshAction() {
		refreshAnimating = false;
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else
			refreshAnimating = true;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Seeds the manager with a playlist that has no tracks yet but the same name, kind, modes and
	 * id as the fixed list in onCreate. The four resource array ids tell it how to expand, it
	 * saves the result to the JSON file, and the outcome comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio627317_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio627317/playlist_74";
        expander.kind = PlaylistKind.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.id = getClass().getName();
		Audio627317_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627317_track_files);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627317_track_titles);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627317_track_descriptions);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627317_track_types);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627317_playlist.json");
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The intent carries only the file name, so the list to save is first placed in the manager's
	 * current-playlist slot.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627317.PlaylistManager.action.SAVE",
				null,
				this,
				Audio627317_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627317_playlist.json");
		Audio627317_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the full foreground colour; every other mode
	 * resets the icon and dims it with the tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(accentTint,  PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageButton.setColorFilter(accentForeground,  PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(accentTint,  PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Turning shuffle on reshuffles this list. The service's list is reshuffled only when its
	 * order now differs, so a list shared with the service is not shuffled twice. The mode is
	 * stored with commit, a synchronous write, and toasts appear only for non-empty messages, so
	 * menu choices, which pass null, stay silent.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String msg) {

		// store shuffle mode for later
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean playlistMatch = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!playlistMatch)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("PLAYLIST_MODE", shuffleMode.name());
            	editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        	showToast(msg);
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are drawn in the foreground
	 * colour, OFF and other values in the dimmer tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentTint,  PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(accentForeground,  PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(accentForeground,  PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentTint,  PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service, the playlist and the indicator, then stores it with the same
	 * silent-when-null toast rule as setShuffleMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {

		// store repeat mode for later
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
        if (prefs !=  null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("REPEAT_MODE", repeatMode.name());
            	editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        	showToast(msg);
	}

	/**
	 * Moves the local selection first, then looks up the item through the adapter. Only with an
	 * item and a service does it hand over the playlist and send a play intent for the index.
	 * Clearing titleView lets the next updateSeekAndTitle replace the title. When not yet bound it
	 * also binds with the same intent, and the display updates once the connection arrives.
	 */
	private void playTrack(final int trackIndex) {

		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
	        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        play.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
	        startService(play);
			titleView = null;
			if (!serviceBound) {
				serviceConnecting = true;
				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
			} else
		    	updateSeekAndTitle();
		}
	}

	/**
	 * Runs in the background and reconciles each playlist item's cache entry with the files on
	 * disk and with current playback. It reads activity fields through the reference set before
	 * execute, and returns whether anything changed so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio627317 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;

			boolean modified = false;

			// Without a playlist or a cache service there is nothing to reconcile, and false is
			// returned.
			if (playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				return modified;
			}

			boolean cachingEnabled = CacheSettings.isCacheAvailable();
			boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled();

			// walk through the playlist and make sure the cache states match the cached files
			// and the current playback
			if (activity.audioService != null) {
				// playing means the service holds this playlist; otherwise the current item is the
				// empty placeholder item used for comparisons.
				final boolean playing = playlist.isSamePlaylist(activity.audioService.getPlaylist());
				final AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);
					if (item == null)
						continue;
					String uri = item.uri;
					boolean isCurrent = item.isSameAs(currentItem);
					final boolean cached = activity.audioCacheService.hasItem(uri);
		        	if (cached) {
		        		CacheItem cacheItem = activity.audioCacheService.getItem(uri);
		        		// A complete entry whose file is missing, or any entry while caching is
		        		// disabled, is marked incomplete. A DOWNLOADED but incomplete entry
		        		// becomes complete when its file exists, or resets to NONE otherwise; that
		        		// branch always counts as a change.
		        		if (cacheItem.complete) {
		        			boolean available = cachingEnabled &&
		        								activity.audioCacheService != null &&
		        								cacheItem.fileName != null &&
		        								cacheItem.fileName.length() > 0 &&
		        								new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists();
		        			if (!available) {
		        				activity.audioCacheService.setItemComplete(uri, false);
		        				modified = true;
		        			}
		        		} else if (cacheItem.state == CacheState.DOWNLOADED) {
		        			boolean available = cachingEnabled &&
													activity.audioCacheService != null &&
													cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists();
		        			if (available)
		        				activity.audioCacheService.setItemComplete(uri, true);
		        			else
		        				activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
		        			modified = true;
		        		}
		        		CacheState oldState = cacheItem.state;
		        		// With auto-download on, QUEUED entries are queued again if still
		        		// cacheable and not live; PLAYING or STREAMING entries that are not the
		        		// service's current item become STOPPED.
		        		if (queuingEnabled && oldState == CacheState.QUEUED) {
		        			if (item.isCacheable()) {
			        			if (!item.type.isLiveStream())
			        				activity.audioCacheService.queueDownload(item.uri);
		        			}
		        		} else if (oldState == CacheState.PLAYING ||
		        					oldState == CacheState.STREAMING) {
		        			if (!playing || !isCurrent) {
		        				activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
				        		modified = true;
		        			}
		        		}
		        	}
	        		// The current item gets STREAMING, PLAYING or PAUSED from the service state
	        		// even when it had no cache entry; in any other state it is skipped.
	        		if (playing && isCurrent) {
                        final CacheState newState;
                        final AudioCacheService audioCacheService;
	        			if (activity.audioService.isPlaying()) {
	        				audioCacheService = activity.audioCacheService;
	        				if (activity.audioService.isStreaming())
                                newState = CacheState.STREAMING;
	        				else
	        					newState = CacheState.PLAYING;
                        } else if (activity.audioService.isPaused()) {
	        				audioCacheService = activity.audioCacheService;
                            newState = CacheState.PAUSED;
                        } else
                            continue;
                        audioCacheService.setItemStatus(uri, newState);
		        		modified = true;
	        		}
				}
			} else {
				int count = playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);
					if (item == null)
						continue;
					String uri = item.uri;

					// walk through the playlist and reset the status
		        	// to "downloaded" for previously downloaded files
				    if (activity.audioCacheService.hasItem(uri)) {
		        		CacheItem cacheItem = activity.audioCacheService.getItem(uri);
		        		if (cacheItem.complete) {
		        			boolean available = cachingEnabled &&
		        								activity.audioCacheService != null &&
		        								cacheItem.fileName != null &&
		        								cacheItem.fileName.length() > 0 &&
		        								new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists();
		        			if (!available) {
		        				activity.audioCacheService.setItemComplete(uri, false);
		        				modified = true;
		        			}
		        		} else if (cacheItem.state == CacheState.DOWNLOADED) {
		        			boolean available = cachingEnabled &&
		        								activity.audioCacheService != null &&
		        								cacheItem.fileName != null &&
		        								cacheItem.fileName.length() > 0 &&
		        								new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists();
		        			if (available)
		        				activity.audioCacheService.setItemComplete(uri, true);
		        			else
		        				activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
		        			modified = true;
		        		}
		        	}
				}
			}

            return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
	    protected final void onPostExecute(Boolean result) {

			boolean modified = result;
			// Redraws only for a change and only when the task was not cancelled, for example by
			// onStop.
			if (!isCancelled() && modified) {
				RecyclerView.Adapter adapter = activity.recyclerView != null ? activity.recyclerView.getAdapter() : null;
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; otherwise the device needs a
	 * phone type other than NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
	    String state = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(state);
	}

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

	/**
	 * Reads from the activity's own preferences; with nothing saved the list scrolls to row 0.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is, plus the playlist's player state
	 * and current track.
	 */
	private void saveListIndex() {
		// store the list position and the current track
		if (layoutManager != null) {
	        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
		        SharedPreferences.Editor editor = prefs.edit();
		        if (editor != null) {
		        	editor.putInt("listIndex", index);
		        	if (playlist != null) {
			        	editor.putString("playerState", playlist.playerState.name());
			        	editor.putInt("currentTrack", playlist.getCurrentIndex());
		        	}
		        	editor.commit();
		        }
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button value; dismissing the
	 * dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Null or empty texts are ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * statusText is recorded even when no view is found; the view is looked up again after onStop
	 * or playTrack clears the field.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Does nothing until the elapsed-time view has been looked up by setCurrentTime.
	 */
	private void hideTimeBlink() {
    	if (blinkTimer != null && currentTimeView != null) {
    		blinkTimer.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
	    }
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_EXTERNAL_STORAGE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	startSetRingtone(requestTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	startSetRingtone(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_EXTERNAL_STORAGE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	startSetRingtone(requestTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.requestCode = -1;
        requestTrack = -1;
    }

    /**
     * Records the pending request, then asks for storage permission, through an explanatory dialog
     * when the system recommends one. If the permission is already held, the ringtone is set at
     * once and the request cleared; declining or cancelling the dialog also clears it.
     */
    private void ensureStoragePermission(int requestCode, int track) {

        this.requestCode = requestCode;
        requestTrack = track;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        	// Permission is not granted
    		!= PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

            	@Override
            	public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
		            	// the user has chosen "OK" - request the permission
		                ActivityCompat.requestPermissions(Audio627317.this,
		                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                        Audio627317.this.requestCode);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
				        Audio627317.this.requestCode = -1;
				        Audio627317.this.requestTrack = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
			        Audio627317.this.requestCode = -1;
			        Audio627317.this.requestTrack = -1;
				}
			});
            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio627317.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Permission has already been granted
        	switch (requestCode) {
        	case REQUEST_EXTERNAL_STORAGE_RINGTONE:
            	startSetRingtone(requestTrack, RingtoneManager.TYPE_RINGTONE);
            	break;
        	case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
            	startSetRingtone(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
            	break;
        	case REQUEST_EXTERNAL_STORAGE_ALARM:
            	startSetRingtone(requestTrack, RingtoneManager.TYPE_ALARM);
            	break;
            default:
            	break;
            }
        	this.requestCode = -1;
            requestTrack = -1;
        }
    }

    /**
     * Records the pending request and offers to open the system write-settings page for this
     * package; that screen's return reaches onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION, while declining or cancelling clears the request.
     */
    private void ensureSettingsPermission(int requestCode, int track) {

        this.requestCode = requestCode;
        requestTrack = track;
    	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// the user has chosen "OK" - open app-specific permissions page
		            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
		            startActivityForResult(intent, Audio627317.REQUEST_WRITE_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
			        Audio627317.this.requestCode = -1;
			        Audio627317.this.requestTrack = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
		        Audio627317.this.requestCode = -1;
		        Audio627317.this.requestTrack = -1;
			}
		});
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
        	if (canWriteSettings()) {
	            if (this.requestCode != -1 && requestTrack != -1)
	                ensureStoragePermission(this.requestCode, requestTrack);
        	} else {

    	        this.requestCode = -1;
    	        requestTrack = -1;
        	}
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
    	super.onSaveInstanceState(state);

    	if (pendingItem != null)
    		state.putParcelable("GettingTrackInfo", pendingItem);
    	state.putString("LastBad7Html", lastBadHtml);

    	state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
		    View sv = trackInfoView.findViewById(R.id.scrollview);
		    if (sv != null) {
		    	trackInfoScrollY = sv.getScrollY();
		    	state.putInt("TrackInfoScrollY", trackInfoScrollY);
		    }
    	}

    	state.putString("TrackInfoTitle", trackInfoTitle);
    	state.putString("TrackInfoAlbum", trackInfoAlbum);
    	state.putString("TrackInfoArtist", trackInfoArtist);
    	state.putString("TrackInfoYear", trackInfoYear);
    	state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	state.putString("TrackInfoDescription", trackInfoDescription);

    	state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    	state.putBoolean("NeedRefreshAction", refreshNeeded);
    	state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onRestart() {
	    super.onRestart();
	    if (playlistExpandable)
	    	AdManager.refresh();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio627317_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// clean up audio caching service
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind playback services
		if (serviceBound) {
			// Unbinds and clears serviceConnecting, so onStart binds again; the service receivers
			// are dropped so no service broadcast reaches a stopped screen. The playlist receiver
			// stays until onDestroy, so a result that comes while the screen is away is not lost.
			unbindService(playerConnection);
			serviceBound = false;
			serviceConnecting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshAction();
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null ||
			!playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

		if (notificationEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}
}
