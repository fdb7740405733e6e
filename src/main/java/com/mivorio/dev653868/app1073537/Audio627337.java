/*
 * Runs a playlist screen over a bound playback service and a bound cache service. onCreate builds
 * the playlist in one of two ways: straight from resource arrays, or by asking the playlist
 * manager service to load or expand it, with the result arriving later as a local broadcast.
 * onStart binds both services and registers three local receivers. When the playback connection
 * comes up, it reconciles this activity's playlist with the one the service holds and runs any
 * requested auto-play. From then on, service broadcasts drive the seek bar, title, play/pause
 * buttons and the blinking paused time. Shuffle and repeat modes are saved in shared preferences
 * and pushed to both playlists. Per-track context menu actions cover a metadata dialog, setting a
 * system sound behind a two-step permission flow, sharing, and cache or playback commands.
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
 * Acts as click listener for the transport buttons and as the adapter's row-click and context-menu
 * callback, so the list rows and the controls all route back here.
 */
public class Audio627337 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Every receiver in this class is registered on this in-process manager, so they only see
     * broadcasts sent through the same manager.
     */
    private LocalBroadcastManager broadcastManager;

    private int toolbarColor;

    /**
     * Set when onCreateDialog inflates the track-info layout. onPrepareDialog fills it in, and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * These trackInfo fields hold the contents of the track-info dialog separately from the view.
     * They are written to the saved-state bundle and read back in onCreate, so the dialog can be
     * refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose metadata is being fetched. It is set before the loading dialog is shown,
     * cleared when the result is shown or the fetch is cancelled, and saved as a parcelable so a
     * restore knows a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled by the loading dialog's cancel listener and in
     * onDestroy.
     */
    MetadataTask loadTask;

    /**
     * Holds the sourceHtml of the last live-stream lookup whose info came back not displayed.
     * isNewBadHtml compares a stream uri against it to decide whether to start another network
     * lookup. volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need expanding through the playlist manager. It decides
     * whether the refresh menu item appears, whether onStop saves the playlist, and whether
     * onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by the playback connection and by refreshPlaylistView, which play track 0 when it
     * is set and no explicit autoPlayTrack is pending. Both places clear it afterwards.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * -1 means not yet resolved. onCreate fills it from AppIconHelper.getAppNameResId, and the
     * share paths pass it to AppIconHelper.getAppName for the fallback text.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheTask;
    /**
     * The refresh item is kept only while needRefresh is true; otherwise it is removed from the
     * menu and this stays null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested while no menu item existed yet.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    private boolean needRefresh;
    boolean showingTrackInfo;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means no pending request. Otherwise it holds the context-menu group (1 ringtone, 2
     * notification, 3 alarm), which doubles as the runtime permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row the pending sound request applies to, or -1. It is kept because the permission
     * result arrives in a separate callback without it.
     */
    private int permissionTrackIndex = -1;

    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSession cacheState;
    private AudioCacheService audioCache;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Default tints used until applyToolbarColors replaces them with colors derived from the
     * toolbar theme.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a rapid second message replaces the text of the first instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private boolean shareMenuEnabled = true;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is set before bindService
     * so onStart and playTrack do not issue a second bind while one is outstanding. onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean blinkVisible = false;
    /**
     * A Handler built with no Looper attaches to the thread that constructs the activity, the main
     * thread. Work posted through it, such as showTrackInfo's dialog calls, therefore runs on the
     * UI thread even when the caller is a background task callback.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to play once the service and playlist are both available, or -1. It is read from the
     * launch intent only on a fresh start, so a rotation does not restart playback.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles binding to the playback service. The binder's serviceRef supplies the service
     * instance, which can come back null, so everything after the flag is guarded.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first from the service's own state; the playlist reconciliation
            // below may then change which playlist counts as current.
            refreshPlaybackUi();

            // If this screen's playlist is the one loaded in the service and playback is paused,
            // the current-time label starts blinking as a paused cue.
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Reconciliation: a service with no or an empty playlist takes ours. If the service
            // already holds the same playlist, we adopt the service's object instead, so both
            // sides share one current index and state. If the service is busy with a different
            // playlist, it is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs only after reconciliation, so playTrack hands the right playlist
                // to the service. An explicit track takes priority over autoPlayPending, and both
                // are cleared so a later rebind does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The mode getters can fall back to values held by the service, so the icons are
            // redrawn now that the service is known.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            updateShuffleIcon(shuffleMode);
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it selects the shared cache file and merges this screen's
     * own cache file into it. It then starts CacheSyncTask to reconcile cache entries with the
     * files actually on disk. onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCache.selectCache("audio_cache.dat");
            audioCache.mergeCachedFile("Audio627337_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio627337.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Each tick sets the time label from blinkVisible and then flips the flag. Starting from
     * false, the first tick hides the label, the second shows it, and so on. stopBlink halts the
     * timer and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Pushes the service position into the seek bar and time label, then reposts itself after 1000
     * ms only while the service reports playing, so the loop ends on its own when playback pauses
     * or stops. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Saved preferences win. Because the saved lookup supplies OFF as its default whenever
     * preferences exist, the playlist and service fallbacks are reached only if getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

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
     * Same precedence as getRepeatMode. A SEQUENTIAL default comes back whenever preferences
     * exist, so the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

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
     * Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
     * current RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * The key is "PLAYLIST_MODE" even though it stores a ShuffleMode. setShuffleMode writes the
     * same key, so both must change together.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped. Most UI updates are gated on this so another screen's playback does not
     * drive these controls.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                playing = true;
            }
        }
        return playing;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = (audioService != null)
                ? audioService.getPlaylist() : null;

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ? false : activePlaylist.hasSameOrder(playlist)) {
                    // do nothing
                } else {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses the icon per mode. The tint set after the switch with SRC_IN decides the final
     * color: OFF uses the secondary activeColor, while the two repeating modes use normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int tintColor;

            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = activeColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = normalColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = activeColor;
                    break;
            }
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is already set and changes only the tint to normalColor;
     * SEQUENTIAL re-sets the drawable and dims it to activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int tintColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = activeColor;
                    break;
                case SHUFFLE:
                    tintColor = normalColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = activeColor;
                    break;
            }
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The order is service, then local playlist, then icon, then the preference commit, so
     * playback and stored state agree. The toast is skipped for null or empty messages, which the
     * options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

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
     * Guards run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio for the ringtone type. Any failure shows a long toast. The work is
     * handed to SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type, and its result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int position, int soundType) {
        int error;

        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String liveError = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, liveError, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A phone ringtone is refused on devices with no phone radio.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    error = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            } else {
                error = R.string.error_no_playlist;
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } else {
            String storageError = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, storageError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The index is a list row: the item is taken from the adapter, and nothing happens if that row
     * or the service is missing. The playlist is pushed to the service before the play intent so
     * TRACK_INDEX is read against it. Clearing trackTitleView makes refreshPlaybackUi's title
     * check true again, so the new track's text is shown. If not yet bound, the play intent itself
     * is used for binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);

                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * A negative position means no usable row and is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and the
     * item id carries the row position; onContextItemSelected decodes both. Track info is offered
     * only for a non-null item, and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * statusText keeps the text even when the view is not found yet, because it is saved to the
     * bundle and compared against the no-track string elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; anything else throws, so callers must
     * translate menu groups before calling.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * soundType here is the menu group 1–3, not a RingtoneManager type. It is stored along with
     * the row and reused as the permission request code, so onRequestPermissionsResult can map
     * back. A check other than 0 (PERMISSION_GRANTED) either shows a rationale dialog or requests
     * directly. When already granted, group 2, for example, becomes TYPE_NOTIFICATION, and the
     * pending fields are cleared.
     */
    private void setAsSoundWithPermission(int soundType, int trackIndex) {
        permissionRequestCode = soundType;
        permissionTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                // Only OK continues to the system request, reusing the stored code. Cancel or any
                // other button drops the pending request so a late result cannot act on a stale
                // row.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio627337.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            switch (soundType) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50. onActivityResult then re-checks and resumes through
     * setAsSoundWithPermission with the stored group and row. Cancel or dismiss clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        permissionRequestCode = soundType;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));

                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     * Dismissing by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627337_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Produces "audio_event" from the lower-cased type name.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase()) + "_event";
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise the request is
     * remembered in refreshSpinning so onCreateOptionsMenu can replay it once the menu is built.
     */
    private void showRefreshProgress() {
        final MenuItem menuItem = refreshMenuItem;
        if (menuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(menuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if present and clears the remembered request either way, so a
     * later menu rebuild does not restart the spinner.
     */
    private void hideRefreshProgress() {
        final MenuItem menuItem = refreshMenuItem;
        if (menuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(menuItem);
        }
        refreshSpinning = false;
    }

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
     * -1 means derive the color from the toolbar theme's text color. If that theme attribute does
     * not resolve, normalColor keeps its previous value. activeColor is the theme's secondary text
     * color based on normalColor. Transport controls and time labels get normalColor, while
     * shuffle and repeat get activeColor. updateShuffleIcon and updateRepeatIcon later retint
     * those two per mode.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
                normalColor = toolbarColor;
            }
        } else {
            normalColor = toolbarColor;
        }
        activeColor = normalColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), normalColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(normalColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(normalColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalColor);
        }
    }

    /**
     * A toolbar color of -1 leaves the controls' background alone. The title text color is passed
     * on, and -1 there again means derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * A named preferences file for the shuffle and repeat modes. The list position uses
     * getPreferences instead, the activity's default file, so the two sets of keys do not share
     * storage.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only request 50, the write-settings screen, is handled here. Success resumes the stored
     * request only if both pending fields are set; failure drops it. super is called in every
     * case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setAsSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The write-settings permission exists only from API 23, so earlier versions report it as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Reads only "listIndex", the row saveListState recorded, and scrolls it into view; it
     * defaults to 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listTop = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listTop);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index. commit writes synchronously because this runs from onPause.
     */
    private void saveListState() {
        LinearLayoutManager manager = layoutManager;

        if (manager != null) {
            int firstVisibleChild = manager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleChild == RecyclerView.NO_POSITION) {
                firstVisibleChild = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleChild);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Playing is forced to false unless this screen's playlist is the service's. Exactly one of
     * play and pause is visible at a time, and the button views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (!playing || !isCurrentPlaylistPlaying()) {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop nulls it. Controls are live only
     * when this screen's playlist is the service's. Once the service is prepared, max and total
     * time come from the duration, and the title is taken from the service if the view is not
     * cached, the text is unset, or it shows the no-track string. The progress loop restarts while
     * playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    setTotalTime((position != -1)
                            ? TimeFormatter.format(position)
                            : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // fromUser filters out the programmatic setProgress calls. A drag seeks the
                // service only while this playlist is active, but the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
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
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist object travels through the manager's static setCurrentPlaylist rather than in
     * the intent; the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Playlist savePlaylist = playlist;
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.action.SAVE", null,
                this, Audio627337_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627337_playlist.json");
        Audio627337_PlaylistManager.setCurrentPlaylist(savePlaylist);
        startService(intent);
    }

    /**
     * Can be reached from a task callback, so the dialog work is posted to uiHandler. An empty
     * result (null, or the TrackInfo2.empty() instance compared by identity) shows only the item
     * title. Otherwise the song title is appended after two line separators, and status, listener,
     * peak, max and bitrate lines are joined into trackInfoShoutcast. Artist, album and year are
     * blanked on this path, and scroll is reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        loadTask = null;
        pendingItem = null;

        Handler handler = uiHandler;
        if (handler != null) {
            Runnable callback = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_LOADING_DIALOG);

                    String shoutcastInfo = "";

                    if (trackInfo == null || (trackInfo == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastInfo = getString(
                                trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            };
            handler.post(callback);
        }
    }

    /**
     * True for any non-null value different from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds an empty playlist shell with the same name, kind, modes and id as onCreate's, and
     * hands it over through the static slot. The intent carries the resource array ids for the
     * manager to expand, and asks it to save afterwards. The spinner stays up until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio627337_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.name = "Audio627337/playlist_110";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        Playlist expandedList = builder.build();

        Audio627337_PlaylistManager.setCurrentPlaylist(expandedList);

        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio627337_track_files);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio627337_track_titles);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio627337_track_descriptions);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio627337_track_types);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627337_playlist.json");
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter once, passing this activity as all three listeners, and later only swaps
     * the playlist. Auto-play fires only when the service is stopped, or paused on a different
     * playlist, so it never interrupts current playback. For example, autoPlayTrack 3 while
     * another list plays is skipped but still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio627337);

            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean sameAsCurrentList = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean sameAsCurrentList = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrentList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Carries the service's position over into an updated copy of a playlist. If the service is
     * playing an unrelated playlist, it returns without touching it. The service's own index is
     * kept when it still points at the current item. Otherwise the item is searched in the update,
     * first as an object and then by uri. For example, stale index 4 with the item now at row 7
     * gives setCurrentIndex(7). The update then replaces the service's playlist.
     */
    private void syncServicePlaylist(Playlist playlistUpdate) {
        if (audioService != null && playlistUpdate != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service already holds a playlist matching the screen's own, no index
                // search is needed; only the player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlistUpdate)) {
                        return;
                    }
                    int activeIndex = servicePlaylist.getCurrentIndex();

                    if (activeIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            activeIndex = playlistUpdate.indexOf(activeItem);
                            if (activeIndex == -1) {
                                // fall back to matching by uri
                                activeIndex = playlistUpdate.indexOfUri(activeItem.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    if (playlistUpdate.isValidIndex(activeIndex)) {
                        playlistUpdate.setCurrentIndex(activeIndex);
                    }
                }
                // Copies the live playback state so the new object reports the same state as the
                // one it replaces.
                playlistUpdate.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlistUpdate);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    /**
     * The timer is stopped only once the time label has been looked up; before that, blinker keeps
     * whatever state it had.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The steps run in this order: controls inflated, listeners wired, list set up, saved state
     * restored, then the playlist is obtained. Services and receivers are not touched here;
     * onStart handles them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio627337_activity_title);

        // The controls come from a ViewStub. setInflatedId(View.NO_ID) keeps the inflated layout's
        // own id, so later lookups of R.id.music_controls find the inflated LinearLayout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View stubView = controlsStub.inflate();
            if (stubView == null) {
                controlsStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppIconHelper.getAppNameResId(this);
        }

        boolean needRestoreState = false;

        // Either a visible info dialog or an in-flight lookup counts as needing restoration; this
        // later forces the playlist load's max age to 0.
        if (savedInstanceState != null) {
            needRestoreState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needRestoreState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needRestoreState = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        // The launch extras are read only on a fresh start. After recreation, autoPlayTrack stays
        // -1, so rotating the screen does not start the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If no load is already in progress, an expandable playlist is requested from the manager
        // with a max age of 86400000 ms (24 hours), or 0 when restoring dialog state. The result
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A non-expandable playlist
        // is built synchronously from the four resource arrays and shown at once.
        if (!Audio627337_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio627337_track_types,
                    R.array.Audio627337_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis = !showingTrackInfo && !needRestoreState ? 86400000L : 0L;

                Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.action.LOAD",
                        null, this, Audio627337_PlaylistManager.class);

                intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
                        "Audio627337_playlist.json");
                intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);

                startService(intent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio627337/playlist_110";
                builder = builder.addTracks(Audio627337.this,
                        R.array.Audio627337_track_files,
                        R.array.Audio627337_track_titles,
                        R.array.Audio627337_track_descriptions,
                        R.array.Audio627337_track_types);

                builder.kind = Playlist.PlaylistKind.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio627337_track_types,
                        R.array.Audio627337_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio627337_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes the control colors follow the toolbar theme until onToolbarSwatchReady
        // supplies real colors.
        applyToolbarColors(-1);
    }

    /**
     * Share is pinned to the action bar when enabled. Refresh exists only when needRefresh is
     * true; otherwise it is removed and refreshMenuItem is nulled so the progress helpers fall
     * back to the flag. A spinner requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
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

    /**
     * Checks the sub-menu entry matching the current modes. Any shuffle mode other than SEQUENTIAL
     * maps to "on", and any repeat mode other than the two repeating ones maps to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu moreOptionsMenu) {
        MenuItem shuffleModeMenu = moreOptionsMenu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int selectedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectedItem = shuffleSubMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = moreOptionsMenu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatModeSubMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(moreOptionsMenu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The shuffle cases leave handled false, so the item still reaches super after the mode
     * changes. The repeat cases act only with a playlist loaded. Refresh saves the list position
     * before expanding so restoreListScroll can return to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // With a prepared service, the share text is "listening to" plus the service's title,
            // with the uri appended for remote items. Otherwise the text is built from this
            // playlist's current item. If both give nothing, it falls back to the app name.
            case R.id.share:
                String activityTitle = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        activityTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (activityTitle.length() > 0) {
                            activityTitle = activityTitle + " ";
                        }
                        activityTitle = activityTitle + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    activityTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                String message = (activityTitle.length() != 0)
                        ? activityTitle : getString(R.string.listening_to, AppIconHelper.getAppName(this, accentColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Builds the title with whichever details exist. Artist "A" and year "1999" give "Song (A,
     * 1999)"; album only gives "Song (Album)"; year only gives "Song (1999)". A remote item
     * appends a space and the uri. With no title, the uri alone is used. The result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String status = "";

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
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                status = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    status = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * Play pushes this playlist to the service and starts it at the playlist's current index.
     * Shuffle toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Prev and next control
     * the service only when this playlist is active; otherwise they just move the local cursor and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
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
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        } else if (viewId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The item id is the row position, and the group id picks the action. NO_POSITION and unknown
     * groups go to super. Every handled group returns true, even when a guard inside skipped the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only stores the item and shows the loading dialog; onPrepareDialog starts the fetch
            // with pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_LOADING_DIALOG);
                    }
                }
                break;
            // Write-settings access is checked first, then storage permission inside
            // setAsSoundWithPermission; either step may defer to a dialog and resume from a
            // callback.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppIconHelper.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            // Downloads the item and then plays it. The play intent, carrying row, playlist id,
            // manager prefix, optional title and a PendingIntent to reload the playlist, is
            // wrapped in another PendingIntent for the cache to fire once the download finishes.
            // Each PendingIntent gets a fresh IdGenerator request code, because PendingIntents
            // that differ only in extras would otherwise be matched to the same one.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist savePlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                        if (savePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID",
                                    savePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio627337_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", itemTitle);
                        }
                        Intent loadPlaylist = Audio627337_PlaylistManager.createLoadIntent(this, "Audio627337_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                                loadPlaylist, 0);
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);
                        PendingIntent afterDownloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (afterDownloadIntent != null) {
                            // Calls the bound cache directly when available; otherwise the same
                            // request goes through a started-service intent with the autoplay
                            // intent attached.
                            if (audioCache != null) {
                                audioCache.downloadItem(audioItem.uri, false, true, afterDownloadIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT",
                                        afterDownloadIntent);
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
            // Queues a download without autoplay, through the bound cache if connected or a
            // started-service intent if not. Non-cacheable items and live streams are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCache == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCache.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache; with no connection, the request is dropped.
            case 13:
                if (playlist != null && audioCache != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (17) act only when the row is the current track of the playlist the
            // service holds, so they never affect another screen's playback.
            case 16:
                if (audioService != null && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, playback seeks to 0 and the stored progress resets. For any
            // other row, only the cached progress resets, which requires a bound cache. Rows are
            // redrawn only if something changed.
            case 18:
                if (audioService != null && (playlist != null)) {
                    boolean updated = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCache != null) {
                        audioCache.setItemProgress(playlist.getItemUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item's cached copy, using the bound cache if connected or a DELETE
            // intent if not.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCache == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCache.deleteItem(audioItem.uri);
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
     * Managed-dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int TRACK_INFO_LOADING_DIALOG = 3;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isParentReachable(this, "material");
    }

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static ActivityHelper parentReachability = new ActivityHelper();

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so restoreListScroll has a fresh value after
     * recreation or a playlist reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * The request code is the menu group from setAsSoundWithPermission, and the row comes from the
     * stored field. The pending pair is cleared whatever the outcome, including denial or an empty
     * result array from an interrupted request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * The dialog's scroll offset is read from the live view at save time, so the restored dialog
     * reopens where the user left it. Unset strings are stored as null and come back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The playback service is only bound (BIND_AUTO_CREATE), while the cache service is both
     * started and bound so it keeps running after onStop unbinds. Receivers are registered only
     * when their field is null. The playlist receiver stays registered across stops.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Bind callbacks arrive later, so this refresh uses whatever audioService holds now;
        // onServiceConnected refreshes again once the connection is up.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, stops the cache sync, unbinds
     * both services and drops the playback and ringtone receivers. playlistReceiver is kept until
     * onDestroy, so load or expand results that arrive while stopped still update the playlist.
     * Cached views are nulled so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio627337_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any metadata lookup before teardown so its callback does not show dialogs on a
     * finishing activity. The playlist receiver is unregistered here, the counterpart to its
     * registration in onStart.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the info dialog from the trackInfo fields. Each section's heading, divider and text
     * are shown together when its text is non-empty and hidden together otherwise. The saved
     * scroll offset is restored through a post so it applies after layout; this happens only in
     * the description branch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        String title;
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = trackInfoTitle;
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // The metadata fetch starts here, when the loading dialog is prepared. Each branch
            // sets loadTask so the dialog's cancel listener can stop it.
            case TRACK_INFO_LOADING_DIALOG:
                final AudioItem item = pendingItem;

                if (item != null) {
                    MetadataTask.Callbacks callback;

                    // A live stream gets a network lookup only if its uri differs from
                    // lastBadHtml; otherwise empty info is shown at once. The callback records
                    // sourceHtml for results that were not displayed.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            callback = new MetadataTask.Callbacks() {
                                @Override
                                public void onTrackInfoReady(TrackInfo2 trackInfo) {
                                    if (trackInfo != null && !trackInfo.displayed && trackInfo.sourceHtml != null) {
                                        lastBadHtml = trackInfo.sourceHtml;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            };

                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            loadTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;

                        // For files, tag values replace the item's title and description only when
                        // hasId3Tag is true; otherwise the playlist's own text is kept and artist,
                        // album and year stay empty.
                        callback = new MetadataTask.Callbacks() {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 trackInfo) {
                                String title = item.title;
                                String description = item.description;
                                String artist = "";
                                String album = "";
                                String year = "";
                                boolean hasId3Tag = trackInfo != null && trackInfo.hasId3Tag();

                                if (hasId3Tag && trackInfo != null) {
                                    title = trackInfo.getTitle();
                                    description = trackInfo.getDescription();
                                    artist = trackInfo.getArtist();
                                    album = trackInfo.getAlbum();
                                    year = trackInfo.getYear();
                                }

                                loadTask = null;
                                pendingItem = null;
                                trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                removeDialog(TRACK_INFO_LOADING_DIALOG);
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };

                        MetadataTask task;
                        // An asset path is the playlist folder plus "/" plus the item uri, or the
                        // default folder when no playlist is loaded. If opening the descriptor
                        // fails, the pending state is cleared and empty info is shown through a
                        // post.
                        if (item.isAsset()) {
                            task = new AssetMetadataTask(callback);
                            loadTask = task;
                            try {
                                String asset = item.uri;
                                String assetPath = playlist != null ? playlist.folder : "Audio627337/playlist_110";

                                // prepend path if needed
                                if (assetPath != null && !"".equals(assetPath)) {
                                    asset = assetPath + "/" + asset;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(asset);

                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                Handler handler = uiHandler;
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
                            task = new HtmlTrackInfoTask(callback);
                            loadTask = task;

                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    Handler handler = uiHandler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_LOADING_DIALOG);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The info view is inflated once and kept in trackInfoView for onPrepareDialog to refill. OK
     * and cancel both reset showingTrackInfo so a later save does not restore the dialog. The
     * loading dialog's cancel stops the running task and clears the pending state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_LOADING_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_LOADING_DIALOG);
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

    /**
     * Raw AsyncTask. The activity field must be set before execute, because doInBackground reads
     * the playlist and both services through it. The Boolean result tells onPostExecute whether
     * any cache entry changed.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio627337 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only if the task finished without being cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsUpdated = (Boolean) result;
            if (!isCancelled()) {
                if (itemsUpdated) {
                    RecyclerView recyclerView = activity.recyclerView;
                    RecyclerView.Adapter adapter = (recyclerView != null) ? recyclerView.getAdapter() : null;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Walks every playlist row with a cache entry. A complete entry whose file is gone is
         * marked incomplete. A DOWNLOADED entry becomes complete or NONE depending on the file.
         * Queued entries are re-queued when auto-download is on. Stale PLAYING or STREAMING marks
         * on other rows become STOPPED. The current row gets its live state from the service.
         * isCancelled is checked per row so onStop ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean existsLocally;
            AudioCacheService audioCache;
            boolean itemsUpdated = false;

            // Without a playlist or a bound cache, nothing is checked and the result is false.
            if (playlist == null || activity.audioCache == null) {
                if (activity.playlist != null) {
                    audioCache = activity.audioCache;
                }
                return itemsUpdated;
            }
            // When keeping the cache is not available, existsLocally stays false, so complete
            // entries are marked incomplete and DOWNLOADED ones are reset to NONE.
            boolean keepCached = CacheSettings.isCacheAvailable();
            boolean autoDownloadSetting = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                CacheItem.CacheState state;
                boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // With another playlist active, playingItem is AudioItem.empty(), so isSameAs
                // matches no row and no row is treated as current.
                AudioItem playingItem = (samePlaylist)
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = playlist.size();
                int itemIndex = 0;
                while (itemIndex < itemCount && !isCancelled()) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(playingItem);
                        if (activity.audioCache.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCache.getItem(uri);
                            if (cacheItem.complete) {
                                existsLocally = false;
                                if (keepCached && activity.audioCache != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File cacheFile = new File(activity.audioCache.getItemFilePath(cacheItem.fileName));
                                    if (cacheFile.exists()) {
                                        existsLocally = true;
                                    }
                                }
                                if (!existsLocally) {
                                    activity.audioCache.setItemComplete(uri, false);
                                    itemsUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                existsLocally = false;
                                if (keepCached && activity.audioCache != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File cacheFile = new File(activity.audioCache.getItemFilePath(cacheItem.fileName));
                                    if (cacheFile.exists()) {
                                        existsLocally = true;
                                    }
                                }
                                if (existsLocally) {
                                    activity.audioCache.setItemComplete(uri, true);
                                } else {
                                    activity.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                itemsUpdated = true;
                            }
                            state = cacheItem.state;
                            if (autoDownloadSetting && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCache.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (samePlaylist && isCurrentItem) {
                                    // do nothing
                                } else {
                                    activity.audioCache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemsUpdated = true;
                                }
                            }
                        }
                        // The current row's state comes from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service changes nothing
                        // here.
                        if (samePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                itemsUpdated = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.audioCache.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                itemsUpdated = true;
                            }
                        }
                    }
                    itemIndex++;
                }
            } else {
                int itemCount = playlist.size();
                int itemIndex = 0;
                while (itemIndex < itemCount && !isCancelled()) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCache.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCache.getItem(uri);
                            if (cacheItem.complete) {
                                existsLocally = false;
                                if (keepCached && activity.audioCache != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File cacheFile = new File(activity.audioCache.getItemFilePath(cacheItem.fileName));
                                    if (cacheFile.exists()) {
                                        existsLocally = true;
                                    }
                                }
                                if (!existsLocally) {
                                    activity.audioCache.setItemComplete(uri, false);
                                    itemsUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                existsLocally = false;
                                if (keepCached && activity.audioCache != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File cacheFile = new File(activity.audioCache.getItemFilePath(cacheItem.fileName));
                                    if (cacheFile.exists()) {
                                        existsLocally = true;
                                    }
                                }
                                if (existsLocally) {
                                    activity.audioCache.setItemComplete(uri, true);
                                } else {
                                    activity.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                itemsUpdated = true;
                            }
                        }
                    }
                    itemIndex++;
                }
            }
            return itemsUpdated;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Broadcasts are ignored unless this screen's playlist is the one the service holds.
     * STATE_CHANGED updates the controls per state and redraws the list. POSITION_CHANGED moves
     * the seek bar only once it has been looked up. NOW_PLAYING_TEXT_CHANGED updates the title.
     * ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                // Enum.valueOf requires the extra to name an existing PlaybackState constant
                // exactly.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Stopped resets the position and blanks a real title. Playing does a full
                // refresh, which restarts the progress loop. Paused starts the blink. Preparing
                // shows the new title with the pause button and a zeroed position.
                switch (state) {
                    case Stopped:
                        seekBar = (seekBar != null) ? seekBar : (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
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
                    int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track string. A non-empty text is blanked when the
                // service is stopped and the title already shows a real track, so a late update
                // does not revive a stopped track's name.
                if (newStatus != null && newStatus.length() != 0) {
                    boolean invalidStatus = audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track));

                    if (invalidStatus) {
                        newStatus = "";
                    }
                } else {
                    newStatus = getString(R.string.no_track);
                }
                setTrackTitle(newStatus);
            } else if (!"com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both install the manager's playlist
     * with the saved modes, sync the service and refresh the list and icons. NOT_LOADED falls
     * through to expanding the playlist. An ERROR with ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one. The service is updated only if it had none or was
                // already on this playlist.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio627337_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved back at once, and the UI is refreshed so
                    // controls reflect the new object that may now be shared with the service.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio627337_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expansion does not leave it running.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev653868.app1073537.Audio627337.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorType = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");

                if (errorType != null) {
                    // PlaylistStatus.valueOf requires the STATUS extra to name a constant. Only
                    // ERROR_EXPANDING has a visible effect, stopping the spinner started by
                    // expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorType);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
