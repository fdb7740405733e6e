/*
 * Shows a playlist of audio tracks taken from resource arrays and drives a bound AudioService for
 * playback and a bound AudioCacheService for downloads, with play, pause, skip, seek, shuffle and
 * repeat controls. The playlist is either built at once in onCreate or delivered later by
 * Audio627344_PlaylistManager through local broadcasts. PlaylistManagerReceiver passes those
 * results on to the service through syncServicePlaylist and to the list through refreshAdapter.
 * Playback changes come back through AudioServiceReceiver and the serviceConnection callback into
 * updatePlaybackUi, which repaints the seek bar, times, title and play/pause buttons. Bindings and
 * receivers are set up in onStart and released in onStop, except the playlist receiver, which
 * stays until onDestroy. Row context menus set system sounds after a write-settings check followed
 * by a storage check, share tracks, open track-info dialogs and manage cached downloads.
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

/**
 * The activity passes itself to PlaylistAdapter as the row-click listener and as the context-menu
 * listener, and to the control buttons as their click listener, so all three callbacks arrive on
 * this one instance and share its playlist and service fields.
 */
public class Audio627344 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Helper used to decide whether the parent activity is reachable.
     */
    private static MivorioActivity.ActivityHelper sharedActivityState = new MivorioActivity.ActivityHelper();

    /** Dialog showing the track info. */
    private static final int DIALOG_TRACK_INFO = 2;

    /** Progress dialog shown while the track info is loaded. */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Value passed to AppIconHelper for the default share text.
     */
    int accentColor = -1;

    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * The current action for permission check. One of the PERMISSION_ACTION_...
     * values, or -1 to indicate no pending permission check.
     */
    private int permissionRequestCode = -1;

    /**
     * List position for the pending permission check.
     */
    private int pendingListPosition = -1;

    /**
     * Set while the activity is retained for a configuration change.
     */
    private boolean pausedForRetain;

    /**
     * In case we are bound, this holds the instance of AudioService.
     */
    private AudioService audioService;

    /**
     * Used to receive state and position changes from AudioService.
     */
    private AudioServiceReceiver stateReceiver;

    /**
     * Used to receive results from SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Used to receive results from PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Holds current player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * For showing brief messages to the user. This "pooled" toast object is
     * needed because showing several messages in rapid succession can update
     * the text while the message already is showing, resulting in an ugly
     * jumping effect.
     */
    private Toast toast = null;

    /**
     * Dynamically determined color appropriate for contrast against background
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * Dynamically determined color appropriate for contrast against background
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Used to register the broadcast receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Whether we are bound to AudioService.
     */
    private boolean serviceBound = false;

    /**
     * Whether a bind to AudioService has been requested.
     */
    private boolean bindRequested = false;

    /** Which context menu options are offered. */
    private boolean showRingtoneOption = true;
    /**
     * Together with showRingtoneOption, these flags decide which entries onCreateItemContextMenu
     * adds and whether onContextItemSelected acts on a chosen group. All start true, and being
     * private, only this class could change them.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    /** Whether the share action is shown in the options menu. */
    private boolean showShareAction = true;

    /**
     * Android service connection interface implementation that other app
     * components are called upon various events.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when the playback service binds. It takes the service out of the binder, repaints
        // the controls, then reconciles playlists: a service with no tracks adopts this screen's
        // playlist, a service already on the same playlist replaces the local copy so both share
        // one object, and a service on an unrelated playlist is left alone. Auto-play is then
        // resolved, with a requested track taking precedence over the plain pending flag.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its reference is read; because the reference
            // can yield null, every later step tests audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            // The paused-time blink is started only when the service is playing this screen's
            // playlist, so another screen's paused track does not make these controls flash.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePl = audioService.getPlaylist();
                // An absent or empty service playlist means nothing else is loaded, so this
                // screen's playlist is handed over with startIndex 0 and auto-play off, leaving
                // playback to an explicit request.
                if (servicePl == null || servicePl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePl)) {
                    playlist = servicePl;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePl);
                    }
                }

                // autoPlayTrack holds the AutoPlayTrack extra of the launching intent; it is reset
                // to -1 and the pending flag cleared once used, so a later reconnect in onStart
                // does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Repaints the shuffle and repeat icons last; when no preferences and no playlist
            // exist, getShuffleMode and getRepeatMode read the service that has just become
            // available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound changes here; audioService and bindRequested keep their previous
            // values.
            serviceBound = false;
        }
    };

    /**
     * In case we are bound, this holds the instance of AudioCacheService.
     */
    private AudioCacheService cacheService;

    /**
     * Whether we are bound to AudioCacheService.
     */
    private boolean cacheBound;

    /**
     * Android service connection interface implementation that other app
     * components are called upon various events.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service binds. It selects one cache data file, merges a second file
        // into it, then starts a CacheSyncTask that brings cache entries in line with the playlist
        // and with the playback service off the UI thread.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCachedFile("Audio627344_cache.dat");
            // The task is stored in cacheTask before it runs so onStop can cancel it; it receives
            // this activity explicitly because it reads the playlist, both services and the list
            // view.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio627344.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again; cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Used to blink the elapsed time while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run flips the elapsed-time label between visible and invisible, so repeated runs
        // from the BlinkTimer make it flash while playback is paused.
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so nothing blinks until a
            // time has been shown at least once.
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

    /**
     * Used with "blinker" above, to make the time text flash.
     */
    private boolean blinkVisible = false;

    /**
     * Used to post dialog updates to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Used to update seek bar progress.
     */
    private Runnable progressRunnable = new Runnable() {
        // Copies the service position into the seek bar and elapsed-time label, then reposts
        // itself one second later as long as the service reports playing; once playback stops the
        // loop ends until updatePlaybackUi posts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; SeekBar clamps the negative
                    // progress to its minimum, and the label shows 0:00 instead of a formatted
                    // time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the loop to that view's message queue;
                        // for a 90 second track this refreshes about 90 times.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Checks the storage permission and, if it is granted, runs the action.
     * @param actionCode The action code. One of the PERMISSION_ACTION_... values.
     * @param listPosition The list position for the action.
     */
    private void handleStoragePermission(int actionCode, int listPosition) {
        // The action and row are stored before any asynchronous step so the rationale dialog and
        // onRequestPermissionsResult can pick them up; every path that ends the flow resets both
        // to -1.
        permissionRequestCode = actionCode;
        pendingListPosition = listPosition;

        // With the storage permission missing, the code either explains first (when the platform
        // asks for a rationale) or requests directly; with it granted, the action runs at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored action code serves as the request code, so
                                        // onRequestPermissionsResult can switch on the same
                                        // PERMISSION_ACTION value and reuse pendingListPosition.
                                        ActivityCompat.requestPermissions(Audio627344.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                        break;
                                    // Cancelling or any button other than OK drops the pending
                                    // action, so no sound is set later.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingListPosition = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingListPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingListPosition = -1;
                            }
                        }
                );
            } else {
                // actionCode doubles as the runtime permission request code; codes 1, 2 and 3 are
                // mapped back to ringtone, notification and alarm in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio627344.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, actionCode);
            }
        } else {
            // Each action maps to its RingtoneManager type; an unknown code does nothing but still
            // falls through to clearing the pending state.
            switch (actionCode) {
                case PERMISSION_ACTION_SET_RINGTONE_OR_SOUND:
                    setRingtoneOrSound(listPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_ACTION_SET_NOTIFICATION_SOUND:
                    setRingtoneOrSound(listPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ACTION_SET_ALARM_SOUND:
                    setRingtoneOrSound(listPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingListPosition = -1;
        }
    }

    /**
     * Sets RecyclerView adapter and starts a pending auto play.
     */
    private void refreshAdapter() {
        // Returns early while the list view is not yet set, which leaves auto-play pending for a
        // later call.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context, row-click listener and
        // context-menu listener; later calls only swap the playlist, so the adapter instance and
        // its listeners stay the same.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio627344.this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio627344));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row that saveListScroll stored when the screen was last left or
        // refreshed.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A requested track starts only if the service is stopped, or paused on a different
            // playlist; if it is playing, or paused on this playlist, playback is left alone.
            // Example: service paused on this same playlist with autoPlayTrack 3 plays nothing,
            // yet autoPlayTrack still becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track, only a pending auto-play starts the first track,
                // under the same stopped-or-paused-elsewhere rule.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }

            // Reached only when both playlist and service exist, so a pending auto-play survives
            // until both are available.
            autoPlayPending = false;
        }
    }

    /**
     * Used to request storage access permission. They're used by some of the
     * context menu options.
     */
    private static final int PERMISSION_ACTION_SET_RINGTONE_OR_SOUND = 1;
    /**
     * Action codes for the sound-setting flows; they are used as runtime permission request codes,
     * and onRequestPermissionsResult hands any other code to the superclass.
     */
    private static final int PERMISSION_ACTION_SET_ALARM_SOUND = 3;
    private static final int PERMISSION_ACTION_SET_NOTIFICATION_SOUND = 2;

    /**
     * User's currently selected playlist
     */
    private Playlist playlist;

    /**
     * If non-negative, holds an index position to be played as soon as the playlist and service are ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the ringtone service's result broadcasts; it is registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager results. Loaded and expanded playlists replace this screen's
     * playlist, keep the user's current shuffle and repeat modes and reach the service; a missing
     * saved playlist triggers an expansion; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean shouldSyncWithService;
            if ("com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service should adopt the new list only
                // if it has none or still holds a list the same as the old one.
                shouldSyncWithService = audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences before the swap, so a loaded playlist cannot
                // override the modes the user chose.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio627344_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist already hands the list to a service holding a related
                    // playlist while keeping its current track; it reads the field playlist, which
                    // has just been set to the loaded list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    // Only the loaded branch saves here; expansion requests already ask the
                    // manager to save after expanding.
                    savePlaylist();

                    // The handover may repeat what syncServicePlaylist did; it also resets the
                    // service's startIndex to 0.
                    if (shouldSyncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If there's no saved playlist, create it now.
                expandPlaylist();
            } else if ("com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for a loaded playlist. This branch does not save or repaint
                // playback, and it stops the refresh animation even when no playlist came back.
                shouldSyncWithService = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio627344_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    if (shouldSyncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the refresh spinner started by expandPlaylist, whether or not a playlist
                // arrived.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name; valueOf throws IllegalArgumentException
                // for a name that is not one of its constants.
                String statusTxt = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if (statusTxt != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusTxt);
                    // Only an expansion error has a visible effect here: the refresh animation
                    // stops.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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

    /**
     * Turns AudioService broadcasts into UI changes. Every broadcast is dropped unless the service
     * is playing this screen's playlist, so playback started from another screen never touches
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                // STATE carries a PlaybackState name; valueOf throws on a null or unknown name, so
                // the service must always send it.
                String state = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and zeroes progress and time, so
                    // the previous track's position is not shown while the new one loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Clears the title unless it already shows the no-track text, so that text
                    // survives a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlinkLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkLabel();
                        break;
                    // Paused keeps the position on screen and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Repaints every row so the adapter can restyle the current track; recyclerView is
                // set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when missing; TimeFormatter turns the same value
                // into the elapsed-time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the service is stopped and a real title is
                // showing, matching the Stopped case; empty or missing text becomes the no-track
                // string.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Task for doing cache-related updates off UI thread because they can be
     * expensive disk operations.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /** Activity whose playlist is synced with the cache. */
        Audio627344 activity;

        /**
         * Walks the playlist and aligns each cached entry with the files on disk and with what the
         * service is doing, returning a boxed true if any entry changed. Complete entries without
         * a present file lose their complete mark; downloaded entries become complete or reset to
         * NONE. With a bound service, rows marked playing or streaming that are not current become
         * STOPPED, and the current row gets PLAYING, STREAMING or PAUSED.
         */
        @Override
        protected Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean update = false;
            // Without a playlist or cache service the task returns false at once; autoboxing makes
            // the result a Boolean, which onPostExecute unboxes.
            if (playlist == null || activity.cacheService == null) {
                return update;
            }

            // An entry can keep its file only when this is true and the file exists; when it is
            // false every complete entry is marked incomplete.
            boolean deleteOldCache = CacheSettings.isCacheAvailable();
            boolean recacheFiles = CacheSettings.isAutoDownloadEnabled();

            // Two loops follow: with a service the walk also fixes playback states, without one it
            // only checks files.
            if (activity.audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (isSamePlaylist) {
                    // When the service plays another playlist, an empty item is used so isSameAs
                    // matches no row and no row counts as current.
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                int count = playlist.size();
                for (int i = 0; i < count; i++) {
                    // isCancelled lets the cancel(true) call in onStop end the walk between items
                    // instead of finishing the whole playlist.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                            // Example: a complete entry whose file was deleted has keepFile false,
                            // so it is marked incomplete and update becomes true.
                            if (cacheItem.complete) {
                                boolean keepFile = deleteOldCache && activity.isCachedFilePresent(cacheItem.fileName);
                                if (!keepFile) {
                                    activity.cacheService.setItemComplete(itemUri, false);
                                    update = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepFile = deleteOldCache && activity.isCachedFilePresent(cacheItem.fileName);
                                if (keepFile) {
                                    activity.cacheService.setItemComplete(itemUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                update = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued entries are queued again, but only for
                            // cacheable items that are not live streams.
                            if (recacheFiles && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // An entry still marked playing or streaming is set STOPPED unless
                                // it is the service's current item on this playlist.
                                if (!isSamePlaylist || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                        }

                        // Runs whether or not the cache had an entry for the item, so the current
                        // track always gets a status while playing or paused; a stopped service
                        // leaves it unchanged.
                        if (isSamePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                update = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                update = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; playing, streaming and paused marks
                // are left as they are.
                int count = playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.uri;
                        if (activity.cacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                            if (cacheItem.complete) {
                                boolean keepFile = deleteOldCache && activity.isCachedFilePresent(cacheItem.fileName);
                                if (!keepFile) {
                                    activity.cacheService.setItemComplete(itemUri, false);
                                    update = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepFile = deleteOldCache && activity.isCachedFilePresent(cacheItem.fileName);
                                if (keepFile) {
                                    activity.cacheService.setItemComplete(itemUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                update = true;
                            }
                        }
                    }
                }
            }

            return update;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast relies on doInBackground always returning a boxed boolean.
            Boolean itemChanged = (Boolean) result;

            // All rows are repainted only when something changed, so a cache already in line
            // causes no redraw.
            if (!isCancelled()) {
                if (itemChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627344_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string-array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedActivityState.isParentReachable(this,
            "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch color of -1 means none was found and the controls keep their layout background; the
     * accent is applied either way, and -1 there makes applyThemeColors derive the colors from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int accentColor) {
        if (vibrantSwatchColor != -1) {
            toolbarColor = vibrantSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Determines the colors of the music controls.
     * @param accentColor First choice to use, or -1 to derive it from the toolbar theme
     */
    private void applyThemeColors(int accentColor) {
        // With no accent, the primary color is the toolbar theme's text color; if the theme
        // attribute does not resolve (id 0) the previous primaryColor stays, initially 0xDFFFFFFF.
        if (accentColor == -1) {
            int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeID));
            }
        } else {
            primaryColor = accentColor;
        }

        // The secondary color defaults to the primary one and is replaced by the theme's secondary
        // text color, derived from the primary, when the theme resolves.
        secondaryColor = primaryColor;
        int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeID), primaryColor);
        }

        // Play, pause, skip buttons, title and both times use the primary color; the shuffle and
        // repeat indicators use the secondary color, which the indicator updates change to primary
        // when a mode is active.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        
        ImageView rewindImage = (ImageView)findViewById(R.id.prev);
        if (rewindImage != null) {
            rewindImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        
        ImageView skipImage = (ImageView)findViewById(R.id.next);
        if (skipImage != null) {
            skipImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView durationView = (TextView)findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(primaryColor);
        }
    }

    /**
     * View of the track info dialog.
     */
    private View trackInfoView;

    /**
     * Used to remember current track info to let us show info after
     * device rotation and other configuration changes.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Used to remember scroll position in track info
     */
    int trackInfoScrollY;

    /**
     * This is non-null while track info is being loaded
     */
    AudioItem pendingItem;

    /**
     * This is non-null while track info is being loaded
     */
    MetadataTask pendingTask;

    /**
     * Remembers whether we're showing track info
     */
    boolean showingTrackInfo;

    /**
     * For comparing to HTML saved during rotation
     */
    volatile String lastBadHtml;

    /** For tracking when the song's title changes. */
    private String statusText;

    /**  Used for showing currently playing song title. */
    private TextView titleView;

    /** Used for showing elapsed time. */
    private TextView currentTimeView;

    /** Used for showing song total duration. */
    private TextView totalTimeView;

    /** Used to show and update song playback progress. */
    private SeekBar seekBar;

    /** Used to show and start playback. */
    private ImageButton playButton;

    /** Used to pause playback. */
    private ImageButton pauseButton;

    /** Whether the first track should be played once the playlist and service are ready. */
    private boolean autoPlayPending;

    /** Whether the playlist has entries that have to be expanded. */
    private boolean playlistExpandable;

    /** This is the list view object. */
    protected RecyclerView recyclerView;

    /** Needed to pass to RecyclerView. */
    protected LinearLayoutManager layoutManager;
    private CacheSession cacheClient;
    /**
     * Most recent CacheSyncTask, kept so onStop can cancel it; each cache connection replaces it.
     */
    private CacheSyncTask cacheTask;

    /**
     * The refresh menu item, animated while the playlist is expanding.
     */
    private MenuItem refreshItem;

    /**
     * Used to determine whether to show spinning refresh indicator.
     */
    private boolean refreshAnimating;

    /**
     * Used to determine whether the refresh action is available.
     */
    private boolean refreshAvailable;

    /**
     * Display rotation when the activity was created.
     */
    private int rotation = -1;

    /**
     * Called when a row is clicked; plays that track.
     * @param index Index value (0-based)
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; any other index goes straight to playTrackAt, which checks
        // it through the adapter.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the REPEAT_MODE
     * preference, then shows the message if one is given. The preference is what getRepeatMode
     * reads first, so it decides the mode for every later read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the preference is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist. Switching to
     * SHUFFLE reshuffles the local list, and the service list is reshuffled only when its order
     * differs from the local one, so a list with the same order is not shuffled twice. Switching
     * off only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist =  (audioService != null) ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null && activePlaylist.hasSameOrder(playlist)) {
                } else {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key loadShuffleModePref reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a dialog with OK and Cancel buttons.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
           DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch goes to cancelListener
        // instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True only with a bound service, a playlist, and isSamePlaylist matching the service's list;
     * most UI updates check this so playback from another screen is ignored.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingPlaylist = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlayingPlaylist;
    }

    /**
     * Shows exactly one of play and pause: pause while playing this screen's playlist, play
     * otherwise. Buttons are looked up lazily in case onCreate did not find them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and any
     * other value restore the shuffle icon and use the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int activeColor;

            switch (mode) {
                case SHUFFLE:
                    activeColor = primaryColor;
                    break;
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeColor = secondaryColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS, OFF and any other value use the plain
     * repeat icon. ALL_TRACKS and ONE_TRACK end with the primary color, OFF with the secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int activeColor;

            switch (mode) {
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    activeColor = primaryColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeColor = primaryColor;
                    break;
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColor = secondaryColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes through the getters, so stored preferences take precedence over the
     * playlist and the service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the bar and the elapsed time; the bar is looked up again if onStop has cleared the
     * field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * False without a cache service or with a null or empty name; otherwise tests whether the file
     * at the cache service's path exists. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: the service plays track 4 of an older copy of the same playlist; the new copy
        // is pointed at that item, searched by item and then by URI, so playback carries on with
        // the same track. A service on an unrelated playlist is left alone and receives nothing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePl = audioService.getPlaylist();
            if (servicePl != null) {
                Playlist.prepare();
                // Compares with the field playlist; in PlaylistManagerReceiver that field already
                // refers to newPlaylist when this runs.
                if (!servicePl.matches(playlist)) {
                    if (!servicePl.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept while it still points at the service's
                    // current item; otherwise the item is searched for in the new list.
                    int trackIndex = servicePl.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePl.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // A search result of -1 leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state, so rows show the right
                // playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist at all, which hands the list over
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play always hands this screen's playlist to the service first, then asks it to start
            // at the playlist's current index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, prev and next only move this playlist's
            // current index and repaint the rows, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes; any mode other than SEQUENTIAL counts as on,
            // so the next click turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a message for
            // each new mode.
            switch (getRepeatMode()) {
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

    /**
     * Items carry the row position as item id and the action as group id, as
     * onCreateItemContextMenu adds them; an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int slidePosition = item.getItemId();
        if (slidePosition == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            case 1:
                if (showRingtoneOption) {
                    // Setting a sound needs the write-settings grant first; once it is granted,
                    // onActivityResult continues with the storage check.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSION_ACTION_SET_RINGTONE_OR_SOUND, slidePosition);
                    } else {
                        handleStoragePermission(PERMISSION_ACTION_SET_RINGTONE_OR_SOUND, slidePosition);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSION_ACTION_SET_NOTIFICATION_SOUND, slidePosition);
                    } else {
                        handleStoragePermission(PERMISSION_ACTION_SET_NOTIFICATION_SOUND, slidePosition);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSION_ACTION_SET_ALARM_SOUND, slidePosition);
                    } else {
                        handleStoragePermission(PERMISSION_ACTION_SET_ALARM_SOUND, slidePosition);
                    }
                }
                break;
            case 4:
                // Shares the row's label as plain text through ACTION_SEND; without a playlist or
                // item an error message is shown instead and no intent is sent.
                if (showShareOption) {
                    int msgIndex = -1;
                    String shareMessage = null;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(slidePosition);
                        if (selection != null) {
                            shareMessage = buildTrackLabel(selection);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        AppIconHelper.getAppName(this, accentColor));
                            }
                        } else {
                            msgIndex = R.string.error_could_not_get_selected_item;
                        }

                        if (shareMessage != null) {
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                        }
                    } else {
                        msgIndex = R.string.error_no_playlist;
                    }

                    if (msgIndex != -1) {
                        Toast.makeText(this,
                                msgIndex, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Track info remembers the row and shows the loading dialog; onPrepareDialog then
            // starts the metadata task for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(slidePosition);
                    if (selection != null) {
                        pendingItem = selection;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Download-then-play builds a pending AudioService PLAY intent for this row carrying
            // playlist id, manager prefix, optional title and a pending intent that reloads the
            // saved playlist, and passes it along with the download request. Live streams and
            // non-cacheable items are ignored.
            case 11:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(slidePosition);
                    if (selection != null && selection.isCacheable() && !selection.type.isLiveStream()) {
                        // Fresh request codes keep the two PendingIntents apart, since getService
                        // with an equal intent and the same code would return the existing one.
                        int downloadCallbackID = IdGenerator.next();

                        Playlist pl = playlist;
                        String title = selection.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", slidePosition);
                        autoPlayIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);

                        if (pl != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", pl.id);
                        }

                        autoPlayIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio627344_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio627344_PlaylistManager.createLoadIntent(this,
                                "Audio627344_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        autoPlayIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                downloadCallbackID, autoPlayIntent, 0);

                        if (autoPlayPendingIntent != null) {
                            // Without a bound cache service the same request goes out as a
                            // DOWNLOAD intent, which also starts the service.
                            if (cacheService != null) {
                                cacheService.downloadItem(selection.uri, false, true,
                                        autoPlayPendingIntent);
                            } else {
                                Intent downloadCacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadCacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI",
                                        selection.uri);
                                downloadCacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                downloadCacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(downloadCacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without auto-play, directly or through the service intent, again
            // only for cacheable non-live items.
            case 12:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(slidePosition);
                    if (selection != null && selection.isCacheable() && !selection.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selection.uri);
                        } else {
                            Intent queueCacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueCacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI",
                                    selection.uri);
                            queueCacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                            startService(queueCacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the selection is ignored.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selection = playlist.getItem(slidePosition);
                    if (selection != null) {
                        cacheService.cancelDownload(selection.uri);
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrackAt(slidePosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and restart act only when the row is the service's current track on this
            // playlist; before sending, auto-play is turned off and startIndex reset.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean triggerPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(slidePosition);
                    if (triggerPause) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean triggerStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(slidePosition);
                    if (triggerStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Restart seeks to 0 and clears the stored cache progress; for any other row only the
            // cache progress is cleared, and rows are repainted when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean triggerRestart = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(slidePosition);
                    boolean refreshList = false;
                    if (triggerRestart) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(slidePosition), 0);
                        }
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(slidePosition), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(slidePosition);
                    if (selection != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selection.uri);
                        } else {
                            Intent deleteCacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI",
                                    selection.uri);
                            startService(deleteCacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls, wires the buttons, restores track-info and refresh state, then
     * obtains a playlist: from the playlist manager when the track list is expandable, or built at
     * once from resource arrays otherwise. If the manager is already busy, its broadcast delivers
     * the result later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627344_activity_title);

        // NO_ID keeps whatever id the inflated layout's root has, so if that root is
        // music_controls, onToolbarSwatchReady finds it by that id after the stub is replaced.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // Several methods use recyclerView without a null check, so the layout must contain this
        // view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppIconHelper.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote; a pending track-info load counts as restoring
        // track info, which changes the playlist load below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags come back so onCreateOptionsMenu can rebuild the refresh item and
            // restart its spinner.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for; a recreated activity does not ask again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // Each creation starts with no pending auto-play; only autoPlayTrack can request playback.
        autoPlayPending = false;

        // When the manager is idle, the playlist source is decided now; when it is loading or
        // expanding, its broadcast will bring the result.
        if (!Audio627344_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio627344_track_types,
                    R.array.Audio627344_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // A saved playlist may be up to a day old unless track info is being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
                // expandPlaylist in the receiver.
                Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.action.LOAD",
                        null, this, Audio627344_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
                        "Audio627344_playlist.json");
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable tracks are built synchronously, marked AUTOMATIC, given the saved
                // modes and the activity's class name as id, then shown through refreshAdapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio627344/playlist_120";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio627344_track_files,
                        R.array.Audio627344_track_titles,
                        R.array.Audio627344_track_descriptions,
                        R.array.Audio627344_track_types);
                filled.kind = Playlist.PlaylistKind.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshAdapter();
            }
        } else {
            // After recreation these flags were restored from the bundle; a fresh start computes
            // them.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio627344_track_types,
                        R.array.Audio627344_track_files);
            }

            // Only an expansion shows the spinner; refreshItem exists only after the options menu
            // has been created.
            if (Audio627344_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies an
        // accent.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the track-info dialog inflates a fresh view kept in trackInfoView for
     * onPrepareDialog to fill, and the loading dialog is indeterminate. Cancelling the loading
     * dialog cancels the running task and removes the dialog, so the next showDialog builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing either way clears showingTrackInfo, so the dialog is
                                // saved as closed.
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
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Without a running task nothing is cancelled or removed; the dialog just
                        // closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Cancels any metadata load and releases the playlist receiver, the one receiver that outlives
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Handles item selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. The shuffle items leave consume false, so they also reach the
        // superclass, as do repeat items when there is no playlist.
        boolean consume = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consume = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so refreshAdapter can scroll back once the
                // expanded list arrives.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consume = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consume = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consume = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consume = true;
                }
                break;
            // Prefers the service's now-playing text, plus the URI for remote items; without a
            // prepared service, the label of the playlist's current track; if still empty, a
            // generic message with the app name.
            case R.id.share: {
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            AppIconHelper.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                consume = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consume = true;
                break;
            default:
                break;
        }

        return consume || super.onOptionsItemSelected(item);
    }

    /**
     * Every time the screen is left, the first fully visible row plus the playlist's state and
     * index are written to preferences.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();
        pausedForRetain = false;
    }

    /**
     * Fills dialogs each time they are shown. For track info, each optional field hides its
     * heading, divider and text when empty; for the loading dialog, the metadata task suited to
     * the pending item is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View heading, line;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing to fill if the flag was cleared or the view was never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, shoutcast and description each follow the same show-or-hide
                // pattern.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout, when the text has its
                        // height; trackInfoScrollY is the restored value, or 0 for a fresh dialog.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // Without a pending item there is nothing to load, so the dialog removes itself;
                // removal is posted because onPrepareDialog runs while the dialog is being shown.
                final AudioItem selection = pendingItem;
                if (selection == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                // Live streams get server statistics from a ShoutcastInfoTask, unless the URI
                // equals lastBadHtml, in which case empty info is shown at once.
                if (selection.type.isLiveStream()) {
                    if (isNewHtml(selection.uri)) {
                        pendingItem = selection;
                        MetadataTask.Callbacks trackInfoListener = new MetadataTask.Callbacks() {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 info) {
                                showTrackInfo(selection, info);
                            }

                            @Override
                            public void onTrackInfoCancelled(TrackInfo2 info) {
                            }
                        };
                        ShoutcastInfoTask htmlTask = new ShoutcastInfoTask(trackInfoListener);
                        pendingTask = htmlTask;
                        htmlTask.execute(new String[] { selection.uri });
                        return;
                    }

                    showTrackInfo(selection, TrackInfo2.empty());
                    return;
                }

                // Other items use a task that reports to metadataListener; assets are opened
                // through the asset manager, everything else goes to HtmlTrackInfoTask by URI.
                pendingItem = selection;
                MetadataTask.Callbacks metadataListener = new MetadataTask.Callbacks() {
                    // A file gives no stream information and the task reads no tags, so title,
                    // album, artist and year arrive empty.
                    @Override
                    public void onTrackInfoReady(TrackInfo2 info) {
                        onMetadataLoaded(null, null, null, null);
                    }

                    @Override
                    public void onTrackInfoCancelled(TrackInfo2 info) {
                    }

                    // Falls back to the item's title when the given title is empty, clears the
                    // shoutcast field, then posts the swap from the loading dialog to the info
                    // dialog.
                    public void onMetadataLoaded(String title, String album, String artist, String year) {
                        pendingTask = null;
                        pendingItem = null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : selection.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = selection.description;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (selection.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    pendingTask = assetTask;
                    try {
                        String itemUri = selection.uri;
                        // The asset path is folder plus uri; without a playlist the folder name
                        // given to the playlist expander is used, and an empty folder means the
                        // uri alone is the path.
                        String folder = playlist != null ? playlist.folder : "Audio627344/playlist_120";
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(selection, null);
                                }
                            });
                        }
                    }
                    return;
                }

                HtmlTrackInfoTask fileTask = new HtmlTrackInfoTask(metadataListener);
                pendingTask = fileTask;
                fileTask.execute(new String[] { selection.uri });
                break;
            default:
                break;
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;

        if (html != null) {
            if (!html.equals(lastBadHtml)) {
               result = true;
            }
        }

        return result;
    }

    /**
     * With metadata, the title gains the stream's song title two line breaks below the item title,
     * and the shoutcast field lists online status, listeners, peak, maximum and bitrate one per
     * line. Without it, only the item title and description remain. Artist, album and year are
     * always cleared.
     */
    private void storeTrackInfo(AudioItem selectedItem, TrackInfo2 metadata) {
        String description;
        // The metadata is compared by reference with TrackInfo2.empty(), so only that exact
        // instance counts as no metadata.
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? selectedItem.title + newline + newline + metadata.getSongTitle()
                    : selectedItem.title;
            // A status of 0 selects the offline text, any other value the online text.
            description = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = selectedItem.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = selectedItem.description;
    }

    /**
     * Clears the pending state at once, then swaps the loading dialog for the info dialog on the
     * handler's thread, the one that created the activity.
     */
    private void showTrackInfo(final AudioItem selectedItem, final TrackInfo2 metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Store attributes
                    storeTrackInfo(selectedItem, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(selectedItem.uri);
                }
            });
        }
    }

    /**
     * Registers a playlist built with name, modes and id as the manager's current playlist, then
     * asks the manager to fill it from the four resource arrays and save it afterwards. The
     * spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio627344_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio627344/playlist_120";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio627344_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistManagerIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio627344_track_files);
        playlistManagerIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio627344_track_titles);
        playlistManagerIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio627344_track_descriptions);
        playlistManagerIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio627344_track_types);
        playlistManagerIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
                "Audio627344_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);

        startRefreshAnimation();
    }

    /**
     * Returns the saved repeat mode, or null if the preferences are unavailable.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        // A missing key reads as OFF; valueOf throws if the stored string is not a RepeatMode
        // name.
        SharedPreferences sp = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (sp != null) {
            String preference = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(preference);
        }

        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode, or null if the preferences are unavailable.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        // A missing key reads as SEQUENTIAL; valueOf throws if the stored string is not a
        // ShuffleMode name.
        SharedPreferences sp = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (sp != null) {
            String preference = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(preference);
        }

        return shuffleMode;
    }

    /**
     * Returns the current repeat mode as either a saved user preference or the
     * current playlist's mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Order of precedence: stored preference, then the playlist's mode, then the service's,
        // then OFF.
        Playlist.RepeatMode currentMode = loadRepeatModePref();
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.repeatMode;
            } else if (audioService != null) {
                currentMode = audioService.getRepeatMode();
            } else {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }

        return currentMode;
    }

    /**
     * Returns the current shuffle mode as either a saved user preference or the
     * current playlist's mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same precedence as for repeat: preference, playlist, service, then SEQUENTIAL.
        Playlist.ShuffleMode currentMode = loadShuffleModePref();
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentMode = audioService.getShuffleMode();
            } else {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentMode;
    }

    /**
     * Reads the activity's own preferences (getPreferences), a separate file from the one getPrefs
     * opens; row 0 when nothing is stored.
     */
    private void restoreListScroll() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int lastVisibleItem = 0;
            lastVisibleItem = sp.getInt("listIndex", lastVisibleItem);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastVisibleItem);
            }
        }
    }

    /**
     * This one named file holds the shuffle and repeat modes shared with the getters.
     */
    private SharedPreferences getPrefs() {
        int mode = Context.MODE_PRIVATE;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", mode);

        return sp;
    }

    /**
     * A -1 from findFirstCompletelyVisibleItemPosition (no fully visible row) is stored as row 0.
     */
    private void saveListScroll() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == -1) {
            firstVisibleItem = 0;
        }

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Remembers that the activity is retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before
     * being killed so that the state can be restored in
     * onCreate(Bundle).
     *
     * @param outState The bundle to use to save the state too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything onCreate reads back: pending item, track-info texts and scroll, refresh
        // flags and title. The scroll is read from the live view only while the dialog shows;
        // otherwise none is saved and onCreate restores 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Creates the menu items
     * @param menu to be created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar or removed. Refresh stays only for expandable lists,
        // and refreshItem is captured so a spinner requested before the menu existed can start
        // now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the menu items of the current shuffle and repeat modes.
     * @param menu to be prepared
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; any repeat mode outside the
        // three known ones checks OFF.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            MenuItem shuffleItem = null;
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = sub.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = sub.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            MenuItem repeatItem = null;
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItem = sub.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatItem = sub.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = sub.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatItem = sub.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the PERMISSION_ACTION values from handleStoragePermission; a grant runs
     * setRingtoneOrSound for the stored row. Pending state is cleared on every path, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ACTION_SET_RINGTONE_OR_SOUND:
                // An empty grantResults array, as after an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingListPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_ACTION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingListPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ACTION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingListPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingListPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads refresh on return only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Called to restore the state of a previous activity.
     *
     * @param savedInstanceState The bundle created previously in onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Binds the playback service once per start (bindRequested stops a second bind before the
        // connection arrives), starts and binds the cache service, registers receivers, then
        // repaints; onServiceConnected repaints again once bound.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindingIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START",
                    null, this, AudioService.class);
            bindingIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start and removed in onStop, so the null checks
        // prevent double registration. The playlist receiver stays until onDestroy, so a result
        // that comes while the screen is away is not lost.
        if (stateReceiver == null) {
            // The null checks prevent registering twice; onStop clears the state and ringtone
            // receivers.
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache task, unbinds both services and drops the playback and ringtone receivers;
        // view fields are cleared so they are looked up again.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio627344_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist reaches the manager through its static current playlist, not the intent, so it
     * is set before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627344.PlaylistManager.action.SAVE",
                null, this, Audio627344_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627344_playlist.json");
        Audio627344_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Expands the refresh item's action view; refreshAnimating records whether that was possible,
     * which onCreateOptionsMenu reads.
     */
    private void startRefreshAnimation() {
        boolean screenReady = true;

        if (refreshItem == null) {
            screenReady = false;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        refreshAnimating = screenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    /**
     * Repaints the controls. When the service is prepared on this playlist, the bar's maximum
     * becomes the duration, position and times are set, the title is filled if none is shown, and
     * the one-second loop starts while playing. Otherwise the bar is disabled and everything
     * returns to zero with the no-track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Keeps a title the receiver already set, replacing only a missing view, an
                    // absent title or the no-track text.
                    if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek; setProgress calls from the progress loop report
                        // fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkLabel();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the total time text field to the given value.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        String actionType = "Audio";
        return actionType.toLowerCase() + "_event";
    }

    /**
     * Used to call AudioService to initialize track play.
     * @param trackPosition Position in list representing audio track to play.
     */
    private void playTrackAt(int trackPosition) {
        // Moves the playlist's current index, then asks the service to play that index if the
        // adapter has an item there. Without a bound connection it binds again and leaves the
        // repaint to onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = (adapter != null) ? adapter.getItem(trackPosition) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackPosition);
            startService(serviceIntent);

            // Clearing titleView makes setTrackTitle look the view up again on the next title
            // change.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText keeps the last title so other code can compare it with the no-track string, and
     * onSaveInstanceState stores it.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Refuses without mounted external storage, for live streams, and for ringtones on devices
     * without telephony; otherwise SetRingtoneService receives the item, its folder and the
     * RingtoneManager type.
     */
    private void setRingtoneOrSound(int listPosition, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist pl = playlist;
        Intent ringSetter;
        if (pl != null) {
            AudioItem item;
            if (pl.isValidIndex(listPosition)) {
                item = pl.getItem(listPosition);
            } else {
                item = null;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                    ringSetter = new Intent(this, SetRingtoneService.class);
                    ringSetter.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
                    ringSetter.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                    ringSetter.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringSetter);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a string that can be used to show what the user is listening to or intends to.
     * @param item Item to read.
     * @return The "listening to" text for the item.
     */
    private String buildTrackLabel(AudioItem item) {
        // Example: title Song, album A, year Y and no artist gives Song (A, Y); a remote item then
        // gets a space and its URI. Without a title, the URI alone is used. The label is always
        // wrapped in the listening_to string.
        String label = "";
        String text;
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    label = item.uri;
                }
            } else {
                label = text;
                String album = item.album;
                String artist = item.artist;
                String extraInfo = item.year;
                boolean hadAlbum = (album != null && album.length() > 0);
                boolean hadArtist = (artist != null && artist.length() > 0);
                boolean hadExtraInfo = (extraInfo != null && extraInfo.length() > 0);
                if (hadAlbum || hadArtist || hadExtraInfo) {
                    label = label + " (";

                    if (hadAlbum) {
                        label = label + album;

                        if (hadArtist) {
                            label = label + ", ";
                            label = label + artist;
                        }

                        if (hadExtraInfo) {
                            label = label + ", ";
                            label = label + extraInfo;
                        }
                    } else if (hadArtist) {
                        label = label + artist;
                        if (hadExtraInfo) {
                            label = label + ", ";
                            label = label + extraInfo;
                        }
                    } else if (hadExtraInfo) {
                        label = label + extraInfo;
                    }

                    label = label + ")";
                }

                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }

                    label = label + item.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Throws IllegalArgumentException for any type other than alarm, notification or ringtone.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Shows a toast message if it's not a null or empty string.
     */
    private void showToast(String message) {
        // The pooled toast is created on first use with short duration; later messages only
        // replace its text.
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

    /**
     * Returns whether the app may modify system settings.
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so the result is true.
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Returns whether the device can place phone calls.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
        // phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Show a rationale for needing the option to write settings.
     * @param actionCode The action code. One of the PERMISSION_ACTION_... values.
     * @param listPosition The list position for the action.
     */
    private void requestWriteSettingsPermission(int actionCode, int listPosition) {
        // OK opens the system write-settings screen for this package; its result returns to
        // onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST, which continues with the
        // storage check.
        permissionRequestCode = actionCode;
        pendingListPosition = listPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                String pkgName = "package:com.mivorio.dev653868.app1073537";
                                Uri appUri = Uri.parse(pkgName);

                                permIntent.setData(appUri);
                                startActivityForResult(permIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingListPosition = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingListPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingListPosition = -1;
                    }
                }
        );
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                // The grant is read with canWriteSettings rather than from resultCode, and the
                // stored action resumes only if both code and row are still set.
                if (canWriteSettings()) {
                    // Permission granted, so continue setting the item.
                    if (permissionRequestCode != -1 && pendingListPosition != -1) {
                        handleStoragePermission(permissionRequestCode, pendingListPosition);
                    }
                } else {
                    // Permission was denied, so drop the pending action.
                    permissionRequestCode = -1;
                    pendingListPosition = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops blinking and leaves the time visible; it does nothing until currentTimeView exists,
     * since that is the only view the blinker changes.
     */
    private void resetBlinkLabel() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the time text field to the given value.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Builds the context menu for a long-pressed row.
     * @param menu The menu to fill.
     * @param position The row position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id selects the action in onContextItemSelected and its item id is the
        // row. Invalid rows get no menu, track info is offered only for a non-null item, and the
        // ringtone entry appears only on devices with telephony.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ((showRingtoneOption) && (hasTelephony())) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

}
