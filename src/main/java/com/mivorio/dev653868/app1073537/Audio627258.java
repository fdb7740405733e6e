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

/**
 * Acts as click listener for the control buttons and as item click and context menu listener for
 * PlaylistAdapter; refreshPlaylistView hands this activity to the adapter for those roles.
 */
@SuppressWarnings({"unchecked", "PointlessBooleanExpression"})
public class Audio627258 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Shared by all instances; only isParentReachable uses it, asking about the "material" case.
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    private static boolean sEnabled = true;
    // serviceBound is true only between onServiceConnected and onStop or a disconnect.
    // bindRequested marks a bind call still waiting for its connection, so onStart does not bind a
    // second time; onStop resets both after unbinding.
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    // Set when the cache service connects and cleared on disconnect or by onStop, which uses it to
    // decide whether to unbind; onStart binds again whenever it is false.
    private boolean cacheBound;
    // Vertical offset of the track info dialog's scroll view. It is captured from the live view in
    // onSaveInstanceState, restored in onCreate, applied after layout by updateTrackInfoDialog,
    // and set to 0 for each new result so the dialog opens at its top.
    int trackInfoScrollY;
    // Title shown in dialog 2; a null or empty title shows the track_has_no_title text instead of
    // hiding the line.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    // trackInfoComment feeds the dialog's shoutcast section and is saved under
    // "TrackInfoShoutcast"; trackInfoUrl holds the item's description, feeds the description
    // section and is saved under "TrackInfoDescription". Bundle keys and field names differ, so
    // both must change together.
    String trackInfoComment;
    String trackInfoUrl;
    // Item whose details dialog 3 is fetching; non-null means a lookup is pending. It is saved as
    // "GettingTrackInfo", its presence on restore counts as restoring track info, and showInfo,
    // update, a cancel of dialog 3 or onDestroy clear it.
    AudioItem pendingTrackInfoItem;
    // The running lookup, held as a MetadataTask so stream, asset and file lookups share one slot;
    // dialog 3's cancel and onDestroy cancel it, and showInfo or update drop it once a result is
    // handled.
    MetadataTask trackInfoLoader;
    // -1 means not yet set; onCreate replaces it with the value from
    // AppIconHelper.getAppNameResId, and share text later passes it back to
    // AppIconHelper.getAppName.
    int accentColor = -1;

    // Builds "audio_event" from "Audio" lowercased, an underscore and "event".
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    // On connect: take the service, update the controls, restart the blink if this list is paused,
    // reconcile the two playlists, then run any requested auto play. Reconciling comes first
    // because playTrack hands the resulting playlist to the service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder only carries a reference to the service; the steps below still check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null)
                    statusBlinker.start();
            }

            if (playlist != null && audioService != null) {
                // Hand our playlist to an empty player, or adopt the player's list if it matches ours
                Playlist playingList = audioService.getPlaylist();
                // An empty or absent player list gets ours, with startIndex 0 and autoplay turned
                // off.
                if (playingList == null || playingList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playingList)) {
                    // Adopting the player's own object makes both sides share one current index,
                    // order and mode; the adapter is pointed at it so rows show the player's
                    // position. A different non-empty player list is left as it is.
                    playlist = playingList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playingList);
                }

                // A launch extra "AutoPlayTrack" of 0 or more plays that track once the service
                // and list are known; resetting it to -1 keeps a later reconnect from playing it
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are refreshed here because getShuffleMode and getRepeatMode can now consult
            // the service when nothing is saved.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Set only by playerConnection and cleared only in onDestroy; onStop leaves it, so between a
    // stop and the next connection it still points at the earlier service object.
    private AudioService audioService;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627258_activity_title);
    }

    // Tints for the music controls. Both start at the same default and applyToolbarColors replaces
    // them from the toolbar theme or a palette swatch; the primary colour marks play, pause, skip,
    // title, times and active shuffle or repeat, the secondary one those indicators when off.
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private CacheSession cacheHolder;
    // Each connect selects "audio_cache.dat", merges in "Audio627258_cache.dat" and starts a fresh
    // CacheSyncTask, which onStop cancels.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCachedFile("Audio627258_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reads the playlist and both services through this field, so it has to
            // be set before execute.
            cacheSyncTask.activity = Audio627258.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    // Receives SetRingtoneService results; both outcomes are accepted without any change on
    // screen.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound is set
            } else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    // Applies the manager service's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts to
    // the shown list and to the player.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playNow = false;
            // playNow is decided before playlist is replaced: it is true when the player has no
            // list or holds the list about to be replaced.
            if ("com.mivorio.dev653868.app1073537.Audio627258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    playNow = true;

                // Modes are read before playlist changes, so a fallback to the playlist's own
                // modes takes the old list's values and carries them onto the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Preserve shuffle and repeat mode settings
                Playlist managerPlaylist = Audio627258_PlaylistManager.getCurrentPlaylist();
                // The manager service leaves its result in a static slot; null means there is
                // nothing to apply and the current list stays.
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the player's position onto the new list when the player holds an
                    // equivalent one, and hands the list to the service.
                    syncWithPlayerPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back with the modes just applied, passing it through
                    // the same static slot.
                    savePlaylistFile();

                    // In the cases found above, the player is made to hold the new list with start
                    // index 0.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The list object has changed, so the controls and the paused blink are worked
                    // out again against it.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null)
                            statusBlinker.start();
                    }
                }


            } else if ("com.mivorio.dev653868.app1073537.Audio627258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Playlist is not loaded; expand it
                openPlaylistManager();

            } else if ("com.mivorio.dev653868.app1073537.Audio627258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the load case, except that no save is started, because the expand
                // request already carries SAVE_AFTER_EXPANDING set to true; the refresh progress
                // is hidden whether or not a list arrived.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    playNow = true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio627258_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithPlayerPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshMenuItem();

            } else if ("com.mivorio.dev653868.app1073537.Audio627258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved

            } else if ("com.mivorio.dev653868.app1073537.Audio627258.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status name comes from the STATUS extra, and PlaylistStatus.valueOf throws
                // on a name that is not a constant. Only ERROR_EXPANDING has an effect: it stops
                // the refresh progress.
                String statusText = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                    }
                }

            }
        }

    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Bound cache service, null until connected; while it is null, download and delete actions go
    // through startService intents instead of direct calls.
    private AudioCacheService audioCacheService;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    // Reflects player broadcasts in the controls, but returns at once while the player holds a
    // list other than this one, so playback of another list does not change these controls.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {

                String stateValue = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // text and on null.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateValue);
                switch (playerState) {
                    // Preparing: show the player's text, show pause, stop the blink and reset
                    // progress to 0:00 while the new track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopStatusBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        // A title is cleared on stop unless it is the no_track text; for example
                        // "Song A" becomes an empty title, while the no_track message stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the bar's maximum and schedules progressUpdater,
                        // which keeps the bar moving during playback.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the current time blinks; the Preparing, Stopped and Playing
                        // cases stop it again.
                        if (statusBlinker != null)
                            statusBlinker.start();
                        break;
                }
                // Rows are redrawn after each state change so the playing or paused marker follows
                // the player; recyclerView is used unchecked, as onCreate requires it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {

                // Position broadcasts only move the bar when it is cached; otherwise the next
                // refreshPlaybackUi reads the position from the service.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track message. While stopped, a new text blanks the
                // title when the screen shows any title other than no_track; when it shows
                // no_track or nothing, the new text replaces it.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place; a broadcast without the extra changes
                // nothing.
                String errorText = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
            }

        }

    }


    // **********************************************************************
    // CONTENT
    // **********************************************************************

    private View trackInfoView;


    // **********************************************************************
    // LAYOUT

    private TextView trackTitleView;
    // Views cached on first use by the setters below; onStop drops seekBar and trackTitleView so
    // they are looked up afresh, and playTrack drops trackTitleView so refreshPlaybackUi rewrites
    // the title.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // **********************************************************************
    // DATA

    boolean playlistExpandable;
    // True while dialog 2 is meant to be showing: showInfo sets it, OK or cancel clears it,
    // updateTrackInfoDialog fills nothing while it is false, and it is saved under
    // "ShowingTrackInfo".
    boolean trackInfoAvailable;
    // URI whose info page is known to fail; isNewHtml returns false for it, so dialog 3 skips the
    // stream lookup. Saved under "LastBad7Html"; volatile makes writes from any thread visible to
    // readers.
    volatile String failedUrl;
    // The list shown; null until built or loaded, replaced by manager broadcasts, and replaced by
    // the player's own object when the two match on connect.
    private Playlist playlist;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    // Obtained in onCreate, before onStart registers receivers on it.
    private LocalBroadcastManager broadcastManager;
    // Refresh action from the options menu, set only when refreshNeeded; it is null before the
    // menu exists, which is why requests made before then go into refreshPending.
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheSyncTask;
    // Last text passed to setTrackTitle, kept even when the title view is absent; saved as
    // "StatusText" and compared with the no_track text to decide when the title may be replaced.
    private String statusText;

    // Sound request held across permission steps: the type is 1 ringtone, 2 notification or 3
    // alarm (the context menu group ids, also used as permission request codes) and the index is
    // the track; -1 in either means nothing pending.
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private boolean pendingAutoPlay;
    // True when showRefreshMenuItem ran before the menu existed; onCreateOptionsMenu then expands
    // the item. Saved under "StartProgressWhenActionReady".
    private boolean refreshPending;
    // Track to play once from the launch intent; -1 means none.
    private int autoPlayTrack = -1;
    // Whether the options menu keeps its refresh item; true once the playlist is found expandable,
    // saved under "NeedRefreshAction".
    private boolean refreshNeeded;
    private boolean retainingInstance;
    private PlayerType streamType = PlayerType.STREAM;
    private int displayRotation = -1;

    // Gates for the context menu entries; onContextItemSelected checks the same gate again before
    // acting.
    private boolean showRingtoneOption = true;

    // One Toast is reused, so a new message replaces the text on screen instead of queuing another
    // toast.
    private Toast toast = null;
    private AudioServiceReceiver audioReceiver;

    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    // Whether the share item is pinned to the toolbar or removed from the options menu.
    private boolean showShareMenu = true;
    private boolean blinkVisible = false;
    // Created with the activity on the main thread, so posted work runs there once the current
    // call has returned.
    private final Handler handler = new Handler();
    // Blinks the current time while paused: each tick applies blinkVisible and then flips it, so
    // ticks alternate starting with INVISIBLE, since blinkVisible starts false. stopStatusBlink
    // stops it and leaves the text visible.
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    // Background colour for the music controls, taken from the toolbar swatch.
    private int toolbarColor;

    // Polls the service once a second while it plays: each run shows the position, or 0:00 when it
    // is -1, and posts itself again only if isPlaying is still true, so pausing ends the loop.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // **********************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627258_activity_title);

        // The controls come from a ViewStub; NO_ID keeps the inflated root's own id instead of
        // giving it an id from the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Each control is optional; only views that are found get this activity as click listener,
        // and onClick tells them apart by id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler: it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 sentinel is replaced only once, so a value set earlier survives.
        if (accentColor == -1)
            accentColor = AppIconHelper.getAppNameResId(this);

        // True when the saved state had dialog 2 showing or a lookup pending; it shortens the
        // playlist's allowed age below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoAvailable = restoringTrackInfo;
            failedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still pending counts as restoring too, so maxAge below becomes 0.
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoComment = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoUrl = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status is shown at once, so the title survives rotation before the
            // service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a rotation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager service is loading or expanding, no request is sent and no list is
        // built here; the receiver takes whatever it broadcasts.
        if (!Audio627258_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio627258_track_types, R.array.Audio627258_track_files);
            // Expandable lists are loaded from "Audio627258_playlist.json" by the manager service,
            // and refreshNeeded keeps the refresh action in the menu.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Maximum age of the saved playlist before it is expanded again
                long maxAge = (!trackInfoAvailable && !restoringTrackInfo) ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627258.PlaylistManager.action.LOAD", null, this, Audio627258_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627258_playlist.json");
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Plain lists are built synchronously from the four resource arrays and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio627258/playlist_12";
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Audio627258_track_files,
                        R.array.Audio627258_track_titles, R.array.Audio627258_track_descriptions, R.array.Audio627258_track_types);
                loadedExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
                // playlist is still null here, so these modes come from preferences, then the
                // service, then the defaults.
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                // openPlaylistManager gives the same id, so both ways of building the list carry
                // one id.
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are worked out again; on a restore the saved flags stand.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio627258_track_types, R.array.Audio627258_track_files);
            // Shows the refresh progress while an expansion runs; before the menu exists this only
            // sets refreshPending.
            if (Audio627258_PlaylistManager.isExpanding(this))
                showRefreshMenuItem();
        }

        // Volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to take its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info; it is filled in onPrepareDialog, and either way of
            // closing it clears trackInfoAvailable so it is not restored.
            case 2:
                // The view is kept for updateTrackInfoDialog and for saving its scroll offset; the
                // dialog, and this view with it, is built once and reused until removeDialog(2).
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                trackInfoAvailable = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                trackInfoAvailable = false;
                            }
                        })
                        .create();
                break;
            // Progress shown while a lookup runs; cancelling it stops the task, clears the pending
            // item and removes the dialog so it is built afresh next time.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When the lookup has already finished and cleared trackInfoLoader, a
                        // cancel does nothing here.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the fields each time it is shown, including after a restore.
        if (id == 2) {
            // Track info dialog
            updateTrackInfoDialog();
        } else if (id == 3) {
            // Retrieving track info dialog
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {

                // For live streams the lookup reads the stream's info page; a URI whose page
                // failed last time (failedUrl) skips the lookup and shows only what the item
                // holds.
                if (item.type.isLiveStream()) {
                    // Streaming audio

                    if (isNewHtml(item.uri)) {

                        // Kept set while the task runs and saved with the state, so a recreated
                        // activity still knows which item is being looked up.
                        pendingTrackInfoItem = item;
                        Audio627258TrackInfoStreamListener callback = new Audio627258TrackInfoStreamListener(this, item);
                        ShoutcastInfoTask streamLoader = new ShoutcastInfoTask(callback);
                        // Held in trackInfoLoader so dialog 3's cancel and onDestroy can stop it.
                        trackInfoLoader = streamLoader;
                        streamLoader.execute(new String[]{item.uri});

                    } else {

                        // The stream's info page is known to be unusable; show what we have
                        showInfo(item, TrackInfo2.empty());

                    }

                } else {
                    // Local audio

                    pendingTrackInfoItem = item;
                    // Asset and other local lookups report to the same listener type, which gets
                    // the activity and the item.
                    final Audio627258TrackInfoFileListener callback = new Audio627258TrackInfoFileListener(this, item);
                    // Assets are read through a file descriptor; other local items are read by
                    // HtmlTrackInfoTask from their URI.
                    if (item.isAsset()) {
                        AssetMetadataTask loader = new AssetMetadataTask(callback);
                        trackInfoLoader = loader;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder when one is set, for
                            // example "Audio627258/playlist_12/" followed by the file name.
                            String folder = playlist != null ? playlist.folder : "Audio627258/playlist_12";
                            // A null or empty folder leaves the URI itself as the asset path.
                            if (folder == null || "".equals(folder)) {
                                // Leave filename as is
                            } else {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset is absent or cannot be
                            // opened as a descriptor, for example a compressed asset, which leads
                            // to the fallback below.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            loader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Lookup state is cleared first so no later cancel or save sees a
                            // lookup that never started; the fallback is posted, so it runs after
                            // showDialog(3) has prepared and shown the progress dialog, which it
                            // then removes.
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio627258TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        HtmlTrackInfoTask loader = new HtmlTrackInfoTask(callback);
                        trackInfoLoader = loader;
                        loader.execute(new String[]{item.uri});
                    }

                }

            } else {
                // No item to show info for
                if (handler != null) {
                    // No item means nothing to look up; the error toast is posted so it too runs
                    // after this prepare call.
                    handler.post(new Audio627258TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Updates the track info dialog's views from the trackInfo fields; a section with no text is
     * hidden.
     */
    void updateTrackInfoDialog() {
        // Nothing is filled unless dialog 2 is meant to be showing and its view has been built.
        // Each section below is shown or hidden as a whole, heading, divider and text, depending
        // on whether its field is null or empty.
        if (trackInfoAvailable && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            // Unlike the other sections, the title line is never hidden; it falls back to a
            // placeholder text.
            if (titleText != null)
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            // The shoutcast section shows trackInfoComment, the stream status text built by
            // showInfo.
            if (trackInfoComment != null && trackInfoComment.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoComment);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            // The description section shows trackInfoUrl, which holds the item's description.
            if (trackInfoUrl != null && trackInfoUrl.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoUrl);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text is laid out; ScrollView
                        // clamps scrollTo to its child's laid-out height, so an earlier call could
                        // stop short.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }

                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached, for the "material"
        // case.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // -----------------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------------

    private void showRefreshMenuItem() {
        // Expanding the refresh item's action view marks work in progress. When the menu is not
        // built yet, the request goes into refreshPending and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    // Collapses the action view when there is one and always drops any request kept for later.
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    // Asks the manager service to expand the track arrays into a playlist and save it; the outcome
    // comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
    private void openPlaylistManager() {
        Intent expandIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627258.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627258_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio627258/playlist_12";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Unlike in onCreate, no tracks are added to this expander; the built list only carries
        // name, kind, modes and id, and it goes into the manager's static slot before the service
        // starts.
        Audio627258_PlaylistManager.setCurrentPlaylist(
                (expander).build());

        expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627258_track_files);
        expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627258_track_titles);
        expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627258_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627258_track_types);
        expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627258_playlist.json");
        expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The progress stays until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        showRefreshMenuItem();
    }

    // Hands newPlaylist to the player while keeping its place. The player's list is compared with
    // the current playlist field, not with newPlaylist: when they match, no index is moved; when
    // they differ and the player's list is not the same playlist as newPlaylist, the method
    // returns without handing anything over.
    private void syncWithPlayerPlaylist(Playlist newPlaylist) {
        // If this playlist is the player's playing list, preserve the player position
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Check for matching track in the same position as the player is playing
                    int i = audioServicePlaylist.getCurrentIndex();
                    // i is -1 when the player list has no current index, and then there is no item
                    // to compare.
                    AudioItem currentTrackInPlayerList = (i == -1) ? null : audioServicePlaylist.getItem(i);
                    // The player list's index is used only when its item is the service's current
                    // item; otherwise the track is searched in newPlaylist, first as an item, then
                    // by URI. Example: index 3 in the player list holds another item, the current
                    // item sits at 5 in newPlaylist, so 5 is used. An index of -1 or outside
                    // newPlaylist leaves its current index as it was.
                    if (i == -1 || !AudioItem.areSame(currentTrackInPlayerList, audioService.getCurrentItem())) {

                        // Try to locate the current track in the new playlist; note that shuffling may change the track location within the playlist
                        AudioItem playingAudioItem = audioService.getCurrentItem();
                        i = (playingAudioItem != null) ? newPlaylist.indexOf(playingAudioItem) : -1;
                        if (i == -1 && playingAudioItem != null)
                            i = newPlaylist.indexOfUri(playingAudioItem.uri);

                    }
                    // Set the new playlist's position to the located track
                    if (newPlaylist.isValidIndex(i))
                        newPlaylist.setCurrentIndex(i);
                }
                // The player's state is copied so saveListState can store it with the list.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the player held no list; startIndex 0 as in the other hand-overs.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Shows playlist in the recycler, creating the adapter on first call and swapping its list
    // after that, then scrolls to the saved row and runs any pending auto play.
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627258);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {

            // Auto play starts only when the player is stopped, or paused on another list, so
            // music already playing is not cut off; the request is dropped either way.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (! isPlayingThisPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (! isPlayingThisPlaylist))) {
                    playTrack(0);
                }
            } else
                return;

            pendingAutoPlay = false;

        }

    }

    // Modes live in this named preferences file; the list position uses getPreferences, which is
    // private to this activity class.
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE);
    }

    // A saved value wins, and loadSavedRepeatMode defaults to OFF whenever prefs exist, so the
    // fallbacks run only when getPrefs returns null: the playlist's mode, then the service's, then
    // OFF.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    // Same order as getRepeatMode: saved value, then the playlist, then the service, then
    // SEQUENTIAL.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    // Returns null only without preferences; a stored name that is not a RepeatMode constant makes
    // valueOf throw IllegalArgumentException.
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return result;
    }

    // Stored under "PLAYLIST_MODE" with SEQUENTIAL as default; a stored name that is not a
    // ShuffleMode constant makes valueOf throw.
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return result;
    }

    // Shuffle on keeps the current drawable tinted with the primary colour; shuffle off sets the
    // shuffle drawable with the secondary colour.
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Applies a shuffle mode to the shown list and the player's list, updates the icon, stores it
    // under "PLAYLIST_MODE" and shows toastMsg when given. Turning shuffle off only sets the mode
    // field; no reordering call is made.
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // shuffle() runs each time SHUFFLE is applied, also when shuffle was already on.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist playbackList = null;
        if (audioService != null)
            playbackList = audioService.getPlaylist();

        if (playbackList != null) {
            playbackList.shuffleMode = mode;

            // If turning shuffle on, we need to shuffle list
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's list takes the mode too, but is shuffled only when hasSameOrder
                // says its order differs from the freshly shuffled shown list; a list already in
                // that order is left alone.
                boolean isSamePlaylist = (playlist == null) ? false : playbackList.hasSameOrder(playlist);
                if (! isSamePlaylist)
                    playbackList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = (prefs == null) ? null : prefs.edit();
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so the mode is stored before this call returns.
            editor.commit();
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    // Off and repeat-all use the repeat drawable, repeat-one its own; only off and unknown modes
    // use the secondary colour. The SRC_IN filter applied last replaces any filter set inside the
    // switch.
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Applies a repeat mode to the service first, then to the shown list and the icon, then stores
    // it under "REPEAT_MODE" and shows toastMsg when given.
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = (prefs == null) ? null : prefs.edit();
        if (editor != null) {
            editor.putString("REPEAT_MODE",
                    mode.name());
            editor.commit();
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    private void restoreListPosition() {
        // Reads the row index saveListState stored; 0 when nothing is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, so 0 is stored
            // instead.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1)
                itemIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = (prefs == null) ? null : prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", itemIndex);
                if (playlist != null) {
                    // The list's player state and current index are stored next to the position.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // False when the service or the list is absent; otherwise isSamePlaylist decides.
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener gets both buttons and tells them apart by which; the cancel
        // listener covers the dialog being dismissed without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Stores the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
    // sound. When it is not, the request code given to requestPermissions is the type itself, 1, 2
    // or 3, which onRequestPermissionsResult maps back to a RingtoneManager type.
    private void setRingtoneWithPermission(final int type, final int trackIndex) {

        pendingType = type;
        pendingTrackIndex = trackIndex;
        int resultCode = android.support.v4.content.ContextCompat.checkSelfPermission(Audio627258.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (resultCode != PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a reason to be shown, the user sees it first and the request
            // only follows the positive button; negative or cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType still holds the type stored above, so it
                                        // serves as the request code.
                                        ActivityCompat.requestPermissions(Audio627258.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                ActivityCompat.requestPermissions(Audio627258.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {

            // Permission already held: map the type to its RingtoneManager constant and clear the
            // pending request at once; any other type sets nothing.
            switch (type) {
                case 1:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;

        }
    }

    // Only the three RingtoneManager types have labels and any other value throws; callers here
    // pass only those three.
    private String getRingtoneTypeLabel(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    // Sets the track as ringtone, notification or alarm sound by sending the item, the playlist
    // folder and the type to SetRingtoneService. Checks run in order, each failure showing a
    // toast: storage mounted, playlist present, valid index, not a live stream, and for ringtones
    // a phone service.
    private void setSoundAs(int trackIndex, int toneType) {
        if (isStorageMounted()) {
            AudioItem item;
            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {

                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(toneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone is refused on a device without phone service; notification and alarm
                // sounds still go ahead.
                if ((! hasPhoneService()) && (toneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", toneType);
                    startService(serviceIntent);
                }

            } else {

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(toneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Requires full MEDIA_MOUNTED; a read-only mount counts as not mounted.
    private static boolean isStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // primaryColor -1 means take the toolbar theme's text colour; when the theme attribute is
    // absent (0) the field keeps its earlier value. The secondary colour starts equal to the
    // primary and is then derived from the theme when there is one. Example: with -1 and no
    // toolbar theme, both end at the earlier primary value.
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(toolbarContext);
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        this.secondaryColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarContext, this.primaryColor);
        }

        // Play, pause, skip, title and both time texts take the primary colour, shuffle and repeat
        // the secondary; updateShuffleIcon and updateRepeatIcon retint those two by mode when they
        // run.
        ImageView displayView =(ImageView)findViewById(R.id.play);
        if (displayView != null) {
            displayView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        displayView = (ImageView)findViewById(R.id.pause);
        if (displayView != null) {
            displayView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.primaryColor);

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(this.primaryColor);

        displayView = (ImageView)findViewById(R.id.prev);
        if (displayView != null) {
            displayView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        displayView = (ImageView)findViewById(R.id.next);
        if (displayView != null) {
            displayView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        displayView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (displayView != null) {
            displayView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        displayView = (ImageView)findViewById(R.id.indicator_repeat);
        if (displayView != null) {
            displayView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }

    }

    // Null or empty messages show nothing; the Toast is made once with empty text and its text is
    // replaced for each message.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Empty, so the superclass handling of the leave hint does not run for this screen.
    @Override
    protected void onUserLeaveHint() {
    }

    // viewId is the track index in the adapter; a negative index is ignored.
    @Override
    public void onItemClick(int viewId) {
        int trackIndex = viewId;

        if (trackIndex < 0)
            return;

        playTrack(viewId);

        Audio627258.getEventName();
        Audio627258.this.getActivityTitleForAnalytics();
    }

    // Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
    // track info) and its item id is the track index; onContextItemSelected reads both back. An
    // invalid index gets no entries.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        if (playlist == null)
            return;

        // Set up context menu
        if (playlist.isValidIndex(viewId)) {
            AudioItem item = playlist.getItem(viewId);
            // Track info is offered only when the item exists; otherwise the header falls back to
            // a generic title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone service, matching the check in setSoundAs.
            if (showRingtoneOption && hasPhoneService())
                menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);

            if (showNotificationOption)
                menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmOption)
                menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareOption)
                menu.add(4, viewId, 0, R.string.audio_context_menu_share);

        }
    }

    // Reverses the context menu encoding: item id is the track index, group id the action. Groups
    // 11 to 19 cover cache and playback actions; an unknown group, or an item id of -1, goes to
    // the superclass.
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (showRingtoneOption) {
                        // Without WRITE_SETTINGS the user is first sent to the system settings
                        // screen; onActivityResult resumes the request from pendingType and
                        // pendingTrackIndex.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                case 2:
                    // Set notification sound
                    if (showNotificationOption)
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    return true;
                case 3:
                    // Set alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                case 4:
                    // Share track
                    if (showShareOption) {
                        int errorMsgResourceId = -1;
                        String shareText = "";
                        Intent startIntent = null;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(trackIndex);
                            if (sharedItem != null) {
                                // The app-name fallback applies only when buildNowPlayingText
                                // returns an empty string.
                                shareText = buildNowPlayingText(sharedItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppIconHelper.getAppName(this, accentColor));
                                startIntent = new Intent(Intent.ACTION_SEND);
                                startIntent.setType("text/plain");
                                startIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else
                                errorMsgResourceId = R.string.error_could_not_get_selected_item;
                        } else
                            errorMsgResourceId = R.string.error_no_playlist;

                        if (startIntent != null)
                            startActivity(startIntent);
                        else
                            Toast.makeText(Audio627258.this, errorMsgResourceId, Toast.LENGTH_LONG).show();
                    }
                    return true;
                case 6:

                    // Showing dialog 3 starts the lookup, and its onPrepareDialog reads
                    // pendingTrackInfoItem, so the item must be set first.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }

                    return true;
                case 11:

                    // Download the track and play it when ready
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(trackIndex);
                        if (clickedItem != null && clickedItem.isCacheable() && (! clickedItem.type.isLiveStream())) {
                            // Each PendingIntent gets its own request code from IdGenerator, since
                            // PendingIntents with equal intents and the same request code are
                            // shared and keep the first extras.
                            int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = clickedItem.title;
                            // The play request names the track, player type 0, playlist id,
                            // manager prefix and, when present, the title; it also carries a
                            // PendingIntent for the manager's load request on
                            // "Audio627258_playlist.json".
                            Intent playIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627258_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
                            Intent loadIntent = Audio627258_PlaylistManager.createLoadIntent(this, "Audio627258_playlist.json");
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the URI and
                                // the play PendingIntent as AUTOPLAY_INTENT.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(clickedItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", clickedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                Audio627258.getEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    return true;
                // Downloads without playing; only cacheable, non-live items qualify. A bound
                // service queues the URI, otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                case 12:

                    // Download the track
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(trackIndex);
                        if (clickedItem != null && clickedItem.isCacheable() && (! clickedItem.type.isLiveStream())) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", clickedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.queueDownload(clickedItem.uri);
                            }
                        }
                    }

                    return true;
                // Cancelling needs the bound service; without it the selection has no effect.
                case 13:

                    // Cancel the track's download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem clickedItem = playlist.getItem(trackIndex);
                        if (clickedItem != null)
                            audioCacheService.cancelDownload(clickedItem.uri);
                    }

                    return true;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the track.
                    playTrack(trackIndex);

                    Audio627258.getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:

                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause, like stop below, acts only when the selected track is the current
                        // one of the list the player holds.
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio627258.this, audioService.getClass()));
                        }
                    }

                    return true;
                case 17:

                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio627258.this, audioService.getClass()));
                        }
                    }

                    return true;
                case 18:

                    // Rewind the track to its start
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        int selectedCurrentTrack = -1;
                        // For the playing track, seek to 0 and reset its stored progress; for any
                        // other track only the stored progress is reset. Rows are redrawn only
                        // when the cache service could record the change.
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            selectedCurrentTrack = trackIndex;
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(selectedCurrentTrack), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        if (audioCacheService != null) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(trackIndex);
                        if (clickedItem != null) {
                            // Deletes the cached copy directly when bound, otherwise through a
                            // DELETE intent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(clickedItem.uri);
                            } else {
                                Intent stopDownload = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                stopDownload.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", clickedItem.uri);
                                startService(stopDownload);
                            }
                        }
                    }
                    return true;
            }
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A swatch colour other than -1 paints the controls' background; textColor goes to
        // applyToolbarColors, where -1 falls back to the toolbar theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown in the toolbar, with the share icon.
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a progress request made before
        // the menu existed is replayed now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshMenuItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices leave resultCode false, so the superclass still sees them; the other
        // handled items report true.
        boolean resultCode = false;

        Playlist.ShuffleMode shuffleMode = null;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                resultCode = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                resultCode = true;

                saveListState();
                openPlaylistManager();
                Audio627258.getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                resultCode = true;
                String shareText = "";

                // Share text prefers the service: its now-playing text unless it is no_track, plus
                // a space and the URI when the current item is remote. Without a prepared player
                // the list's current item is used. Example: now-playing "Song" with a remote item
                // gives the listening_to text for "Song", a space, then the item's URI.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);

                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null && shareItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += shareItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppIconHelper.getAppName(this, accentColor));

                Intent startIntent = new Intent(Intent.ACTION_SEND);
                startIntent.setType("text/plain");
                startIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(startIntent);

                break;
            // Repeat choices are handled only when a playlist exists; otherwise they pass to the
            // superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    resultCode = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    resultCode = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    resultCode = true;
                }
                break;
            case R.id.stop:
                resultCode = true;
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio627258.this, audioService.getClass()));

        }

        return resultCode || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checked shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry for the current shuffle mode: SEQUENTIAL checks shuffle off,
        // any other mode shuffle on.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(menuItemId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int menuItemId;
                // ONE_TRACK and ALL_TRACKS check their own entries; OFF and any other mode check
                // repeat off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(menuItemId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int permissionRequestResultCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types passed by setRingtoneWithPermission; a
        // grant sets the sound for pendingTrackIndex, a denial does nothing. The pending request
        // is cleared for every code, handled or not.
        switch (permissionRequestResultCode) {
            case 1:
                // RINGTONE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(permissionRequestResultCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    // Request code for the write-settings screen; it only has to differ from the 1 to 3 codes used
    // for permission requests.
    private static final int REQUEST_CODE_WRITE_SETTINGS = 0x32;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; the permission is checked again directly. When it is
        // granted and a request is stored, the request moves on to the storage permission step.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                if (pendingType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingType, pendingTrackIndex);

            } else {

                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:

                    // Play hands the shown list to the service and starts its current track, or
                    // track 0 when there is no list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio627258.this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        Audio627258.getEventName();
                        Audio627258.this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio627258.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio627258.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                case R.id.next:
                    // When the player holds this list, next goes to the service; otherwise only
                    // the list's current index moves and rows are redrawn, without starting
                    // playback. Previous below works the same way.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getSkipAction(), null, Audio627258.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(Audio627258.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getRewindAction(), null, Audio627258.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(Audio627258.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads refresh on restart only for expandable playlists.
        if (playlistExpandable)
            AdManager.refresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Remember the current position
        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup runs; failedUrl, the dialog flag and the
        // info fields are saved every time.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", failedUrl);

        outState.putBoolean("ShowingTrackInfo", trackInfoAvailable);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the last value is kept in the field but not written.
        if (trackInfoAvailable && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoComment);
        outState.putString("TrackInfoDescription", trackInfoUrl);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first is still connecting. The cache
        // service is started as well as bound, so it keeps running after onStop unbinds it.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START",
                    null, Audio627258.this, AudioService.class);
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START",
                    null, Audio627258.this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, so repeated starts
        // do not register twice; onStop nulls the two it unregisters.
        if (audioReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Receivers are registered on start. The service ones are removed on stop, so the UI
            // is only updated while the screen is visible; the playlist receiver stays until
            // onDestroy, so a result that comes while the screen is away is not lost.
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioServiceIntentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627258.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Controls are refreshed with whatever service reference is held; the connection callback
        // refreshes them again once bound.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && (! Audio627258_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylistFile();

        // The sync task is cancelled so its loop stops at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped and looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    @Override
    public void onDestroy() {
        // Stops a running lookup; any saved state was written before onDestroy, so clearing the
        // pending item here does not change it.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        audioService = null;
        super.onDestroy();

    }

    // Makes trackIndex current, hands the list to the service and sends it a play request for that
    // index. The adapter has to return an item for the index, so nothing is sent when it cannot,
    // or when no service is known.
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : adapter.getItem(trackIndex);

        if (item != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio627258.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes refreshPlaybackUi rewrite the title for the
                // new track.
                trackTitleView = null;

                // When not bound, bind with the play intent; the connection callback then
                // refreshes the controls.
                if (! serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Rebuilds the controls from the service. The seek bar is looked up on every call, and nothing
    // is updated without it; the bar is enabled only while the service holds this list, otherwise
    // every control goes back to its idle state.
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)Audio627258.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced when the view is not cached, no status exists, or the
                    // status is the no_track text; any other status, such as an error message,
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    // -1 means no position or duration is known, shown as 0 and 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    setTotalTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                    // Only a playing service starts the once-a-second progress loop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                // Idle state: disabled bar at 0, play button, 0:00 times, no_track title, no blink
                // and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button only shows while this playlist is playing
        boolean showPause = playing && isPlayingThisPlaylist();

        // The buttons are looked up on first use and exactly one of them ends up visible. Example:
        // playing is true but the player holds another list, so showPause is false and play stays
        // visible.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void setCurrentTimeText(String timeText) {
        // Looked up on first use and reused; the total time below works the same way.
        if (currentTimeView == null)
            currentTimeView = (TextView)Audio627258.this.findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)Audio627258.this.findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    // False for a null URI and for the URI in failedUrl, true otherwise, which allows the stream
    // lookup. Example: with failedUrl equal to the item's URI, dialog 3 goes straight to showInfo
    // with empty info.
    private boolean isNewHtml(String html) {
        return (html != null) ? (! html.equals(failedUrl)) : false;
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) there is no runtime write-settings grant to check, so true is
        // returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    // Stores the request and offers the system screen that manages this package's write-settings
    // access; the answer arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS. Declining
    // or cancelling clears the stored request.
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Shows looked-up details: the lookup state is cleared at once, then the dialog work is posted
    // to handler, so it runs on the main thread after the caller has returned.
    void showInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";

                    // A null info, or the TrackInfo2.empty() instance compared by reference, gives
                    // only the item's title and no status text.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // A known song title goes below the item title after a blank line; for
                        // item "Station" and song "Tune" the title is "Station", two line
                        // separators, then "Tune".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // The status text has five lines: online or offline (any status other than
                        // 0 counts as online), current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoComment = shoutcastInfo;

                    // Artist, album and year stay empty for this result, so their sections are
                    // hidden; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoUrl = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because updateTrackInfoDialog, run from
                    // onPrepareDialog, fills nothing while it is false.
                    trackInfoAvailable = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Resets the track info dialog: the one built last is removed, so the next one is built afresh
     * (no line of an earlier track left in it) and opens at its top.
     */
    void resetTrackInfoDialog() {
        removeDialog(2);
        trackInfoScrollY = 0;
    }

    /**
     * Updates the lookup state once a track's info is shown: no lookup is pending any more, so a
     * restart does not fetch it again.
     */
    void update() {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
    }

    private void setTrackTitle(String text) {
        // statusText is set even when the view is not found, so saved state and the title checks
        // still see the text.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)Audio627258.this.findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void stopStatusBlink() {
        // Acts only when the time view exists, and then leaves the text visible after stopping.
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // The intent carries only the file name; the list itself travels through the manager's static
    // slot, which is filled before the service starts.
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627258.PlaylistManager.action.SAVE", null, this, Audio627258_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627258_playlist.json");
        Audio627258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);

    }

    // Builds share text for an item: the title, then artist, album and year in brackets, joined by
    // commas with empty ones skipped, then for remote items a space and the URI. Without a title
    // the URI alone is used, or nothing; the result is always wrapped in listening_to.
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = (item.title != null && item.title.length() > 0) ? item.title : null;

            if (title != null) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only album "B" it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                nowPlayingText = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;

            } else {
                nowPlayingText = (item.uri != null && item.uri.length() > 0) ? item.uri : nowPlayingText;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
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

    private boolean hasPhoneService() {
        // True when there is no TelephonyManager or it reports any phone type other than NONE, so
        // only a device that reports no phone counts as lacking one.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Brings the cache service's records for every track in line with the files on disk and the
    // player's state, off the main thread, and returns Boolean true when any record changed so the
    // list is redrawn once.
    final class CacheSyncTask extends AsyncTask {

        Audio627258 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean adapterNeedsUpdate = false;
            // Nothing is checked until a playlist and the cache service are both present; the task
            // then returns false.
            if (playlist != null && activity.audioCacheService != null) {

                // With hasCapacity false every cached file counts as absent below.
                boolean hasCapacity = CacheSettings.isCacheAvailable();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistLoaded = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentItem is AudioItem.empty() when the player holds another list;
                    // isCurrentItem is only acted on together with isPlaylistLoaded.
                    AudioItem currentItem = isPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // The loop ends early once onStop cancels the task.
                    for (int i = 0; i < playlistSize && (! isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A complete record whose file is gone, or any complete record
                                // when there is no cache capacity, is marked incomplete.
                                if (cacheItem.complete) {
                                    boolean itemFileExists = hasCapacity && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);
                                    if (itemFileExists) {
                                        File file = new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName));
                                        itemFileExists = file.exists();
                                    }
                                    if (! itemFileExists) {
                                        activity.audioCacheService.setItemComplete(itemUri, false);
                                        adapterNeedsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not yet complete becomes
                                    // complete when its file exists and NONE otherwise; either way
                                    // the list is redrawn.
                                    boolean itemFileExists = hasCapacity && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);
                                    if (itemFileExists) {
                                        File file = new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName));
                                        itemFileExists = file.exists();
                                    }
                                    if (itemFileExists)
                                        activity.audioCacheService.setItemComplete(itemUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    adapterNeedsUpdate = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // With auto download on, a QUEUED cacheable non-live track is
                                // queued again; a track marked PLAYING or STREAMING that is not
                                // the player's current track of this list is set to STOPPED.
                                if (queueEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && (! item.type.isLiveStream())) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (! (isPlaylistLoaded && isCurrentItem))) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    adapterNeedsUpdate = true;
                                }
                            }

                            // The player's current track of this list gets STREAMING, PLAYING or
                            // PAUSED from the service; a stopped player leaves its record as it
                            // is.
                            if (isPlaylistLoaded && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        adapterNeedsUpdate = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        adapterNeedsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    adapterNeedsUpdate = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without the player only the file checks run; no playback states change.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && (! isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String itemUri = item.uri;

                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.complete) {
                                    boolean itemFileExists = hasCapacity && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);
                                    if (itemFileExists) {
                                        File file = new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName));
                                        itemFileExists = file.exists();
                                    }
                                    if (! itemFileExists) {
                                        activity.audioCacheService.setItemComplete(itemUri, false);
                                        adapterNeedsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemFileExists = hasCapacity && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);
                                    if (itemFileExists) {
                                        File file = new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName));
                                        itemFileExists = file.exists();
                                    }
                                    if (itemFileExists)
                                        activity.audioCacheService.setItemComplete(itemUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    adapterNeedsUpdate = true;
                                }
                            }

                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return adapterNeedsUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be notified here; a
            // cancelled task redraws nothing.
            Boolean adapterNeedsUpdate = (Boolean)result;
            if (! isCancelled()) {
                if (adapterNeedsUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

}
