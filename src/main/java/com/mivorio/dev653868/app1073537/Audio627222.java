/*
 * Runs a single playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, skip, shuffle and repeat requests to a bound AudioService, while mirroring
 * that service's state back into the seek bar, title text and play/pause buttons. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers. onStop unbinds
 * both services and unregisters two of the receivers; the playlist-manager receiver stays
 * registered until onDestroy. Expandable playlists are loaded, expanded and saved by the
 * Audio627222_PlaylistManager service, which hands its result back through a static
 * current-playlist slot plus a broadcast. Once the cache service connects, a CacheSyncTask
 * reconciles cache entries with files on disk. Context-menu actions cover ringtone, share, track
 * info, download and cache work, and setting a ringtone waits on the write-settings and storage
 * permissions.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so every user action on the list or the controls
 * funnels into the methods below.
 */
public class Audio627222 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of this activity; here it is only
     * consulted by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private static boolean trackingEnabled = true;

    /**
     * Builds the name from a literal: "Audio" is lowercased to "audio" and the suffix is appended,
     * giving "audio_event" on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Every playlist-manager action sent and broadcast filtered below is built by appending to
     * this prefix, so the sending side and the receiver filter in onStart stay consistent only
     * while both use this one constant.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev653868.app1073537.Audio627222.PlaylistManager";
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + ".action.SAVE";
    private static final String ACTION_ERROR = PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR";

    /**
     * The same file name is passed to the manager for load, save and expand requests and to
     * buildLoadIntent, so all of them refer to one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio627222_playlist.json";
    /**
     * These four array resources describe the bundled tracks; they are always passed together to
     * Playlist.isExpandable, addTracks and the expand intent, and are expected to line up index by
     * index.
     */
    private static final int PLAYLIST_FILES_RES_ID = R.array.Audio627222_track_files;
    private static final int PLAYLIST_TYPES_RES_ID = R.array.Audio627222_track_types;
    private static final int PLAYLIST_TITLES_RES_ID = R.array.Audio627222_track_titles;
    private static final int PLAYLIST_DESCRIPTIONS_RES_ID = R.array.Audio627222_track_descriptions;

    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll view, so it is null until the track-info dialog has been built once.
     */
    private View infoView;

    /**
     * The track-info dialog content. fillTrackInfo writes these fields, onSaveInstanceState stores
     * them and onCreate reads them back, so the dialog can be rebuilt after recreation without a
     * new lookup.
     */
    int infoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * -1 marks the app-name resource as not yet looked up; onCreate resolves it once, and the
     * share actions use it for fallback text when no track can be described.
     */
    int appNameId = -1;

    /**
     * Keys in the activity-scoped preferences from getPreferences. saveListState writes all three,
     * but only LIST_INDEX_KEY is read back (by restoreListPosition).
     */
    protected static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Keys in the separately named preference file from getPrefs; the values are enum constant
     * names that loadSavedShuffleMode and loadSavedRepeatMode turn back into modes with valueOf.
     */
    protected static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    protected static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    private LocalBroadcastManager broadcastManager;

    /**
     * Remembers a ringtone request across the permission dialogs; -1 in either field means nothing
     * is pending. The request code is 1, 2 or 3 for ringtone, notification or alarm, and
     * pendingRingtoneType actually holds the playlist index of the chosen track, because it is
     * later passed as setTrackAsSound's index argument.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * True while the track-info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and it is saved so onCreate can pick a 0 ms playlist age while the dialog is
     * involved.
     */
    boolean showingTrackInfo;
    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays the request once the item is found, and the flag survives
     * recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists, because only those can be re-expanded through the manager.
     */
    private boolean needRefreshAction;

    /**
     * The running metadata lookup for the progress dialog (id 3). It is cancelled when that dialog
     * is cancelled and in onDestroy, and cleared by showTrackInfo once results arrive.
     */
    MetadataTask metadataTask;

    /**
     * The item whose info is being fetched. It is parcelled into the saved state so that, after
     * recreation, onCreate knows a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose lookup produced no data. A later request for the same URI
     * skips the network task and shows empty info instead. It is volatile because the lookup
     * callback that writes it may run on a different thread from the UI.
     */
    volatile String lastBadHtml;

    /**
     * Computed from the track-type and file resources in onCreate and saved across recreation.
     * When true, the playlist comes from the manager service and is saved again in onStop.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    static final String ACTIVITY_TYPE = "Audio";

    private MenuItem refreshItem;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * autoPlayTrack is the track index taken from the launch intent's "AutoPlayTrack" extra, with
     * -1 meaning none. Both values are consumed once, either when the service connects or when the
     * playlist view is refreshed, and are reset afterwards so playback starts only once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Set true when the framework asks for a non-configuration instance, and false again in
     * onPause.
     */
    private boolean retained;

    /**
     * The vibrant swatch colour last applied to the music controls' background; it is written only
     * when a swatch was actually available.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last set on the title view. Several handlers compare it with
     * R.string.no_track to decide whether they may overwrite the title, and it is saved and
     * restored across recreation.
     */
    private String statusText;

    /**
     * Taken from the binder's serviceRef when the connection comes up. It stays null until then
     * and is cleared again in onDestroy, which is why nearly every use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Together with cacheConnection, this guards onStart against binding the cache service twice.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started from cacheConnection once the cache service is bound, and cancelled in onStop so it
     * does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    private CacheSession loadTask;

    // Playlist

    private Playlist playlist;

    /**
     * Views looked up lazily by their setters. onStop nulls seekBar and titleView so the next use
     * looks them up again after the layout may have changed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast is reused so that quick successive messages replace each other's text instead of
     * queueing up.
     */
    private Toast toast = null;

    /**
     * applyToolbarColors overwrites both colours, and onCreate calls it with -1 before any icon
     * update that depends on them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding is set before bindService so that a second onStart does not bind again while
     * the first connection is still pending. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches read by onCreateItemContextMenu and onContextItemSelected: an entry is added to the
     * menu and acted on only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    /**
     * Toggled by the blink runnable on each tick, so the current-time view alternates between
     * visible and invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the runnables posted to it below can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Binding callback for AudioService. On connect it decides whose playlist object wins and
     * replays any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be this app's ServiceBinder; the reference it holds can
            // still be null, hence the audioService null checks that follow.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refresh first so the seek bar, times and buttons show the service's current state
            // before any playlist reconciliation.
            refreshPlaybackUi();

            // A paused service that is playing our playlist is signalled by blinking the
            // current-time text.
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // If the service already has a non-empty playlist that is the same as ours, we adopt
            // the service's copy so index and state are shared. If the service's list is empty or
            // null, ours is handed over. A different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use the service's copy of the playlist.
                        playlist = serviceList;
                        // Resetting startIndex and turning auto-play off keeps the service from
                        // starting playback on its own just because it received the playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter must be pointed at the adopted object, otherwise the
                            // rows would keep showing the playlist object that was just replaced.
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index from the launch intent takes priority over the generic
                // pending flag. Both are cleared after use so a reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn from the persisted modes now that the playlist and service
            // references are settled.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its old reference and
            // serviceBinding is not touched here.
            serviceBound = false;
            // This happens when the service is destroyed (or killed).
        }

    };

    /**
     * Binding callback for AudioCacheService. On connect it prepares the cache and starts the
     * background reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache file is selected before the merge, so both the merge and the sync task
            // that follows operate on that selected cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCachedFile("Audio627222_cache.dat");
            // The task reads the playlist and both service references through its activity field,
            // so the field must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio627222.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both the bound flag and loadTask are cleared when the cache service goes away.
            cacheBound = false;
            loadTask = null;
            // This happens when the service is destroyed (or killed).
        }

    };

    /**
     * Each tick from BlinkTimer flips the current-time view between visible and invisible, doing
     * nothing while the view has not been looked up. stopTitleBlink stops the timer and forces the
     * view back to visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (currentTimeView != null) {
                                                                if (titleBlinkVisible) {
                                                                    currentTimeView.setVisibility(View.VISIBLE);
                                                                } else {
                                                                    currentTimeView.setVisibility(View.INVISIBLE);
                                                                }
                                                                titleBlinkVisible = !titleBlinkVisible;
                                                            }
                                                        }
                                                    });

    /**
     * Polls the service once a second. It writes the position into the seek bar and the time text,
     * showing "0:00" when the position is -1, and reposts itself only while the service reports
     * playing, so polling stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
                                           @Override
                                           public void run() {
                                               if (audioService != null) {
                                                   if (seekBar != null) {
                                                       int position = audioService.getPosition();
                                                       if (position != -1) {
                                                           seekBar.setProgress(position);
                                                           setCurrentTime(TimeFormatter.format(position));
                                                       } else {
                                                           seekBar.setProgress(position);
                                                           setCurrentTime("0:00");
                                                       }
                                                       if (audioService.isPlaying()) {
                                                           // Call this runnable again in 1 second
                                                           seekBar.postDelayed(progressUpdater, 1000);
                                                       }
                                                   }
                                               }
                                           }
                                       };

    /**
     * True only when a service is bound and holds the same playlist as the one displayed. This
     * gates which broadcasts are applied and whether transport buttons talk to the service.
     */
    private boolean isPlayingCurrent() {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Resolves the cache entry's file name through the cache service and checks that the file
     * exists. It returns false for a null or empty name and when the cache service is not bound.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null
            && path != null
            && path.length() > 0
            && new File(cacheService.getItemFilePath(path)).exists();
    }

    /**
     * Builds the share text for an item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets " " plus its uri appended. An item without a
     * title falls back to its uri, and a null item leaves the description empty. The result is
     * always wrapped in R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;

                String album = item.album;
                String artist = item.artist;
                // The item's year field is held in a local named genre; it is simply the third
                // parenthesised value.
                String genre = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                if (hasAlbum || hasArtist || hasGenre) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasGenre) {
                            description += ", " + genre;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasGenre) {
                            description += ", " + genre;
                        }
                    } else if (hasGenre) {
                        description += genre;
                    }
                    description += ")";
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the method reports true there. On
     * newer systems it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasWritePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWritePermission = Settings.System.canWrite(this);
        }
        return hasWritePermission;
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there.
     * Cancel, any other button, or backing out clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int ringtoneType) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                        default: {
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 matches the startActivityForResult call in requestWriteSettingsPermission. If
        // write access is now granted, the remembered request is replayed through the
        // storage-permission check; otherwise it is dropped. super is called either way.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    checkPermissionThenSet(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request and then branches. With storage permission already granted it sets the
     * sound straight away, mapping code 1, 2 or 3 to ringtone, notification or alarm, and clears
     * the pending state. Without it, it either explains and then asks, or asks directly, and
     * onRequestPermissionsResult resumes using the stored track index.
     */
    private void checkPermissionThenSet(final int requestCode, final int ringtoneType) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (android.support.v4.content.ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                case 1:
                    setTrackAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default: {
                    // Do nothing
                    break;
                }
            }

            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the permissionRequestCode field, which was set from
                                        // requestCode at the top of this method, so the permission
                                        // result arrives with the same code 1, 2 or 3.
                                        ActivityCompat.requestPermissions(
                                                Audio627222.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                // Without a rationale to show, the request goes straight out under the caller's
                // code; the pending fields stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * The same listener is attached to OK and Cancel, so callers switch on the button constant.
     * Dismissing with back reaches onCancel instead of onClick.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Listens for the two result actions named after SetRingtoneService; onReceive currently takes
     * no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Applies playback broadcasts from AudioService to the controls. Every broadcast is ignored
     * unless the service is playing the displayed playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or does not name a PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    // On stop the seek bar and time reset and blinking ends. The title is cleared
                    // unless it already shows the no-track text, which keeps that message visible.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // While preparing, the service's now-playing text becomes the title and the
                    // pause button is shown, as if already playing.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default: {
                        // Do nothing
                        break;
                    }
                }
                // Rows are redrawn after any state change so per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");

                // Empty text is replaced by the no-track message. When the service is stopped, a
                // title other than no-track is blanked instead of showing stale text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line; a null message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Exactly one of the two buttons is visible: pause only when the caller says playing and the
     * service is on our playlist, play in every other case. Both views are looked up lazily and
     * skipped if missing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean enabled = playing && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Background pass that reconciles cache-service entries for each playlist item with files on
     * disk and with the live playback state. It returns whether anything changed so the list can
     * be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio627222 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean dirty = false;

            if (playlist != null && activity.cacheService != null) {
                // Both cache settings are read once per run, so a change made during the pass
                // takes effect on the next run.
                boolean keepCached = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSame = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty, so
                    // no item in this loop counts as the current track.
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();

                    // The loop also tests isCancelled, so onStop's cancel ends the pass between
                    // items.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem info = activity.cacheService.getItem(url);
                                // Complete entries are demoted when caching is off or the file is
                                // gone. Downloaded-but-incomplete entries are promoted to complete
                                // if their file exists, and reset to NONE if not.
                                if (info.complete) {
                                    if (!keepCached || !activity.isCachedFile(info.fileName)) {
                                        activity.cacheService.setItemComplete(url, false);
                                        dirty = true;
                                    }
                                } else {
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCached && activity.isCachedFile(info.fileName)) {
                                            activity.cacheService.setItemComplete(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                                CacheItem.CacheState state = info.state;
                                // With auto-download on, queued entries are queued again, but only
                                // for cacheable, non-live items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING marker left on a track that is not
                                    // the service's current one is changed to STOPPED.
                                    if (!isSame || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while paused; a stopped service leaves the entry
                            // as set above.
                            if (isSame && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-file state is refreshed.
                    final int count = playlist.size();

                    // Same file reconciliation as the branch above, without the queue or
                    // playback-state steps, since those need the audio service.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem info = activity.cacheService.getItem(url);
                                if (info.complete) {
                                    if (!keepCached || !activity.isCachedFile(info.fileName)) {
                                        activity.cacheService.setItemComplete(url, false);
                                        dirty = true;
                                    }
                                } else {
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCached && activity.isCachedFile(info.fileName)) {
                                            activity.cacheService.setItemComplete(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // True when any entry was changed, which tells onPostExecute to redraw.
            return dirty;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627222_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    /**
     * The parent class names come from a string-array resource.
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
    protected void onToolbarSwatchReady(int vibrant, int toolbarColor) {
        if (vibrant != -1) {
            this.toolbarColor = vibrant;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return activityHelper.isParentReachable(this, "material");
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return mounted;
    }

    /**
     * Maps the three RingtoneManager types to labels and throws for anything else. The callers
     * pass only those three constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
    }

    /**
     * Returns true when no TelephonyManager is available, and false only when it reports
     * PHONE_TYPE_NONE. This gates the ringtone menu entry and ringtone setting.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
               || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class handles the delayed load first, then the content ad is requested.
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd();
    }

    private SharedPreferences getPrefs() {
        // A private preference file, separate from getPreferences, that holds the shuffle and
        // repeat modes.
        return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The persisted mode wins. Because loadSavedShuffleMode returns SEQUENTIAL when nothing is
     * stored, the playlist, service and SEQUENTIAL fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the persisted value, defaulting to OFF, then the playlist,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the stored enum name; valueOf throws if the stored string is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()))
            : null;
    }

    /**
     * SHUFFLE tints the button with the active colour and keeps its current drawable. Any other
     * mode restores the shuffle drawable and uses the inactive colour. Nothing happens when the
     * button is absent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int color;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    color = inactiveColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, while ALL_TRACKS and OFF share the repeat
     * drawable and differ only in colour. The SRC_IN filter set at the end replaces the theme
     * filter set in the ALL_TRACKS case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes onto the displayed playlist, which is shuffled when turning shuffle on, and
     * onto the service's playlist. The service copy is shuffled only when there is no displayed
     * playlist or hasSameOrder reports a different order. The choice is then persisted and
     * optionally announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = playlist == null
                        || !serviceList.hasSameOrder(playlist);
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                // commit writes synchronously, so the next getShuffleMode call in this activity
                // sees the new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The repeat mode goes to the service through its setter, is written directly onto the
     * displayed playlist, and is persisted for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * For -1, the active colour is the toolbar theme's text colour, left unchanged if the theme
     * attribute is missing; otherwise the given colour is used. The inactive colour is the theme's
     * secondary text colour derived from it, or equals the active one without a theme. Shuffle and
     * repeat start inactive and are recoloured when their modes are applied.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId),
                    activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView songDurationView = (TextView) findViewById(R.id.time_total);
        if (songDurationView != null) {
            songDurationView.setTextColor(activeColor);
        }
    }

    /**
     * Lines up the service with the playlist object that was just loaded. If the service's list
     * does not match this.playlist and is not the same playlist as the argument, nothing is
     * changed. Otherwise it carries the service's current track over by index, item or uri, shares
     * the player state, and hands the list to the service.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepare is called before the matching checks below.
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Update our reference to the loaded playlist
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                                                 audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = playlist.indexOf(currentItem);
                            if (newIndex == -1) {
                                // Search again by URL
                                newIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1 when the current track cannot be
                    // found, leaves the playlist's own current index unchanged.
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                // Share the current state
                playlist.playerState = audioService.getState();
            }

            // Runs whenever a service is bound and a playlist is given, even when the service had
            // no playlist before.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The view is found lazily and cached; a missing view silently skips the update.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded even if the view is missing, so saved state and the no-track
     * comparisons always see the intended title.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when there is none (for example an empty list),
     * together with the playlist's state and index. Nothing is written until the layout manager
     * exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored first row, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstPosition = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved so onCreate can tell that a track-info request was in
        // progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key spelling here must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing and inflated;
        // otherwise no offset is written and onCreate defaults to 0.
        if (showingTrackInfo && infoView != null) {
            View scroller = infoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                infoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoration happens in onCreate from the same bundle, so only the base class runs
        // here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes a playlist built from the name, modes and id (without addTracks) to the manager's
     * static slot, then asks the manager to expand it from the track resources and save the
     * result. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void openPlaylistManager() {
        Intent expand = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio627222_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio627222/playlist_6";

        expander.kind = Playlist.PlaylistKind.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.id = getClass().getName();

        Audio627222_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_FILES_RES_ID);
        expand.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES_RES_ID);
        expand.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_DESCRIPTIONS_RES_ID);
        expand.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPES_RES_ID);
        expand.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expand.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);

        startRefreshProgress();
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared Toast is created on first use and
     * its text replaced.
     */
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

    /**
     * Creates the adapter on first call, with this activity as its click and context-menu
     * listener; later calls only swap in the current playlist. It then restores the scroll
     * position and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                                                          playlist,
                                                          R.layout.audio_list_row_audio627222);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so it never interrupts a track already playing. The pending values are
                // cleared whether or not playback starts.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio627222_activity_title);

        // The controls stub is inflated into R.layout.music_controls. An inflated id of -1
        // (View.NO_ID) leaves the inflated root's own id in place.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            int nextViewId = -1;
            musicControls.setInflatedId(nextViewId);

            View controls = musicControls.inflate();
            if (controls == null) {
                // Hide the space if it wasn't filled
                musicControls.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler is dereferenced right away, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppIconHelper.getAppNameResId(this);
        }

        boolean haveTrackInfo = false;

        // Restores the dialog and refresh state from the previous instance. haveTrackInfo becomes
        // true when a lookup was pending, which later forces a 0 ms playlist age.
        if (savedInstanceState != null) {
            haveTrackInfo = false;
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreating the activity after rotation does
        // not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle: expandable playlists are requested from the manager with a
        // maximum age of 86400000 ms (24 hours), or 0 while track info is involved. Other
        // playlists are built right here from the resources and shown immediately.
        if (!Audio627222_PlaylistManager.isLoadingOrExpanding(Audio627222.this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    PLAYLIST_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxPlaylistAgeMillis = 86400000L;
                if (showingTrackInfo || haveTrackInfo) {
                    maxPlaylistAgeMillis = 0;
                }

                Intent load = new Intent(ACTION_LOAD, null,
                        Audio627222.this, Audio627222_PlaylistManager.class);
                load.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                load.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
                startService(load);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio627222/playlist_6";

                expander = expander.addTracks(this, PLAYLIST_FILES_RES_ID,
                        PLAYLIST_TITLES_RES_ID, PLAYLIST_DESCRIPTIONS_RES_ID, PLAYLIST_TYPES_RES_ID);

                expander.kind = Playlist.PlaylistKind.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.id = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so its result arrives later by broadcast. The flags are
            // recomputed only on a fresh start (after recreation they came from the bundle), and
            // the spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        PLAYLIST_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
                needRefreshAction = playlistExpandable;
            }

            if (Audio627222_PlaylistManager.isExpanding(Audio627222.this)) {
                startRefreshProgress();
            }
        }

        // Important: volume control will always affect the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd();

        // The display rotation is recorded once the activity is created.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme-derived colours until a toolbar swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();

            // Play hands our playlist to the service and sends its play action with the current
            // index, or 0 without a playlist. The target class comes from the bound instance.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    start.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    start.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                    startService(start);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (viewId == R.id.prev) {
                // With the service on our playlist, prev sends the rewind action. Otherwise only
                // the local current index moves back and the rows are redrawn; no playback starts.
                if (isPlayingCurrent()) {
                    Intent prev = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prev);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Show an error message
                    Toast.makeText(Audio627222.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Next mirrors prev: the skip action when the service is on our playlist,
                // otherwise a manual local advance and a redraw.
                if (isPlayingCurrent()) {
                    Intent next = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Show an error message
                    Toast.makeText(Audio627222.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, using the persisted mode as the starting
                // point.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default: {
                        // Do nothing
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // An in-flight lookup is cancelled so its callback does not post dialog work after
        // destruction.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // The playlist receiver is unregistered only here, not in onStop, so manager broadcasts
        // that arrive while the activity is stopped still update the playlist.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playlist state are saved whenever the activity leaves the
        // foreground.
        saveListState();

        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining state for a configuration change.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists trigger the refresh on restart.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reloaded from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is already pending or established. The START intent
        // carries player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent start = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is started as well as bound, so under standard Android rules it
            // keeps running after onStop unbinds it.
            Intent cacheStart = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheStart);
            bindService(cacheStart, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop nulls two of them, and
        // the playlist receiver persists until onDestroy.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED");
            filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED");
            filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are synced with whatever service reference is held now; they are refreshed
        // again when the connection callback runs.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding, so no second save is queued behind a running one.
        if (playlistExpandable && !Audio627222_PlaylistManager.isSavingOrExpanding(Audio627222.this)) {
            savePlaylist();
        }

        // The cache sync task is cancelled so it stops between items; its onPostExecute then skips
        // the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unregister from the audio service
        if (serviceBound) {
            // The flags are cleared along with the unbind so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // The cached title and seek-bar views are dropped so they are looked up again after
        // restart.
        titleView = null;

        seekBar = null;

        // The refresh spinner is collapsed and the deferred-progress flag cleared.
        stopRefreshProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon when shareOnActionBar is set; otherwise
        // it is removed from the menu.
        if (shareOnActionBar) {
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

        // The refresh item is kept only for expandable playlists; a progress request made before
        // the menu existed is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // Checks the submenu entries that match the current persisted modes each time the
                // menu opens.
                int modeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {

                int modeId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before the expansion starts, so the reloaded list can
                // scroll back to it.
                saveListState();
                openPlaylistManager();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String title = "";

                // Share text comes from the service when it is prepared: listening_to with its
                // now-playing text, plus a space and the uri for remote items. Otherwise it
                // describes the playlist's current item. With nothing usable, it falls back to
                // listening_to with the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String serviceTitle = audioService.getNowPlayingText();

                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeItem(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppIconHelper.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Audio627222.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the base class also sees these selections.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat choices apply only when a playlist exists; otherwise the base class
            // handles the selection.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            default: {
                // Do nothing
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from checkPermissionThenSet. Only a first result of PERMISSION_GRANTED
        // sets the sound, using the stored track index. The pending state is cleared for every
        // code, including those passed on to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Each context item's id is the playlist index and its group id selects the action. Groups
     * handled here: 1 to 3 sounds, 4 share, 6 info, 11 download and play, 12 cache, 13 cancel, 14
     * and 15 play, 16 pause, 17 stop, 18 reset, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int index = menuItem.getItemId();

        if (index != -1) {
            final int groupId = menuItem.getGroupId();

            handled = true;
            Intent intent = null;

            switch (groupId) {
                case 1: { // Ringtone
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first; only with it granted does the
                        // flow move on to the storage permission and the actual set.
                        if (canWriteSettings()) {
                            checkPermissionThenSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: { // Notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: { // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: { // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                String title = describeItem(item);
                                // describeItem always wraps its text in listening_to, so this
                                // empty check is a fallback guard before building the share
                                // intent.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppIconHelper.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(Audio627222.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio627222.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: { // Track Info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads pendingItem to start the lookup.
                            pendingItem = item;

                            showDialog(3); // Metadata retrieval
                        }
                    }
                    break;
                }
                case 11: { // Download and play
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);

                        // Only cacheable, non-live items are downloaded; any other item makes this
                        // action do nothing.
                        final boolean download = item != null
                                && item.isCacheable()
                                && !item.type.isLiveStream();

                        if (download) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct, because Android reuses a PendingIntent whose request code
                            // and intent match an existing one.
                            int requestCode = IdGenerator.next();

                            Playlist currentList = playlist;
                            String trackTitle = item.title;

                            // The play intent is wrapped in a PendingIntent and fired after the
                            // download. It carries the track index, playlist id, manager prefix,
                            // optional title and a PendingIntent that reloads the saved playlist.
                            Intent play = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
                            play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);

                            if (currentList != null) {
                                play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", currentList.id);
                            }
                            play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627222_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                play.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", trackTitle);
                            }

                            Intent load = Audio627222_PlaylistManager.buildLoadIntent(
                                    Audio627222.this, PLAYLIST_FILENAME);

                            play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), load, 0));

                            PendingIntent pi = PendingIntent.getService(this, requestCode, play, 0);
                            if (pi != null) {
                                // A bound cache service is called directly; otherwise the DOWNLOAD
                                // intent carries the same uri, auto-play flag and PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadItem(item.uri, false, true, pi);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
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
                }
                case 12: { // Cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        // Cache requests go straight to the bound service when possible, else
                        // through a DOWNLOAD intent with auto-play off.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item.uri);
                            } else {
                                Intent download = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                                download.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                }
                case 13: { // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: { // Play
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row the service is currently playing from
                        // our playlist. They build the intent here, and it is started after the
                        // switch.
                        boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isPlayingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    break;
                }
                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isPlayingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    break;
                }
                // For the current track, reset seeks the service to 0 and clears the cached
                // progress. For other tracks only the cached progress is cleared, and only with a
                // bound cache service. Rows are redrawn when something changed.
                case 18: { // Reset
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isPlayingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(index), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // Delete
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            // Without a bound cache service, deletion goes out as a DELETE intent
                            // started after the switch.
                            if (cacheService == null) {
                                Intent delete = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                                intent = delete;
                            } else {
                                cacheService.deleteItem(item.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(menuItem);
            }

            // One startService call serves the actions that only prepared an intent above.
            if (intent != null) {
                startService(intent);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * The playlist is published to the manager's static slot before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent save = new Intent(ACTION_SAVE, null, Audio627222.this, Audio627222_PlaylistManager.class);
        save.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio627222_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Applies results from the playlist manager: loaded and expanded playlists replace the
     * displayed one, a missing file triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // matches is evaluated before the playlist is replaced, so it compares the service's
            // list with the previously displayed one. A service with no list also counts as a
            // match.
            if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED").equals(action)) {
                // Whether the service should take over the loaded playlist
                boolean matches = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The persisted modes override whatever modes the loaded playlist carries.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio627222_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved straight back, which writes the restored modes to
                    // the playlist file.
                    savePlaylist();

                    if (matches) {
                        audioService.setPlaylist(playlist); // Update the current playlist
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service on the new playlist restarts the title blink, as on
                    // connection.
                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // Not expanded yet
                openPlaylistManager();
            } else if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same handling as PLAYLIST_LOADED without a save here, since the expand request
                // already asked the manager to save. The spinner stops even if no playlist came
                // back.
                boolean matches = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio627222_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (matches) {
                        audioService.setPlaylist(playlist); // Update the current playlist
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            } else if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED").equals(action)) {
                // Nothing to do
            } else if (ACTION_ERROR.equals(action)) {
                // valueOf throws if the status is not a PlaylistStatus name; only ERROR_EXPANDING
                // is acted on.
                String status = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-finds the seek bar on every call. When the service is on our playlist, it syncs the
     * maximum, position, times, title and buttons, and attaches a listener that seeks on user
     * drags. Otherwise it resets everything to the no-track state. Seek-bar units are whatever
     * getDuration and getPosition return, and seekTo uses the same units.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            final boolean enabled = audioService != null && isPlayingCurrent();
            seekBar.setEnabled(enabled);
            if (enabled) {
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none has been shown yet or
                    // the no-track message is showing, so an error message already in the title
                    // survives.
                    if (titleView == null
                            || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int totalDuration = audioService.getDuration();
                    String timeText = "0:00";
                    // A duration of -1 is shown as "0:00".
                    if (totalDuration != -1) {
                        timeText = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second polling loop, which ends on its own when
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays our playlist; the
                        // time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Dialog 2 shows track info in infoView, and its OK and cancel handlers clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown during lookups.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);

                infoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                    );
                dialog = builder.create();
                break;
            }
            case 3: { // Metadata retrieval Dialog
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next request builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled from the trackInfo fields. Each optional section hides its
        // header, divider and text together when empty. fillTrackInfo always sets artist, album
        // and year to empty strings, so those sections stay hidden whenever it supplied the
        // values.
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                View artistHeader = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);

                TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeader = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);

                TextView albumView = (TextView) infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeader = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);

                TextView yearView = (TextView) infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);

                TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out. It
                        // restores infoScrollY, which is 0 for a fresh dialog and the saved offset
                        // after recreation.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the lookup for pendingItem. Live streams use the
            // status-page task unless their uri recently returned nothing. Asset items read
            // metadata from the asset file, and other items use the HTML task. Without an item the
            // dialog is removed by a posted call.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean allowUpdate = isDifferentHtml(item.uri);
                    if (allowUpdate) {
                        pendingItem = item;

                        MetadataTask.Callbacks callbacks = new MetadataTask.Callbacks() {

                            @Override
                            public void onTrackInfoReady(TrackInfo2 trackInfo) {
                                // Remember the stream whose status page gave no data
                                if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                                    // A stream that returned no data is remembered, so asking
                                    // again shows empty info without a network lookup.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callbacks);
                        metadataTask = streamTask;

                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;

                    MetadataTask.Callbacks callbacks = new MetadataTask.Callbacks() {

                        @Override
                        public void onTrackInfoReady(TrackInfo2 trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);

                        metadataTask = assetTask;
                        try {
                            // Look up the track from the assets area
                            // In the case of assets, url is actually a filespec
                            String filespec = item.uri;

                            // Asset uris are relative file specs; they are prefixed with the
                            // playlist's folder, or the default folder name when no playlist
                            // exists. Example: folder "f" and uri "a.mp3" open "f/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Audio627222/playlist_6";
                            if (folder != null && !"".equals(folder)) {
                                filespec = folder + "/" + filespec;
                            }
                            assetTask.execute(getAssets().openFd(filespec));
                        } catch (IOException e) {
                            e.printStackTrace();

                            // If the asset cannot be opened, the lookup state is cleared and the
                            // info dialog is shown with empty data on the UI thread.
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        fillTrackInfo(item, TrackInfo2.empty());

                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2); // Show metadata Dialog
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callbacks);

                        metadataTask = htmlTask;
                        htmlTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed through a posted call
                // rather than from inside the prepare callback.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }

                    });
                }
            }
        }

    }

    /**
     * Fills the info fields. With data, the song title is added below the item title after a blank
     * line (title "Station" and song "Tune" give "Station", blank line, "Tune"), and a listener
     * and bitrate block is built, showing online when status is non-zero. Without data only the
     * item title and description are kept.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");

            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String onlineStatus = getString(trackInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);

            trackInfoShoutcast =
                onlineStatus + newLine +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // The chained assignment sets all three fields to the same empty string.
        trackInfoArtist =
        trackInfoAlbum =
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * False for a null uri or one equal to lastBadHtml, which makes the caller skip the network
     * lookup.
     */
    private boolean isDifferentHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Clears the lookup references straight away, then posts the UI work: remove the progress
     * dialog, fill the fields, reset the scroll and show the info dialog. This way a callback from
     * any thread ends up on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(item, trackInfo);

                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // Show metadata Dialog

                    isDifferentHtml(item.uri);
                }

            });
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index, reads the item from the adapter (so the index must be valid there),
     * hands the playlist to the service and sends play with that index. If the service is not yet
     * bound it binds with the same intent; otherwise it refreshes the controls right away.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            start.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
            startService(start);

            // Dropping the cached title view makes the next title update look it up again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds the per-row context menu. Each entry uses its action number as group id and the row
     * index as item id, which onContextItemSelected decodes. The ringtone entry also requires
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * index is a playlist index and type a RingtoneManager constant. It refuses when external
     * storage is not mounted, the playlist or item is missing, the item is a live stream, or a
     * ringtone is requested without telephony. Otherwise it sends item, folder and type to
     * SetRingtoneService; its RINGTONE_SET and ERROR actions are what the ringtone receiver
     * listens for.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index)
                        ? playlist.getItem(index)
                        : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeLabel = getRingtoneTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio627222.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getRingtoneTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stopping the blink forces the time back to visible, so it never stays hidden from the last
     * toggle. Nothing happens before the view has been looked up.
     */
    private void stopTitleBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh action view when the menu is built. Otherwise the request is deferred in
     * startProgressWhenReady, which onCreateOptionsMenu reads and which is also saved with the
     * instance state.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even without a menu item, so a later menu build does not start
     * a spinner that was already stopped.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
}
