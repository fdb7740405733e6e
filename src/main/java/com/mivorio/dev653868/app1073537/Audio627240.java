/*
 * Shows one audio playlist as a list with transport controls, driving playback through a bound
 * AudioService and tracking per-track downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or obtained from Audio627240_PlaylistManager, which
 * answers LOAD and EXPAND commands by local broadcast and hands its result over through a static
 * slot. The service reports state, position, now-playing text and errors by local broadcast,
 * backed by a one-second position poll while playing. Shuffle and repeat choices are stored in
 * shared preferences. onCreate picks the playlist source, onStart binds the services and registers
 * receivers, and onStop undoes that.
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

public class Audio627240 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Codes 1 to 3 serve twice: as the request code passed to requestPermissions, and as the
     * pending action that setAudioWithStoragePermission and onRequestPermissionsResult map back to
     * a RingtoneManager type. Code 50 tags the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_PERMISSION_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Set in onCreate. All three receivers of this activity are registered through it, so they
     * hear only broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list the adapter shows. It stays null until onCreate builds one or the playlist manager
     * delivers one. In onServiceConnected it is swapped for the service's own instance when both
     * describe the same playlist, and most handlers check it for null first.
     */
    private Playlist playlist;
    int appNameId = -1;
    /**
     * needRefreshAction keeps the refresh menu item in onCreateOptionsMenu. playlistExpandable
     * selects loading through the playlist manager and saving in onStop. Both go into the instance
     * bundle, so a recreated activity keeps the menu consistent while a load is still running.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Set true when the activity is retained across a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * Remembers that the refresh spinner should be running while no refresh menu item exists yet.
     * onCreateOptionsMenu starts the spinner when it finds this flag set.
     */
    private boolean progressRunning;
    private static boolean monetizationEnabled = true;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * accentColorCode colours the transport buttons and time labels. tintColor is the secondary
     * colour for shuffle and repeat while they are off. applyThemeColors replaces both initial
     * values at the end of onCreate, and again when the toolbar swatch is ready.
     */
    private int accentColorCode = -536870913;
    private int tintColor = -536870913;
    private static ActivityHelper activityHelper = new ActivityHelper();
    private AudioService audioService;
    /**
     * serviceBound follows the player connection. serviceBinding marks that bindService was
     * already called, so a second onStart before the connection arrives does not bind again.
     * onStop clears both together.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Mirror of the text last written to the title view. It is saved in the bundle and compared
     * with the no_track string to decide whether later updates may overwrite the title or blank
     * it.
     */
    private String statusText;
    /**
     * These flags gate the context and options menu entries. None is reassigned in this class, so
     * the entries appear whenever their other conditions hold.
     */
    private boolean showSetRingtoneItem = true;
    private boolean showSetNotificationItem = true;
    private boolean showSetAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenuItem = true;
    /**
     * The chosen sound-type action and row, carried across the permission round trips. A value of
     * -1 in either means nothing is pending, and every result path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Each receiver field is null while unregistered. onStart uses that to register each receiver
     * once; onStop, or onDestroy for the playlist manager receiver, unregisters it and nulls the
     * field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blinking elapsed-time label; timeBlinker flips it on every tick.
     */
    private boolean timeBlinkVisible = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSession pendingLoadHolder;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread after the current callback returns. Dialog changes from onPrepareDialog and
     * from the info callbacks are deferred through it.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the view inflated for dialog 2. onPrepareDialog reuses it to fill the info fields, and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * State of the track-info dialog. showingTrackInfo is true while dialog 2 is open, and the
     * text fields hold what it displays. All of them are written to the bundle, so the dialog can
     * be refilled after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingInfoItem is the track whose info is being fetched behind progress dialog 3, and
     * infoTask is that fetch. Both are cleared when the result is shown or the fetch is cancelled.
     */
    AudioItem pendingInfoItem;
    MetadataTask infoTask;
    /**
     * isDifferentFromLastHtml compares a live stream's uri with this value; an equal value makes
     * the info dialog open with empty info instead of starting a fetch. The value is kept across
     * recreation through the bundle.
     */
    volatile String lastMetadataHtml;

    /**
     * Started once the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation read in onCreate; it stays -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Row to start playing, read from the AutoPlayTrack launch extra on a fresh start; -1 means
     * none. It is used once, by whichever of onServiceConnected or refreshPlaylistView first runs
     * with both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Flashes the elapsed-time label while playback is paused. It is started on the Paused state
     * and stopped by stopTimeBlink, which leaves the label visible. Each tick shows the label when
     * the flag is true and hides it otherwise, then flips the flag, so visibility alternates from
     * tick to tick.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position once a second. It reschedules itself only while the
     * service reports playing, so the chain ends by itself after a pause or stop. updatePlaybackUi
     * starts it again, including when the Playing broadcast arrives. A position of -1 from the
     * service is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Either can be null before the service connects or after onStop; a null seek bar also
            // ends the chain.
            if (audioService == null || seekBar == null) {
                return;
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Records the text in statusText even when no view is found, so the bundle still carries it.
     * The view is looked up lazily; onStop and playTrackAt clear the cached reference to force a
     * fresh lookup.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the elapsed-time view once and caches it; does nothing if the layout lacks it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time label.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Rebuilds the whole control strip from the service. The active branch runs only when the
     * service is bound and holds this activity's playlist; in every other case the strip is reset
     * to idle. For example, while another screen's playlist is playing, the seek bar is disabled
     * and the title reads no_track. The seek bar is looked up on each call because onStop drops
     * the cached reference.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Before the service is prepared no duration is known, so only the progress is
                // cleared and the maximum keeps its previous value.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when nothing useful is shown yet,
                    // so a broadcast text or error message already on screen is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The same variable is reused for the duration; -1 means unknown and shows
                    // 0:00.
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTime(TimeFormatter.format(pos));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the position poll, which lapses on its own once the service stops
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call. Only drags by the user
                // seek, and only while the service holds this playlist; the elapsed label follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // The rows are rebound so they reflect that nothing from this playlist is active.
                RecyclerView.Adapter ra = recyclerView.getAdapter();

                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause wins only when it is requested and the
     * service holds this playlist, so a call with true while another list plays still shows play.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connect, the service instance is taken from the binder, the strip is refreshed, and the
     * two playlists are reconciled. If the service has no tracks it takes this activity's list,
     * with autoplay off. If it already holds the same playlist, the activity adopts the service's
     * instance so its current row and order match what is playing. Otherwise the service keeps its
     * own list. A pending AutoPlayTrack row is then started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Every later use of audioService in this callback checks it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Keeps the adapter and the field on the same adopted instance.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // Unlike refreshPlaylistView, this path starts the requested row without checking
                // whether the service is already playing something. Both paths clear the request,
                // so it fires once.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed here because the mode getters can fall back to values held by
            // the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, which lets
            // playTrackAt bind again through its !serviceBound branch.
            serviceBound = false;
        }
    };

    /**
     * Handles broadcasts from the audio service. Each one is ignored unless the service holds this
     * activity's playlist, so playback started from another screen leaves this strip alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant: valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Playing refreshes the full strip, which also restarts the position poll.
                    // Paused shows play and starts the blinking label. Stopped zeroes the progress
                    // and blanks the title unless it reads no_track. Preparing shows the service's
                    // now-playing text and the pause button before playback begins.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // After any state change the rows are rebound against the new state.
                RecyclerView.Adapter ra = recyclerView.getAdapter();

                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the extra, defaulting to 0 when absent, and is shown
                    // without querying the service.
                    int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes no_track. When the service is stopped and the
                // title shows something other than no_track, the new text gives way to an empty
                // title, matching the Stopped case. With title Song and text X the title becomes
                // empty; with title no_track it becomes X.
                String text = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it was.
                String error = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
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

    /**
     * Handles results from the playlist manager. This receiver stays registered from onStart until
     * onDestroy, so results that arrive while the activity is stopped still update the playlist.
     * LOADED and EXPANDED install the manager's playlist, NOT_LOADED starts an expansion from the
     * resource arrays, and EXPANDED or the ERROR_EXPANDING status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.Audio627240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service list is refreshed afterwards
                // only if it is empty or is the list this activity showed before the load.
                boolean syncService = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSamePlaylist(playlist)) {
                        syncService = true;
                    }
                }

                // The modes are read before the playlist is replaced, then copied onto the loaded
                // list, so the list carries the current shuffle and repeat choices rather than any
                // it was stored with.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager publishes its result in a static slot; a null slot means there is
                // nothing to install.
                Playlist ex = Audio627240_PlaylistManager.getLoadedPlaylist();
                if (ex != null) {
                    playlist = ex;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Passes the new list to the service, keeping the playing track's position
                    // when the service holds the same playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // LOADED writes the installed list back to file at once. The EXPANDED branch
                    // does not, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylistToFile();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the strip and resumes the blinking label if the service is paused
                    // on this playlist, as onServiceConnected does.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev653868.app1073537.Audio627240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is built by expanding the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev653868.app1073537.Audio627240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSamePlaylist(playlist)) {
                        syncService = true;
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist ex = Audio627240_PlaylistManager.getLoadedPlaylist();
                if (ex != null) {
                    playlist = ex;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not the manager published a playlist.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev653868.app1073537.Audio627240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.mivorio.dev653868.app1073537.Audio627240.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; a status that names no constant would make valueOf
                // throw.
                String statusString = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                // Only an expansion failure needs handling here, to stop the spinner that
                // expandPlaylist started.
                switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the current track position when it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist p = audioService.getPlaylist();
        // Both callers set the field playlist to newPlaylist before calling, so the matches test
        // compares the service's list with the incoming one. If they differ and are not the same
        // playlist, the service keeps playing its own list and nothing is handed over.
        if (p != null) {
            Playlist.prepare();
            if (!p.matches(playlist)) {
                if (!p.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Finds the service's current track in the new list. The old current index is kept
                // when it still points at that track; otherwise the track is looked up by
                // equality, then by uri. For example, if the old index is -1 and the playing
                // track's uri sits at position 5 of the new list, position 5 becomes current. If
                // the track is not found, the new list's index is left untouched.
                int index = p.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        index = newPlaylist.indexOf(ai);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(ai.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The new list takes over the service's playback state before it is handed to the
            // service.
            newPlaylist.playerState = audioService.getState();
        }
        // When the service has no list at all, the new list is handed over directly.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour. Any other mode
     * restores the plain shuffle drawable in the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffle.setColorFilter(accentColorCode, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Applies the mode to both the activity's list and the service's list, shuffling each when
     * shuffle is switched on, then stores the choice so getShuffleMode returns it from now on. A
     * null or empty message suppresses the toast, which is what the options-menu callers pass.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msgId) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;

        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the activity's
                // list, so a list already in the same order is not shuffled again.
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (msgId != null && msgId.length() > 0) {
            showToast(msgId);
        }
    }

    /**
     * Repeat-one and repeat-all are drawn in the accent colour with their own drawables. Off and
     * any other value use the plain repeat drawable in the secondary tint. The SRC_IN filter set
     * after the switch replaces any filter set inside it.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color = tintColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    color = accentColorCode;
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    color = accentColorCode;
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter, while the activity's list is updated
     * directly. The preference written here is what getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgId) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (msgId != null && msgId.length() > 0) {
            showToast(msgId);
        }
    }

    /**
     * One Toast is created lazily and reused, with its text replaced on each call; empty messages
     * are ignored.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only for a non-null string that differs from lastMetadataHtml; null counts as not
     * different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastMetadataHtml);
    }

    /**
     * Static and given the activity, because CacheSyncTask calls it from its background thread. It
     * returns false when the cache service is not connected or the key is empty; otherwise the
     * cache service turns the key into a path, which is checked on disk.
     */
    private static boolean fileExists(Audio627240 activity, String key) {
        return activity.audioCacheService != null && key != null && key.length() > 0
                && new File(activity.audioCacheService.getItemFilePath(key)).exists();
    }

    /**
     * Once the cache service connects, it is pointed at its cache file and a second cache file is
     * merged in. CacheSyncTask starts only after both calls have returned.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCachedFile("Audio627240_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio627240.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the connection also drops any pending cache load session.
            cacheServiceBound = false;
            pendingLoadHolder = null;
        }
    };

    /**
     * The list's scroll position is saved on every pause so that restoreListPosition can return to
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * The playlist manager receiver is unregistered here rather than in onStop, so load results
     * can still arrive while the activity is stopped. The info fetch is cancelled because its
     * callback posts dialog work for this activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Saves what the info flow needs after recreation: a fetch in progress, through its Parcelable
     * item, and an open info dialog with its texts and scroll offset. The offset is read only
     * while the dialog is showing; otherwise the bundle gets no offset.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        bundle.putString("LastBad7Html", lastMetadataHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // progressRunning is saved under StartProgressWhenActionReady, so a spinner requested
        // before the menu existed is started by the recreated activity's onCreateOptionsMenu.
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Binds both services and registers the receivers each time the activity becomes visible,
     * mirroring onStop. The cache service is also started, so it keeps running after this activity
     * unbinds from it.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop nulls the audio and
        // ringtone receivers when it unregisters them.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627240.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet; in that case the strip shows the idle state until
        // onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves a manager-loaded playlist unless a save is already running, cancels
     * the cache sync, unbinds both services and unregisters the audio and ringtone receivers. The
     * cached title and seek bar views are dropped so the next update looks them up again, and the
     * pending spinner flag is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio627240_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Created in onCreate; many handlers call recyclerView without a null check, so they rely on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Builds the controls and the list, restores saved state, then picks the playlist source. If
     * the manager is idle, an expandable playlist is requested with a LOAD command whose result
     * arrives in PlaylistManagerReceiver, and any other playlist is built at once from the
     * resource arrays. If the manager is already loading, only the refresh flags are set, and the
     * spinner shows while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio627240_activity_title);

        // The control strip is inflated from its stub before any of its buttons are looked up
        // below.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // A fixed size lets the RecyclerView skip relayout when item contents change but the
        // view's own size does not.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share text falls back to the app name it identifies.
        if (appNameId == -1) {
            appNameId = AppIconHelper.getAppNameResId(this);
        }

        boolean gettingInfo = false;
        boolean showingInfo = false;

        // Restore saved state
        if (savedInstanceState != null) {
            // These two restored flags also set the LOAD request's maximum age to 0 further down.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;

            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingInfoItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreating the activity after
        // a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, isExpandable inspects the track-type and file arrays to choose
        // between a manager-loaded playlist and one built directly.
        if (!Audio627240_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio627240_track_types, R.array.Audio627240_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 60 * 60 * 24 * 1000 = 86,400,000, sent as
                // MAX_AGE_MILLISECS with the LOAD command.
                long maxAge = 60 * 60 * 24 * 1000;
                if (showingInfo || gettingInfo) {
                    maxAge = 0;
                }
                Intent i = new Intent("com.mivorio.dev653868.app1073537.Audio627240.PlaylistManager.action.LOAD", null, this, Audio627240_PlaylistManager.class);
                i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627240_playlist.json");
                i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(i);
			} else {
                // The directly built list is named Audio627240/playlist_26, marked automatic,
                // given the stored modes and identified by the activity's class name;
                // refreshPlaylistView then attaches it to the adapter.
                Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
                ex.name = "Audio627240" + "/" + "playlist_26";
                ex = ex.addTracks(this, R.array.Audio627240_track_files, R.array.Audio627240_track_titles, R.array.Audio627240_track_descriptions, R.array.Audio627240_track_types);
                ex.kind = Playlist.PlaylistKind.AUTOMATIC;
                ex.shuffleMode = getShuffleMode();
                ex.repeatMode = getRepeatMode();
                ex.id = this.getClass().getName();
                playlist = ex.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation they already came from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio627240_track_types, R.array.Audio627240_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion means a refresh is in progress. startRefreshSpinner only records
            // the request until the menu exists.
            if (Audio627240_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Determine which way we're rotated
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the text colour from the toolbar theme;
        // onToolbarSwatchReady repeats the call with the swatch colour later.
        applyThemeColors(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * A colour of -1 means no swatch colour; otherwise the control strip gets the toolbar colour
     * as its background. The text colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarTextBodyColor) {
        if (toolbarPrimaryColor != -1) {
            toolbarColor = toolbarPrimaryColor;

            LinearLayout tb = (LinearLayout)findViewById(R.id.music_controls);
            if (tb != null) {
                tb.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarTextBodyColor);
    }

    /**
     * A colour of -1 is resolved from the toolbar theme attribute; if the theme lacks that
     * attribute, the previous accent colour stays. The tint is derived from the accent as the
     * theme's secondary text colour, or equals the accent when the attribute is missing. Shuffle
     * and repeat get the tint here; updateShuffleIcon and updateRepeatIcon switch them to the
     * accent while a mode is on.
     */
    private void applyThemeColors(int toolbarTextBodyColor) {
        if (toolbarTextBodyColor == -1) {
            int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleResId != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarStyleResId));
                toolbarTextBodyColor = color;
                accentColorCode = color;
            }
        } else {
            accentColorCode = toolbarTextBodyColor;
        }

        tintColor = accentColorCode;
        int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarStyleResId), accentColorCode);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColorCode, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColorCode, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColorCode);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColorCode);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColorCode, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColorCode, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColorCode);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627240_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the two managed dialogs. Dialog 2 shows track info in an inflated view, and both ways
     * of closing it clear showingTrackInfo so a closed dialog is not restored. Dialog 3 is an
     * indeterminate progress dialog shown while info is fetched; onPrepareDialog starts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh dialog and prepares a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including when it is restored after recreation.
     * For dialog 2 it copies the stored texts into the view; for dialog 3 it starts the info fetch
     * that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled when the dialog is not meant to be showing or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty title falls back to a placeholder string. The artist, album, year,
                // stream and description sections below are each hidden, together with their
                // heading and divider, when empty.
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            final ScrollView scrollView;
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out; a
                        // ScrollView clamps scrollTo to its current content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // The item is captured in a final local for the callbacks. A null item means there is
            // nothing to fetch, and an error is shown instead.
            final AudioItem ai = pendingInfoItem;
            if (ai != null) {
                // Live streams are queried by ShoutcastInfoTask unless their uri equals
                // lastMetadataHtml, in which case the dialog opens at once with empty info.
                if (ai.type.isLiveStream()) {
                    if (!isDifferentFromLastHtml(ai.uri)) {
                        showTrackInfoDialog(ai, TrackInfo2.empty());
                    } else {
                        pendingInfoItem = ai;

                        MetadataTask.Callbacks cb = new MetadataTask.Callbacks() {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 info) {
                                showTrackInfoDialog(ai, info);
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(cb);
                        this.infoTask = task;
                        task.execute(ai.uri);
                    }
                } else {
                    pendingInfoItem = ai;

                    MetadataTask.Callbacks cb = new MetadataTask.Callbacks() {
                        @Override
                        public void onTrackInfoReady(TrackInfo2 info) {
                            showTrackInfoDialog(ai, info);
                        }
                    };

                    // Bundled assets are read through a file descriptor; other items are read from
                    // their uri by HtmlTrackInfoTask.
                    if (ai.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(cb);
                        this.infoTask = task;
                        try {
                            String fileName = ai.uri;
                            // The asset path is the playlist folder plus the uri, or the uri alone
                            // when the folder is empty: uri a.mp3 in folder
                            // Audio627240/playlist_26 becomes Audio627240/playlist_26/a.mp3. The
                            // default folder is used when there is no playlist.
                            String folder = playlist != null ? playlist.folder : "Audio627240" + "/" + "playlist_26";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch clears the fetch state and shows an error.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                // Posted, so that the progress dialog is removed after this
                                // prepare call has returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (!Audio627240.this.isFinishing()) {
                                            new AlertDialog.Builder(Audio627240.this)
                                                    .setMessage(R.string.error_getting_track_info)
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .create()
                                                    .show();
                                        }
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(cb);
                        this.infoTask = task;
                        task.execute(ai.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            if (!Audio627240.this.isFinishing()) {
                                new AlertDialog.Builder(Audio627240.this)
                                        .setMessage(R.string.error_getting_track_info)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create()
                                        .show();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then does the dialog work on the handler's thread, whatever
     * thread the callback ran on. With real stream info, the title becomes the track title, a
     * blank line and the current song, and a five-line summary lists online status, listeners,
     * peak, maximum and bitrate. With empty info only the track title and description remain.
     * Artist, album and year are always cleared.
     */
    private void showTrackInfoDialog(final AudioItem ai, final TrackInfo2 mp3Info) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String lineSep = System.getProperty("line.separator");

                    String shoutcastInfo = "";
                    // Empty info is recognised by reference comparison with TrackInfo2.empty().
                    if (mp3Info != null && mp3Info != TrackInfo2.empty()) {
                        trackInfoTitle = mp3Info.getSongTitle().length() > 0
                                ? ai.title + lineSep + lineSep + mp3Info.getSongTitle() : ai.title;
                        // A non-zero status picks the online text.
                        String summary = getString(mp3Info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        summary += getString(R.string.metadata_current_listeners, mp3Info.currentListeners, mp3Info.uniqueListeners) + lineSep;
                        summary += getString(R.string.metadata_peak_listeners, mp3Info.peakListeners) + lineSep;
                        summary += getString(R.string.metadata_max_listeners, mp3Info.maxListeners) + lineSep;
                        summary += getString(R.string.metadata_bitrate, mp3Info.bitrate);
                        shoutcastInfo = summary;
                    } else {
                        trackInfoTitle = ai.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;

                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(ai.uri);
                }
            });
        }
    }

    private boolean autoPlayPending;

    /**
     * Attaches the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll. A pending AutoPlayTrack row starts only when the service is stopped, or paused
     * on a different playlist, so a launch with a row while something plays does not interrupt it.
     * The request is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter raw = recyclerView.getAdapter();
        if (raw == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627240));
        } else {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The static slot is first
     * seeded with a list built without tracks that carries the name, kind, current modes and id.
     * The manager is asked to save to the same file afterwards and answers with EXPANDED or an
     * ERROR status, both of which stop the spinner started here.
     */
    void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev653868.app1073537.Audio627240.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627240_PlaylistManager.class);
        Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
        ex.name = "Audio627240" + "/" + "playlist_26";
        ex.kind = Playlist.PlaylistKind.AUTOMATIC;
        ex.shuffleMode = getShuffleMode();
        ex.repeatMode = getRepeatMode();
        ex.id = this.getClass().getName();
        Audio627240_PlaylistManager.setLoadedPlaylist(ex.build());
        i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627240_track_files);
        i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627240_track_titles);
        i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627240_track_descriptions);
        i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627240_track_types);
        i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627240_playlist.json");
        i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshSpinner();
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position
        // starts that row.
        if (index < 0) {
			return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in the activity's own preferences,
     * together with the playlist's player state and current row.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int completeIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (completeIndex == RecyclerView.NO_POSITION) {
            completeIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", completeIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Checks in order before delegating to SetRingtoneService: external storage mounted, a
     * playlist, a valid row, not a live stream, and telephony when a ringtone is asked for. Each
     * failure shows a toast, naming the sound type where it applies, and stops.
     */
    private void setAudioAs(int track, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(track)) {
                item = playlist.getItem(track);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
                i.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", type);
                startService(i);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Callers pass only the three RingtoneManager types handled above.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so no runtime check
     * exists and true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lower-cases the prefix and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The index is applied to the activity's list and resolved through the adapter, so it is an
     * adapter position. Nothing happens unless the service reference exists; then the list is
     * handed over and a play command carrying the index is sent. When the connection flag is down
     * but the reference is kept, as after onServiceDisconnected, the service is bound again
     * instead of the strip being refreshed.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter ra = recyclerView.getAdapter();
        AudioItem item = null;

        if (ra != null) {
            item = (AudioItem) ((PlaylistAdapter)ra).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
                startService(playIntent);

                // The title view is dropped so that setTrackTitle looks it up again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A missing telephony manager counts as telephony present. A phone type of PHONE_TYPE_NONE, as
     * on devices without a phone radio, hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        int networkType = tm.getPhoneType();
        return networkType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True when the service holds the same playlist as this activity, whatever its playback state;
     * a stopped service on this list still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            playing = playlist.isSamePlaylist(p);
        }

        return playing;
    }

    /**
     * Checks the radio entries that match the stored modes. SEQUENTIAL checks shuffle off and any
     * other shuffle value checks on; repeat checks off unless one track or all tracks is set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                MenuItem subItem = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem subItem = null;
                int subItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the write-settings screen, the pending action resumes only if the permission
     * is now granted and both pending values are set. If the permission is still missing, the
     * pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the transport buttons. Play hands the list to the service and starts the list's
     * current row, or row 0 without a list. Previous and next send rewind or skip to the service
     * when it holds this playlist; otherwise they only move the list's own cursor and rebind the
     * rows. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * A named preference file shared by the mode getters and setters, separate from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because loadSavedRepeatMode defaults to OFF when nothing is
     * stored, the fallback to the playlist, then the service, then OFF is reached only when no
     * preference object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Uses the same order of sources as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // setRepeatMode stores name(), which valueOf reads back; a stored string that names no
            // constant would make valueOf throw IllegalArgumentException.
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * The current list is published through the manager's static slot before the SAVE command is
     * sent. The command names the same file that LOAD and EXPAND use.
     */
    void savePlaylistToFile() {
        Intent i = new Intent("com.mivorio.dev653868.app1073537.Audio627240.PlaylistManager.action.SAVE", null, this, Audio627240_PlaylistManager.class);
        i.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627240_playlist.json");
        Audio627240_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * The menu group encodes the action and the item id encodes the row: 6 track info, 1 ringtone
     * (only with telephony), 2 notification, 3 alarm, 4 share. Long-pressing row 4 and choosing
     * alarm yields group 3, item 4, which onContextItemSelected decodes. Nothing is added for an
     * invalid row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem ai = playlist.getItem(index);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showSetRingtoneItem && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showSetNotificationItem) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showSetAlarmItem) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group and row written by onCreateItemContextMenu. Groups 11 to 19 cover cache
     * and playback commands. Each handled group returns true even when its checks let nothing
     * happen; unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    if (showSetRingtoneItem) {
                        // Sound actions need write-settings permission first, then storage
                        // permission, and only then call setAudioAs. A missing permission starts
                        // the matching request, and the action resumes from its result callback.
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(REQUEST_CODE_PERMISSION_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (showSetNotificationItem) {
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (showSetAlarmItem) {
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(REQUEST_CODE_PERMISSION_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (showShareItem) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(trackIndex);
                            if (ai != null) {
                                // The share text is built from the item's title, artist, album,
                                // year and remote uri, with the app name as the fallback.
                                String shareText = buildNowPlayingText(ai);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppIconHelper.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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

                case 6:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            // Showing dialog 3 triggers onPrepareDialog, which reads
                            // pendingInfoItem and starts the fetch.
                            pendingInfoItem = ai;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                            // Download and play: a PLAY command for this row is wrapped in a
                            // PendingIntent and handed to the cache service as the autoplay intent
                            // of the download. The command carries the playlist id, the manager's
                            // action prefix, the title and a pending LOAD command for the playlist
                            // file.
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String title = ai.title;

                            Intent i = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
                            i.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                i.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", p.id);
                            }
                            i.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627240_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                i.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
                            }
                            Intent pi = Audio627240_PlaylistManager.createLoadIntent(this, "Audio627240_playlist.json");
                            // Separate request codes from IdGenerator keep the two PendingIntents
                            // distinct; PendingIntents for equal intents with the same request
                            // code resolve to the same instance.
                            i.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), pi, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, i, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(ai.uri, false, true, pendingIntent);
                                } else {
                                    // Without a connected cache service, the same download and
                                    // autoplay intent are sent as a DOWNLOAD command.
                                    Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", ai.uri);
                                    cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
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
                    // Queues a download without playing, for cacheable items that are not live
                    // streams.
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(ai.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", ai.uri);
                                cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the connected cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only on the row the service is currently playing from
                    // this list.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 18:
                    // Resets a track's progress; the current row of the playing list is also
                    // sought back to 0. The rows are rebound only when a reset was applied.
                    if (audioService != null && playlist != null) {
                        boolean remove = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            }

                            remove = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            remove = true;
                        }

                        if (remove) {
                            RecyclerView.Adapter ra = recyclerView.getAdapter();
                            if (ra != null) {
                                ra.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Deletes the cached file, either through the connected service or with a
                    // DELETE command.
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(ai.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", ai.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);

    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with what the
     * service is playing, off the main thread. The activity reference must be assigned before
     * execute. The result is a Boolean telling whether any record changed; onPostExecute rebinds
     * the rows only then, and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio627240 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean result = false;

            // Nothing is synced without a playlist and a connected cache service. The first loop
            // also updates play states when the audio service is bound; the second only checks
            // completeness.
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepCache = CacheSettings.isCacheAvailable();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem playlistItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Sync state with the playlist being played
                    int count = playlist.size();
                    // The loop checks isCancelled on every row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }

                        String url = ai.uri;

                        boolean hit = ai.isSameAs(playlistItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            // A complete record is downgraded when caching is unavailable or its
                            // file is gone. A downloaded but incomplete record becomes complete if
                            // the file exists and caching is available, and is reset to NONE
                            // otherwise.
                            if (item.complete) {
                                if (!(keepCache && Audio627240.fileExists(activity, item.fileName))) {
                                    activity.audioCacheService.setItemComplete(url, false);
                                    result = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCache && Audio627240.fileExists(activity, item.fileName)) {
                                    activity.audioCacheService.setItemComplete(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // With auto-download on, queued records of cacheable non-live items
                            // are queued again. Records still marked playing or streaming but not
                            // current are set to STOPPED. If the cache shows row 2 playing while
                            // the service plays row 5 of this list, row 2 becomes STOPPED and row
                            // 5 is set below to PLAYING or STREAMING.
                            if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                if (ai.isCacheable() && !ai.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(ai.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !hit)) {
                                // If I am playing and I am not the current track
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The current row takes the service's state: streaming or playing while it
                        // plays, paused while paused. A stopped service leaves the record as it
                        // is.
                        if (playlistIsPlaying && hit) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only completeness is reconciled, by the same
                    // rules as above.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }

                        String url = ai.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            if (item.complete) {
                                if (!(keepCache && Audio627240.fileExists(activity, item.fileName))) {
                                    activity.audioCacheService.setItemComplete(url, false);
                                    result = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCache && Audio627240.fileExists(activity, item.fileName)) {
                                    activity.audioCacheService.setItemComplete(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast and the unboxing hold.
            Boolean update = (Boolean)result;
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * There is nothing to stop if the time label was never looked up. The label is made visible
     * afterwards because the blinker may have stopped on a hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker == null || currentTimeView == null) {
            return;
        }

        timeBlinker.stop();

        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * With the refresh item present, its action view is expanded as a spinner. Without it,
     * progressRunning records the request so that onCreateOptionsMenu can start the spinner once
     * the menu exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and always clears the pending request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

	private MenuItem refreshMenuItem;

    /**
     * Share is pinned to the toolbar with its icon, or removed. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier starts now that the item exists.
     * Otherwise refreshMenuItem is cleared so the spinner helpers skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Shuffle entries change the mode but leave handled false, so the superclass also receives
     * them; repeat entries count as handled only with a playlist. Share prefers the service's
     * now-playing text plus a remote item's uri, then the playlist's current item, then the app
     * name. Refresh saves the scroll position and starts an expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(ai);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppIconHelper.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the title followed by whichever of artist, album and year exist, in parentheses and
     * separated by commas, then a remote item's uri after a space. Title T, artist A and year Y
     * give T (A, Y). Without a title the uri alone is used. The result is always wrapped in the
     * listening_to format string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String shareText = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = ai.artist != null && ai.artist.length() > 0;
                boolean hasAlbum = ai.album != null && ai.album.length() > 0;
                boolean hasYear = ai.year != null && ai.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    shareText = title + " (";
                    if (hasArtist) {
                        shareText += ai.artist;
                        if (hasAlbum) {
                            shareText += ", " + ai.album;
                        }
                        if (hasYear) {
                            shareText += ", " + ai.year;
                        }
                    } else if (hasAlbum) {
                        shareText += ai.album;
                        if (hasYear) {
                            shareText += ", " + ai.year;
                        }
                    } else if (hasYear) {
                        shareText += ai.year;
                    }
                    shareText += ")";
                } else {
                    shareText = title;
                }
                if (ai.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += ai.uri;
                }
            } else if (ai.uri != null && ai.uri.length() > 0) {
                shareText = ai.uri;
            }
        }

        return this.getString(R.string.listening_to, shareText);
    }

    private int toolbarColor;

    /**
     * Remembers the action and row, then explains the need in a dialog. OK opens the system
     * write-settings screen for this package, and the answer arrives in onActivityResult with code
     * 50. Cancel or dismissal forgets the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                        startActivityForResult(i, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Records the action first so the permission callbacks can find it. Without storage
     * permission, a rationale dialog or a direct request follows, with the action's code as the
     * request code. With the permission, the sound is set at once and the pending values are
     * cleared.
     */
    private void setAudioWithStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code is the requestCode recorded above, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio627240.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_PERMISSION_SET_RINGTONE:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_PERMISSION_SET_ALARM_SOUND:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the request code back to a sound type and uses the row stored when the request started.
     * A denied or empty result does nothing. The pending values are cleared after every result,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case REQUEST_CODE_PERMISSION_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

}
