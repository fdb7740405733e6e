/*
 * Shows a playlist of audio tracks in a RecyclerView under a play, pause and seek control bar, and
 * drives playback through a bound AudioService instead of playing anything itself. On start it
 * binds the player and the cache service and registers local broadcast receivers. Player
 * broadcasts update the seek bar, the times and the title. Playlist-manager broadcasts swap in a
 * loaded or expanded playlist and hand it to the player. Shuffle and repeat modes live in shared
 * preferences and are mirrored onto both the activity's playlist and the player's. A per-track
 * context menu opens a track-info dialog fed by background metadata tasks, sets a track as
 * ringtone, notification or alarm sound after permission checks, shares it, or controls its cache
 * entry.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements both PlaylistAdapter callbacks, so the adapter created in refreshPlaylistAdapter
 * sends row taps to onItemClick and long-press menus to onCreateItemContextMenu, and every control
 * button sends its clicks to onClick.
 */
public class Audio627256 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper is shared by all instances; isParentReachable asks it with the fixed key
     * "material" and this activity passed as the context.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * A value of -1 means not looked up yet; onCreate resolves it once, and both share actions use
     * it to get the app name for the fallback share text.
     */
    int appNameResId = -1;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh item only when the options menu was built with needRefreshAction set;
     * while it is null, showRefreshSpinner cannot expand anything and sets refreshActionPending
     * instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the menu item existed; onCreateOptionsMenu replays
     * it, hideRefreshSpinner clears it, and it is written to the saved state so the spinner comes
     * back after recreation.
     */
    private boolean refreshActionPending;
    /**
     * Decides whether the refresh entry stays in the options menu; onCreate sets it from
     * playlistExpandable, and it is kept in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; its OK and cancel listeners clear it, and it is
     * saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows; the manager broadcasts replace it, and onServiceConnected swaps
     * in the player's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Together with pendingTrackIndex, -1 means no request; while a permission dialog or the
     * settings screen is out, it holds the request type (1 ringtone, 2 notification, 3 alarm) and
     * the row so the callback can finish the job.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Initial value used until applyThemeColors resolves a color from the theme or the toolbar
     * swatch; the play, pause, skip and time views take the accent, the indicators in their off
     * state take the secondary color.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set on connect and cleared on disconnect or in onStop; serviceBinding is set
     * as soon as bindService is called, so onStart does not bind again while a connection is still
     * on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The player, taken from the binder on connect; null before the first connection and after
     * onDestroy, which is why almost every method checks it before use.
     */
    private AudioService audioService;
    /**
     * These flags gate the context-menu entries and the matching handlers in
     * onContextItemSelected, and shareAsAction decides whether share is pinned to the toolbar or
     * removed from the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; read from the live dialog in
     * onSaveInstanceState and reapplied after the description is filled in, so a rotation keeps
     * the reader's place.
     */
    int trackInfoScrollY;
    /**
     * These texts feed prepareTrackInfoDialog; fillTrackInfoFields sets them, and each one is
     * saved and restored across recreation, so the dialog can be rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set before showDialog(3) and saved as a parcelable, so
     * a recreated progress dialog starts the fetch again in onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo once results arrive.
     */
    MetadataTask currentTask;
    /**
     * Uri of the last live stream whose info came back null; isNewBadHtml returns false for that
     * uri, so onPrepareDialog shows empty info at once instead of querying it again.
     */
    volatile String lastBadHtml;
    /**
     * Last text handed to setTrackTitle, even when no title view exists; several handlers compare
     * it with the no_track string to decide whether the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Computed in onCreate from the track resource arrays; when true the playlist comes from the
     * manager service as a saved file, gets saved again in onStop, and onRestart refreshes the ad.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the player are ready;
     * refreshPlaylistAdapter and onServiceConnected consume it, whichever has both first.
     */
    private boolean autoPlayPending;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSession cacheConnectionHelper;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility the next blink tick applies to the current-time label; it flips on every tick.
     */
    private boolean timeTextVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it can safely touch the
     * dialogs there even when a metadata task reports from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no default display is returned.
     */
    private int initialRotation = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in the next onPause.
     */
    private boolean resumedFromRetain;
    /**
     * Handles binding to the player: stores the service, redraws the bar, then reconciles the two
     * playlists and consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be this app's ServiceBinder, otherwise the cast throws;
            // serviceRef.get() supplies the service object itself.
            Audio627256.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio627256.this.serviceBound = true;
            // The bar is redrawn before the playlists are compared, so it already reflects the
            // player's state even when this screen has no playlist yet.
            Audio627256.this.refreshPlaybackUi();
            // A player that is paused on this playlist makes the elapsed time blink, matching what
            // the Paused broadcast would have done had this screen been listening.
            if (Audio627256.this.audioService != null && Audio627256.this.isPlayingThisPlaylist()
                    && Audio627256.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio627256.this.startBlinking();
            }
            // If the player holds a non-empty list describing the same playlist, that instance is
            // adopted so both sides share one current index; if it holds nothing, this screen's
            // list is handed over; a different non-empty playlist is left playing untouched.
            if (Audio627256.this.playlist != null && Audio627256.this.audioService != null) {
                Playlist playerPlaylist = Audio627256.this.audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (Audio627256.this.playlist.isSamePlaylist(playerPlaylist)) {
                        Audio627256.this.playlist = playerPlaylist;
                        // Start index 0 and auto-play off make handing the list over a pure
                        // hand-off that does not start playback by itself.
                        Audio627256.this.audioService.startIndex = 0;
                        Audio627256.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio627256.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    Audio627256.this.audioService.setPlaylist(Audio627256.this.playlist);
                    Audio627256.this.audioService.startIndex = 0;
                    Audio627256.this.audioService.setAutoPlay(false);
                }
                // A track index from the launching intent wins over the generic auto-play request;
                // both are cleared after one use, so a later reconnect does not start playback
                // again.
                if (Audio627256.this.autoPlayTrack >= 0) {
                    Audio627256.this.playTrackAt(Audio627256.this.autoPlayTrack);
                    Audio627256.this.autoPlayTrack = -1;
                    Audio627256.this.autoPlayPending = false;
                } else if (Audio627256.this.autoPlayPending) {
                    Audio627256.this.playTrackAt(0);
                    Audio627256.this.autoPlayPending = false;
                }
            }
            // The indicators are redrawn here because the playlist field may have just been
            // replaced by the player's instance.
            Audio627256.this.updateShuffleIndicator(Audio627256.this.getCurrentShuffleMode());
            Audio627256.this.updateRepeatIndicator(Audio627256.this.getCurrentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference is kept, so the null checks
            // elsewhere still pass after a disconnect.
            Audio627256.this.serviceBound = false;
        }
    };
    /**
     * Handles binding to the cache service: selects the shared cache store, merges this screen's
     * own file into it, then starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio627256.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio627256.this.cacheServiceBound = true;
            // The shared cache is selected before this screen's file is merged, and the sync task
            // starts only after both calls, so it sees the merged states.
            Audio627256.this.audioCacheService.selectCache("audio_cache.dat");
            Audio627256.this.audioCacheService.mergeCachedFile("Audio627256_cache.dat");
            Audio627256.this.cacheSyncTask = Audio627256.this.new CacheSyncTask();
            // The task reads everything through this field, so it must be set before execute runs
            // doInBackground.
            Audio627256.this.cacheSyncTask.activity = Audio627256.this;
            Audio627256.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio627256.this.cacheServiceBound = false;
            Audio627256.this.cacheConnectionHelper = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio627256.this.currentTimeText != null) {
                // Each tick flips the current-time label between visible and invisible, so
                // two ticks make one blink.
                Audio627256.this.currentTimeText.setVisibility(Audio627256.this.timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                Audio627256.this.timeTextVisible = !Audio627256.this.timeTextVisible;
            }
        }
    });
    private int autoPlayTrack = -1;
    /**
     * Ticker for the seek bar: shows the player's position, and reschedules itself one second
     * later only while the player reports playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio627256.this.audioService != null) {
                if (Audio627256.this.seekBar != null) {
                    int currentPosition = Audio627256.this.audioService.getPosition();
                    // A position of -1 shows "0:00" as the elapsed time; any other value is
                    // formatted with TimeFormatter.
                    if (currentPosition != -1) {
                        Audio627256.this.seekBar.setProgress(currentPosition);
                        Audio627256.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Audio627256.this.seekBar.setProgress(currentPosition);
                        Audio627256.this.setCurrentTimeText("0:00");
                    }
                    if (Audio627256.this.audioService.isPlaying()) {
                        Audio627256.this.seekBar.postDelayed(Audio627256.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's set and error actions, and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Registered once in onStart and removed only in onDestroy; reacts to the playlist manager's
     * load, expand, save and error results for this screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, against the old list: the player gets
                // the new list only when it had none or was playing the old one.
                boolean attachToService = false;
                if (Audio627256.this.audioService != null && (Audio627256.this.audioService.getPlaylist() == null || Audio627256.this.audioService.getPlaylist().isSamePlaylist(Audio627256.this.playlist))) {
                    attachToService = true;
                }
                // Modes are captured before the swap so the loaded playlist keeps the current
                // choice instead of whatever modes were stored in its file.
                Playlist.RepeatMode lastRepeatMode = Audio627256.this.getCurrentRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = Audio627256.this.getCurrentShuffleMode();
                Playlist loadedPlaylist = Audio627256_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio627256.this.playlist = loadedPlaylist;
                    Audio627256.this.playlist.repeatMode = lastRepeatMode;
                    Audio627256.this.playlist.shuffleMode = lastShuffleMode;
                    // The player's current track and state are copied onto the new list before the
                    // adapter shows it, so the playing row stays marked.
                    Audio627256.this.syncPlaylistFromService(Audio627256.this.playlist);
                    Audio627256.this.refreshPlaylistAdapter();
                    Audio627256.this.updateShuffleIndicator(Audio627256.this.getCurrentShuffleMode());
                    Audio627256.this.updateRepeatIndicator(Audio627256.this.getCurrentRepeatMode());
                    // A freshly loaded list is saved straight back through the manager; the
                    // expanded branch below skips this because the expand request already asks the
                    // manager to save.
                    Audio627256.this.savePlaylist();
                    if (attachToService) {
                        Audio627256.this.audioService.setPlaylist(Audio627256.this.playlist);
                        Audio627256.this.audioService.startIndex = 0;
                    }
                    Audio627256.this.refreshPlaybackUi();
                    if (Audio627256.this.audioService != null && Audio627256.this.isPlayingThisPlaylist() && Audio627256.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio627256.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt from the resource arrays
                // through an expand request.
                Audio627256.this.openPlaylistManager();
            } else if ("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = false;
                if (Audio627256.this.audioService != null && (Audio627256.this.audioService.getPlaylist() == null || Audio627256.this.audioService.getPlaylist().isSamePlaylist(Audio627256.this.playlist))) {
                    attachToService = true;
                }
                Playlist.RepeatMode lastRepeatMode = Audio627256.this.getCurrentRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = Audio627256.this.getCurrentShuffleMode();
                Playlist expandedList = Audio627256_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    Audio627256.this.playlist = expandedList;
                    Audio627256.this.playlist.repeatMode = lastRepeatMode;
                    Audio627256.this.playlist.shuffleMode = lastShuffleMode;
                    Audio627256.this.syncPlaylistFromService(Audio627256.this.playlist);
                    Audio627256.this.refreshPlaylistAdapter();
                    Audio627256.this.updateShuffleIndicator(Audio627256.this.getCurrentShuffleMode());
                    Audio627256.this.updateRepeatIndicator(Audio627256.this.getCurrentRepeatMode());
                    if (attachToService) {
                        Audio627256.this.audioService.setPlaylist(Audio627256.this.playlist);
                        Audio627256.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist, so the refresh
                // action never stays spinning after an expand finishes.
                Audio627256.this.hideRefreshSpinner();
            } else if (!"com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio627256.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every player broadcast is ignored unless the player currently holds this screen's playlist,
     * so another playlist's playback never changes this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio627256.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must name a PlaybackState constant; valueOf throws on a
                    // missing or unknown value.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE"));
                    intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        // Preparing shows the new title, switches to the pause button and resets
                        // the elapsed time to zero before any position arrives.
                        case Preparing:
                            if (Audio627256.this.audioService != null) {
                                Audio627256.this.setTrackTitle(Audio627256.this.audioService.getNowPlayingText());
                            }
                            Audio627256.this.updatePlayPauseButtons(true);
                            Audio627256.this.stopBlinking();
                            if (Audio627256.this.seekBar != null) {
                                Audio627256.this.seekBar.setProgress(0);
                            }
                            Audio627256.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio627256.this.resetProgressDisplay();
                            Audio627256.this.updatePlayPauseButtons(false);
                            Audio627256.this.stopBlinking();
                            // On stop the title is blanked unless it already shows the no_track
                            // placeholder, so the placeholder survives a stop.
                            if (Audio627256.this.statusText != null && !Audio627256.this.statusText.equals(Audio627256.this.getString(R.string.no_track))) {
                                Audio627256.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio627256.this.refreshPlaybackUi();
                            Audio627256.this.updatePlayPauseButtons(true);
                            Audio627256.this.stopBlinking();
                            break;
                        case Paused:
                            Audio627256.this.updatePlayPauseButtons(false);
                            Audio627256.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so the rows can show the new
                    // playing state.
                    RecyclerView.Adapter adapter = Audio627256.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio627256.this.seekBar != null) {
                        // Position broadcasts move the seek bar directly; a missing extra reads as
                        // 0.
                        int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                        Audio627256.this.seekBar.setProgress(position);
                        Audio627256.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder; a real text received while the
                    // player is stopped and the title is not the placeholder blanks the title
                    // instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio627256.this.getString(R.string.no_track);
                    } else if (Audio627256.this.audioService != null && Audio627256.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio627256.this.statusText != null && !Audio627256.this.statusText.equals(Audio627256.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio627256.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio627256.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute read the playlist, the
         * services and the file check through it.
         */
        Audio627256 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and returns true when any cache state was changed, so
         * onPostExecute knows whether the list needs redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean bNeedsUpdate = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Both cache settings are read once per run and applied to every item.
                boolean allowCaching = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // item, and playlistIsPlaying being false skips the live-status updates
                    // further down.
                    boolean playlistIsPlaying = currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = currentPlaylist.size();
                    // The loop checks isCancelled on every item, so cancelling in onStop stops it
                    // between items.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String itemId = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(itemId)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemId);
                                // A complete entry is demoted when caching is off or its file is
                                // gone; a downloaded but not yet complete entry is promoted when
                                // the file exists and reset to NONE otherwise. Example: DOWNLOADED
                                // with the file present becomes complete.
                                if (cacheItem.complete) {
                                    if (!(allowCaching && this.activity.isFileCached(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemComplete(itemId, false);
                                        bNeedsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && this.activity.isFileCached(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemComplete(itemId, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    bNeedsUpdate = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items are
                                // queued again with the cache service; an item still marked
                                // playing or streaming that is no longer the player's current item
                                // is set to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                    bNeedsUpdate = true;
                                }
                            }
                            // The player's current item gets its live status whether or not it
                            // already had a cache entry, since this check sits outside the hasItem
                            // test.
                            if (playlistIsPlaying && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                                    }
                                    bNeedsUpdate = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                                    bNeedsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; the same promote and demote rules
                    // apply, and no playing status is touched.
                    int numItems = currentPlaylist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String itemId = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(itemId)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemId);
                                if (cacheItem.complete) {
                                    if (allowCaching && this.activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemComplete(itemId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && this.activity.isFileCached(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemComplete(itemId, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                }
                                bNeedsUpdate = true;
                            }
                        }
                    }
                }
            }
            return bNeedsUpdate;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bNeedsUpdate = (Boolean) obj;
            // The list is redrawn only when something changed and the task was not cancelled, so a
            // run stopped by onStop does not touch the views.
            if (!isCancelled() && bNeedsUpdate && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text as title, then album, artist and year in parentheses, then the uri for
     * remote items. Example: title "Song", album "A", year "1999", no artist gives "Song (A,
     * 1999)". An item without a title falls back to its uri alone. The result is always wrapped in
     * the listening_to string, even when the title part is empty.
     */
    private String getListeningToText(AudioItem item) {
        String title = "";
        if (item != null) {
            boolean hasTitle = false;
            String label = item.title;
            if (label != null && label.length() > 0) {
                hasTitle = true;
            }
            if (hasTitle) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    label = label + " (";
                    if (hasAlbum) {
                        label = label + album;
                        if (hasArtist) {
                            label = label + ", " + artist;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasArtist) {
                        label = label + artist;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    label = label + ")";
                }
                // The uri is appended only for remote items that have a title; untitled items
                // already show the uri as their whole text.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
                title = label;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    private void requestSetAsPermission(int requestType, int trackIndex) {
        // The pair is stored first so the rationale dialog and the permission callback know which
        // row and type to finish; when permission is already granted, the work runs at once and
        // the pair is cleared.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for the dialog; the positive button
            // asks for the permission with the pending type as request code, and any other outcome
            // drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio627256.this.pendingRequestType = -1;
                                Audio627256.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio627256.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio627256.this.pendingRequestType);
                                return;
                            default:
                                Audio627256.this.pendingRequestType = -1;
                                Audio627256.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio627256.this.pendingRequestType = -1;
                        Audio627256.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request type doubles as the request code, which onRequestPermissionsResult turns
            // back into the ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request type 3 is passed on as TYPE_ALARM, matching the mapping in
        // onRequestPermissionsResult.
        switch (requestType) {
            case 1:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Resolves the accent color, from the argument or else from the toolbar theme's text color,
     * and the secondary color from the theme's secondary text color, then tints the play, pause,
     * skip, title and time views with the accent and the two indicators with the secondary color.
     */
    private void applyThemeColors(int accentColor) {
        // With -1 and no toolbar theme, the accentColor field keeps its earlier value and only the
        // views are re-tinted with it.
        if (accentColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        // The secondary color defaults to the accent, so without a toolbar theme the indicators
        // match the other controls.
        this.secondaryColor = this.accentColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), this.accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627256_activity_title);
        // The control bar is inflated from a stub here so the findViewById calls below can reach
        // its buttons; if inflation yields no view, the stub is hidden.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(-1);
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        // Every control button reports to this activity's onClick, which tells them apart by view
        // id.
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
        // The layout must contain the recycler; it is dereferenced without a null check here and
        // in several handlers.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppIconHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A fetch that was running when the state was saved also counts as restoring track
            // info, so the load below is sent with a max age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The last title is shown at once, so the bar does not flash the placeholder while the
            // player connects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent creationIntent = getIntent();
        // The auto-play extra is honoured only on a fresh start, so rotating the screen does not
        // start the track again.
        if (creationIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = creationIntent.getIntExtra("AutoPlayTrack", -1);
            creationIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist, and a running expansion shows the spinner meanwhile.
        if (Audio627256_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio627256_track_types, R.array.Audio627256_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio627256_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // An expandable playlist is loaded from its saved JSON file through the manager; a
            // fixed one is built right here from the resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio627256_track_types, R.array.Audio627256_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long lastModified = 0;
                // The max age stays 0 while a track-info dialog is shown or being restored, and is
                // set to a nonzero value only for a plain start.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    lastModified = 86400000L;
                }
                Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.action.LOAD", null, this, Audio627256_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627256_playlist.json");
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", lastModified);
                startService(loadIntent);
            } else {
                // The id is the class name, the same id openPlaylistManager gives, so lists built
                // either way describe the same playlist.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio627256/playlist_48";
                Playlist.PlaylistExpander localList = pe.addTracks(this, R.array.Audio627256_track_files, R.array.Audio627256_track_titles, R.array.Audio627256_track_descriptions, R.array.Audio627256_track_types);
                localList.kind = Playlist.PlaylistKind.AUTOMATIC;
                localList.shuffleMode = getCurrentShuffleMode();
                localList.repeatMode = getCurrentRepeatMode();
                localList.id = getClass().getName();
                this.playlist = localList.build();
                refreshPlaylistAdapter();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.initialRotation = defaultDisplay.getRotation();
        }
        // Colors are resolved from the theme now, before any toolbar swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, so binding alone is enough to get a
            // player.
            bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads can go on in the background.
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when absent, so repeated starts without a stop never
        // register twice; onStop unregisters and nulls the service ones. The playlist receiver
        // stays until onDestroy, so a result that comes while the screen is away is not lost.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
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
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }
        // On a first start audioService is still null here, so the bar shows the placeholder until
        // onServiceConnected redraws it.
        refreshPlaybackUi();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAsAction) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshActionPending) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the list;
                // refreshPlaylistAdapter scrolls back to it.
                saveListPosition();
                openPlaylistManager();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                // Share text comes from the prepared player's now-playing text plus the uri of a
                // remote item, else from the playlist's current item; with nothing found it names
                // the app.
                String title = "";
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        title = getListeningToText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlayingTitle = this.audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + nowPlayingItem.uri;
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppIconHelper.getAppName(this, this.appNameResId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", title);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items do not set handled, so the superclass also sees them after the
            // mode is changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio627256.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio627256.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling removes the dialog so the next showDialog(3) builds a fresh
                        // one and onPrepareDialog starts a new fetch.
                        if (Audio627256.this.currentTask != null) {
                            Audio627256.this.currentTask.cancel(true);
                            Audio627256.this.currentTask = null;
                            Audio627256.this.pendingTrackItem = null;
                            Audio627256.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Empty or null info gives the item title alone and no status block; otherwise the song title
     * follows after a blank line and five status lines are built. Example: title "Radio", song
     * "Tune" gives "Radio", blank line, "Tune". Artist, album and year are always cleared, so
     * those sections stay hidden.
     */
    private void fillTrackInfoFields(AudioItem item, TrackInfo2 trackInfo) {
        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog swap to the handler so it
     * runs on the main thread, whatever thread the metadata callback came from.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio627256.this.removeDialog(3);
                    Audio627256.this.fillTrackInfoFields(item, trackInfo);
                    Audio627256.this.trackInfoScrollY = 0;
                    Audio627256.this.showingTrackInfo = true;
                    Audio627256.this.showDialog(2);
                    Audio627256.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshActionPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            prepareTrackInfoDialog();
        } else if (id == 3) {
            final AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isNewBadHtml(pendingItem.uri)) {
                        this.pendingTrackItem = pendingItem;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new MetadataTask.Callbacks() {
                            @Override
                            public final void onTrackInfoReady(TrackInfo2 data) {
                                TrackInfo2 trackInfo = (TrackInfo2) data;
                                // A null result records the stream's uri, so opening its info
                                // again shows the empty dialog without another query.
                                if (trackInfo == null) {
                                    Audio627256.this.lastBadHtml = pendingItem.uri;
                                    trackInfo = TrackInfo2.empty();
                                }
                                Audio627256.this.showTrackInfo(pendingItem, trackInfo);
                            }
                        });
                        this.currentTask = shoutcastTask;
                        shoutcastTask.execute(pendingItem.uri);
                        return;
                    }
                    // The recorded bad stream is shown with empty info at once.
                    showTrackInfo(pendingItem, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = pendingItem;
                MetadataTask.Callbacks cb = new MetadataTask.Callbacks() {
                    @Override
                    public final void onTrackInfoReady(TrackInfo2 data) {
                        Audio627256.this.showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                };
                if (pendingItem.isAsset()) {
                    AssetMetadataTask currentAssetTask = new AssetMetadataTask(cb);
                    this.currentTask = currentAssetTask;
                    try {
                        String assetPath = pendingItem.uri;
                        // Assets live under the playlist's folder, or the fixed default folder
                        // without a playlist; the folder prefix is added only when non-empty.
                        // Example: folder "F" and uri "a.mp3" open "F/a.mp3".
                        String audioFolderName = this.playlist != null ? this.playlist.folder : "Audio627256/playlist_48";
                        if (!(audioFolderName == null || "".equals(audioFolderName))) {
                            assetPath = audioFolderName + "/" + assetPath;
                        }
                        currentAssetTask.execute(getAssets().openFd(assetPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio627256.this.removeDialog(3);
                                    Audio627256.this.fillTrackInfoFields(pendingItem, TrackInfo2.empty());
                                    Audio627256.this.trackInfoScrollY = 0;
                                    Audio627256.this.showingTrackInfo = true;
                                    Audio627256.this.showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }
                HtmlTrackInfoTask currentFileTask = new HtmlTrackInfoTask(cb);
                this.currentTask = currentFileTask;
                currentFileTask.execute(pendingItem.uri);
                return;
            }
            // With no item to fetch, for example after a restore without one, the progress dialog
            // is removed on the next message loop.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio627256.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each section is hidden when its text is null or empty and shown otherwise; headings
     * and dividers follow their text.
     */
    private void prepareTrackInfoDialog() {
        // Works only while the info flag is set and the view exists; each section's visibility is
        // set every time, since the same dialog is reused for different tracks.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView trackTitle = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (trackTitle != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    trackTitle.setText(getString(R.string.track_has_no_title));
                } else {
                    trackTitle.setText(this.trackInfoTitle);
                }
            }
            View artistLabel = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumLabel = this.trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearLabel = this.trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastLabel != null) {
                    shoutcastLabel.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastLabel != null) {
                    shoutcastLabel.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionDivider != null) {
                descriptionDivider.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the new description has been laid out;
                // scrolling earlier could be clamped to the old content height.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio627256.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio627256_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        // Cached view references are dropped so the next start looks them up again; a null title
        // view also lets refreshPlaybackUi replace the title.
        this.trackTitleText = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackItem = null;
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Seeds the manager's shared current playlist with a playlist that carries this screen's name,
     * modes and id, then asks it to expand the resource arrays and save the result; the spinner
     * runs until the expanded or error broadcast.
     */
    private void openPlaylistManager() {
        Intent managerIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627256_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio627256/playlist_48";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.id = getClass().getName();
        Audio627256_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627256_track_files);
        managerIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627256_track_titles);
        managerIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627256_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627256_track_types);
        managerIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627256_playlist.json");
        managerIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards, then scrolls to the
     * saved position and consumes any pending auto-play once the player is known.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio627256));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only when the player is stopped, or paused on another playlist.
                // Example: the player paused on this same playlist keeps its place, yet
                // autoPlayTrack is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending request, the method returns before the auto-play flag is
                // touched.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * The manager reads the playlist from its shared static slot, so that slot is filled before
     * the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627256.PlaylistManager.action.SAVE", null, this, Audio627256_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627256_playlist.json");
        Audio627256_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(managerIntent);
    }

    /**
     * Holds the repeat and shuffle preferences, separate from the activity's own preferences that
     * hold the list position.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored preference wins. Since loadRepeatModePref falls back to OFF when nothing is stored,
     * the playlist and player values are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode currentMode = loadRepeatModePref();
        if (currentMode == null) {
            if (this.playlist != null) {
                currentMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                currentMode = this.audioService.getRepeatMode();
            } else {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }
        return currentMode;
    }

    /**
     * Same order as getCurrentRepeatMode: the stored preference, which falls back to SEQUENTIAL,
     * then the playlist, then the player.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode currentMode = loadShuffleModePref();
        if (currentMode == null) {
            if (this.playlist != null) {
                currentMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                currentMode = this.audioService.getShuffleMode();
            } else {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            // valueOf throws if the stored string is not a RepeatMode constant name.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the index saved by saveListPosition in the activity's own preferences, or to the
     * top if none was saved.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index; commit writes synchronously before the method returns.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible != -1) {
                listIndex = firstVisible;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (!(item == null || (subMenu = item.getSubMenu()) == null)) {
            MenuItem checkedItem = subMenu.findItem(getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) {
                checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getCurrentRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.resumedFromRetain = false;
    }

    private void resetProgressDisplay() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws the bar from the player: a missing player or another playlist gives a disabled bar,
     * zero times and the placeholder title; otherwise the bar is enabled, sized to the duration if
     * prepared, positioned, and the ticker is started while playing.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The player's title is shown only when the title view was not looked up yet, no
                // status was set, or the placeholder is up, so an error message set earlier stays
                // visible.
                if (this.trackTitleText == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is set on each redraw; only moves made by the user seek, and only when
            // this playlist is the one playing, while the elapsed time follows the thumb either
            // way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio627256.this.audioService != null) {
                        if (Audio627256.this.isPlayingThisPlaylist()) {
                            Audio627256.this.audioService.seekTo(progress);
                        }
                        Audio627256.this.setCurrentTimeText(TimeFormatter.format(progress));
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
     * "Playing" here means the player holds this playlist, whatever its state; both the player and
     * the playlist must exist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * player holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri except the recorded bad one; null gives false, so no fetch starts
     * for it.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * A cached file counts only when the cache service is bound, the name is non-empty, and the
     * file exists at the path the service reports.
     */
    private boolean isFileCached(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemFilePath(fileName)).exists();
    }

    /**
     * The status is stored before the view lookup, so comparisons against the placeholder work
     * even when the title view is absent.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(title);
        }
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Stopping needs the time label: it halts the timer and leaves the label visible, so a blink
     * cannot end in the hidden state.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.currentTimeText != null) {
            this.blinkTask.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(timeText);
        }
    }

    /**
     * Sets the playlist's current index, then plays only if the adapter has an item there and the
     * player exists; the player gets the whole playlist and the index in a play intent. When no
     * binding exists yet, the same intent is used to bind, and onServiceConnected redraws the bar.
     */
    private void playTrackAt(int trackIndex) {
        AudioItem itemToPlay = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            itemToPlay = (AudioItem) adapter.getItem(trackIndex);
        }
        if (itemToPlay != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // The title view reference is dropped so the next redraw may put the new track's title
            // in place of the old one.
            this.trackTitleText = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the player on this playlist, prev and next go to the player; otherwise only
                // the playlist cursor moves and the list is redrawn, with no playback started.
                if (isPlayingThisPlaylist()) {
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                // Each tap steps the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627256_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Applies the mode to this playlist and shuffles it when shuffle is turned on; the player's
     * list takes the mode too but is shuffled only when its order differs from this playlist's or
     * this playlist is missing. The choice is then stored and an optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String popupMessage) {
        Playlist serviceList = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !serviceList.hasSameOrder(this.playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (popupMessage != null && popupMessage.length() > 0) {
            showToast(popupMessage);
        }
    }

    /**
     * Shuffle on tints the icon with the accent; every other mode restores the plain icon in the
     * secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            case SHUFFLE:
                indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * The mode goes to the player, the playlist and the preferences, so getCurrentRepeatMode
     * returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String popupMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (popupMessage != null && popupMessage.length() > 0) {
            showToast(popupMessage);
        }
    }

    /**
     * One-track repeat switches to its own icon; all-tracks and one-track use the accent color,
     * off uses the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * Ringtone types are RingtoneManager's ringtone, notification sound and alarm. Live streams
     * cannot be set, and TYPE_RINGTONE also requires hasTelephony to return true.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        AudioItem itemToSet = null;
        // External storage must be mounted first; then the index must be valid and the item
        // non-live before the ringtone service is started with the item, the playlist folder and
        // the type.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    itemToSet = this.playlist.getItem(trackIndex);
                }
                if (itemToSet != null) {
                    if (itemToSet.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", itemToSet);
                        setRingtoneIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        // True when no TelephonyManager is returned or the phone type is anything other than
        // PHONE_TYPE_NONE.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the ringtone, notification and alarm types have names; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Runtime write-settings consent exists only from Android 6.0 (API 23); older versions always
     * report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending pair, then asks for consent; OK opens the system write-settings screen
     * for this app with request code 50, and onActivityResult continues from there, while cancel
     * or dismiss clears the pair.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio627256.this.pendingRequestType = -1;
                        Audio627256.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                        Audio627256.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        Audio627256.this.pendingRequestType = -1;
                        Audio627256.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio627256.this.pendingRequestType = -1;
                Audio627256.this.pendingTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it must tell them apart by the which value
        // (BUTTON_POSITIVE, BUTTON_NEGATIVE).
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestType == -1 || this.pendingTrackIndex == -1)) {
                    requestSetAsPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem item = this.playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when hasTelephony returns true, matching the
            // check in setAsRingtoneOrSound.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        int currentPos = mi.getItemId();
        if (currentPos == -1) {
            return super.onContextItemSelected(mi);
        }
        int groupId = mi.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem trackInfoItem = this.playlist.getItem(currentPos);
                if (trackInfoItem != null) {
                    this.pendingTrackItem = trackInfoItem;
                    // Showing dialog 3 runs onPrepareDialog, which starts the fetch for the stored
                    // item.
                    showDialog(3);
                }
            }
            return true;
        }
        Intent serviceIntent = null;
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    // For the set-as actions, write-settings consent is checked first, and only
                    // then the storage permission inside requestSetAsPermission.
                    if (canWriteSettings()) {
                        requestSetAsPermission(1, currentPos);
                        break;
                    }
                    requestWriteSettingsPermission(1, currentPos);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsPermission(2, currentPos);
                        break;
                    }
                    requestWriteSettingsPermission(2, currentPos);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsPermission(3, currentPos);
                        break;
                    }
                    requestWriteSettingsPermission(3, currentPos);
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(currentPos);
                        if (selectedItem != null) {
                            String shareText = getListeningToText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppIconHelper.getAppName(this, this.appNameResId));
                            }
                            serviceIntent = new Intent("android.intent.action.SEND");
                            serviceIntent.setType("text/plain");
                            serviceIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (serviceIntent != null) {
                        startActivity(serviceIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(currentPos);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Two ids are drawn so the play and load PendingIntents differ in request
                        // code and do not replace each other.
                        int pendingIntentId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String itemTitle = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", currentPos);
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627256_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio627256_PlaylistManager.createLoadIntent(this, "Audio627256_playlist.json");
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        if (pi != null) {
                            // A bound cache service downloads directly with the play PendingIntent
                            // to fire afterwards; otherwise the same request goes out as a
                            // DOWNLOAD intent with auto-play set.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(item.uri, false, true, pi);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(currentPos);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            // Without a bound cache service, a DOWNLOAD intent with auto-play off
                            // is sent instead of queueing.
                            this.audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(currentPos);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(currentPos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // player holds.
                if (this.audioService != null && this.playlist != null && isPlayingThisPlaylist() && this.playlist.isCurrentIndex(currentPos)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && isPlayingThisPlaylist() && this.playlist.isCurrentIndex(currentPos)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Resets the row's stored progress to zero; when it is the playing track, the
                // player also seeks to the start. The list is redrawn only if something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (isPlayingThisPlaylist() && this.playlist.isCurrentIndex(currentPos)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(currentPos), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(currentPos), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(currentPos);
                    if (item != null) {
                        // Deletion goes through the bound cache service, or else through a DELETE
                        // intent carrying the item's uri.
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(mi);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One Toast is reused, so quick mode changes replace its text instead of queueing several
     * toasts.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Carries the player's current track and state over to a freshly loaded playlist.
    private void syncPlaylistFromService(Playlist targetList) {
        // Runs only with both a player and a target list; when the player's list does not match
        // this playlist but is the same playlist, its current index is carried over, and the
        // target then receives the player's state and is handed to the player.
        if (this.audioService != null && targetList != null) {
            Playlist playerList = this.audioService.getPlaylist();
            if (playerList != null) {
                Playlist.prepare();
                if (!playerList.matches(this.playlist)) {
                    if (!playerList.isSamePlaylist(targetList)) {
                        return;
                    }
                    int fromCurrentTrack = playerList.getCurrentIndex();
                    // The player's index is trusted only while its item is still the player's
                    // current item; otherwise the item is looked up in the target, first as an
                    // item and then by uri. Example: index 3 now holding another track leads to
                    // indexOf finding the track's new index.
                    if (fromCurrentTrack == -1 || !AudioItem.areSame(playerList.getItem(fromCurrentTrack), this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            fromCurrentTrack = targetList.indexOf(currentAudioItem);
                            if (fromCurrentTrack == -1) {
                                fromCurrentTrack = targetList.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            fromCurrentTrack = -1;
                        }
                    }
                    // An index of -1, or one outside the target, leaves the target's current index
                    // as it was.
                    if (targetList.isValidIndex(fromCurrentTrack)) {
                        targetList.setCurrentIndex(fromCurrentTrack);
                    }
                }
                targetList.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(targetList);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it remembers the
     * request, and onCreateOptionsMenu shows the spinner once the item is there.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshActionPending = false;
            return;
        }
        this.refreshActionPending = true;
    }

    /**
     * Collapses the action view if the item exists and always clears the pending flag, so a later
     * menu rebuild does not show the spinner again.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshActionPending = false;
    }
}
