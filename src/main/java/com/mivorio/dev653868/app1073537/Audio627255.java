/*
 * Drives a music player screen: a RecyclerView of playlist rows, a control bar with play, pause,
 * prev, next, shuffle, repeat and a seek bar, and menus whose actions become intents or calls to a
 * bound AudioService and AudioCacheService. The playlist is either built at once from resource
 * arrays or, when expandable, loaded and expanded by Audio627255_PlaylistManager, which answers by
 * local broadcast and passes the list through a static stash. onStart binds both services and
 * registers receivers, and onStop undoes this. Track info runs a lookup behind progress dialog 3
 * and then shows dialog 2, and a CacheSyncTask aligns cache states with files and the player.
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
 * The activity is its own click listener for every control button and serves as both the
 * item-click and the context-menu listener of the PlaylistAdapter; refreshAdapter passes this
 * instance in all three roles when it creates the adapter.
 */
public class Audio627255 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Intent extra naming the playlist index to start playing. onCreate reads it only on a first
     * create, with -1 when it is absent, and it is consumed once, either when the playback service
     * connects or when refreshAdapter runs with a service present.
     */
    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Used as the name of every playlist this screen builds, and as the asset folder prefix in
     * onPrepareDialog when no playlist exists yet.
     */
    private static final String ITEM_KEY = "Audio627255/playlist_80";
    private static boolean sEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ActivityHelper sActivityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Action of the play request that context group 11 wraps in a PendingIntent for the cache
     * service, so a finished download can start playback in AudioService directly, with no
     * activity in between.
     */
    public static final String PLAY_ACTION = "com.mivorio.dev653868.app1073537.audio.action.PLAY";

    /**
     * Keys of the bundle written in onSaveInstanceState and read back in onCreate; together they
     * carry the pending lookup item, the last bad url, the dialog flag, the six track info fields,
     * the status text and the dialog's scroll offset across recreation.
     */
    private static final String GETTING_INFO_ITEM = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE     = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM     = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST    = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR      = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // Instance state variables - these are saved and restored
    private static final String START_REFRESH_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Keys of the refresh state: whether the spinner should run once the menu exists, whether the
     * refresh item is kept, and whether the playlist is expandable.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Last toolbar colour received in onToolbarSwatchReady; it stays 0 until a colour other than
     * -1 arrives, and it is then painted on the control bar.
     */
    private int toolbarColor = 0;
    /**
     * Text shown by track info dialog 2. setTrackInfoFields writes it, clearTrackInfo blanks it,
     * prepareTrackInfoDialog copies it into the views, and onSaveInstanceState keeps it across
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Text last put into the title bar through setTrackTitle. Several paths compare it with the
     * no_track string to decide whether the service's title or a stop may overwrite it, so an
     * error message is not replaced too early.
     */
    String statusText;

    /**
     * Item whose track info is being looked up. The context menu sets it before showDialog(3), and
     * onPrepareDialog reads it to start the lookup; a result, a failure, a cancel or onDestroy
     * clears it.
     */
    AudioItem pendingItem = null;
    /**
     * The running lookup task, kept so that cancelling the progress dialog and onDestroy can
     * cancel it with interruption.
     */
    MetadataTask currentTask = null;
    /**
     * Volatile, so a write from one thread is seen by reads on another. A live-stream uri equal to
     * it skips the network lookup, and an empty info dialog is shown instead.
     */
    volatile String lastBadUrl = null;
    /**
     * Root view of dialog 2, inflated once in onCreateDialog. prepareTrackInfoDialog fills its
     * children and onSaveInstanceState reads its scroll view.
     */
    View trackInfoView;
    /**
     * Vertical offset reapplied to the info dialog's scroll view after layout. It is restored from
     * saved state and reset to 0 whenever a new lookup result arrives or the info is marked up to
     * date.
     */
    int trackInfoScrollY;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * Set when the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start the spinner later; it is also saved across recreation.
     */
    private boolean refreshAnimating;
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again on
     * every pause.
     */
    private boolean retainedInstance;
    /**
     * True while dialog 2 should be visible. Its OK button and its cancel clear the flag,
     * prepareTrackInfoDialog fills the views only while it is set, and onCreate counts it as a
     * pending info request.
     */
    boolean showingTrackInfo;

    /**
     * -1 until onCreate resolves the app name resource; the share paths use it to build the
     * fallback text when an item gives no text.
     */
    int appNameId = -1;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Sync task started on each cache service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a permission
     * answer. -1 in either field means nothing is pending, and every refusal, cancel or completion
     * path resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession pendingCacheOp;
    private AudioService audioService;
    /**
     * True between a successful playback connection and onStop's unbind; onStart and playTrack
     * test it before binding again.
     */
    private boolean serviceBound = false;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same toast.
     */
    private Toast toast = null;
    /**
     * Accent tint for buttons, title and times. It starts as a partly transparent white (alpha
     * 0xDF) until applyThemeColors replaces it with the toolbar text colour or the swatch colour.
     */
    private int accentTint = 0xDFFFFFFF;
    /**
     * Dimmed tint for inactive shuffle and repeat icons, derived from accentTint in
     * applyThemeColors.
     */
    private int dimTint = 0xDFFFFFFF;

    /**
     * True between the cache service connecting and onStop's unbind; onStart binds again only
     * while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * These flags gate the context menu entries and the share action; they start true and nothing
     * in this class reassigns them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    /**
     * Blink phase: when true the next tick shows the time label, when false it hides it, and every
     * tick flips the value.
     */
    private boolean blinkState = false;
    /**
     * The refresh menu item, or null when the menu has not been built or the refresh item was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the lookup callbacks rely on that.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation stored at creation.
     */
    private int lastRotationValue = -1;

    /**
     * Asks for track 0 to start once the service and playlist are ready; both consumers clear it
     * after one use.
     */
    private boolean autoPlayPending;
    /**
     * Index from EXTRA_AUTO_PLAY_TRACK, or -1 when none. The service connection and refreshAdapter
     * each consume it once and set it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * In-process broadcast manager. All three receivers register through it, so they get only
     * broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * getEventName joins the lower-cased category with this suffix, giving "audio_event".
     */
    public static final String EVENT_NAME         = "_event";
    public static final String EVENT_CATEGORY     = "Audio";

    /**
     * True from the moment a playback bind is requested until onStop unbinds, so onStart does not
     * request a second bind while the first is still connecting.
     */
    private boolean playbackConnectionPending = false;
    /**
     * Binds the playback service; on connect adopts the service's playlist when it matches this
     * screen's, otherwise hands this screen's playlist to the service, then applies any pending
     * auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the service. The null checks
            // further down cover the case where it yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is redrawn at once, before the playlists are reconciled, so the controls
            // already reflect the service's state.
            refreshPlaybackUi();
            // A paused player on this screen's playlist restarts the blinking time label, which
            // the previous onStop may have stopped.
            if ((audioService != null)
                    && (isPlayingCurrentPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlink();
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // When the service already holds an equivalent list, this screen switches to
                    // the service's instance so both sides share one playlist object and its
                    // current index.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty or absent service playlist is replaced with this screen's list,
                    // with auto-start turned off so binding alone never starts playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent takes priority over the generic
                // auto-play flag; both are cleared so the request fires only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn last, after a possible playlist swap, so they
            // match the modes that now apply.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Binds the cache service and points it at the shared cache file, then merges this screen's
     * own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected before this screen's own cache file is merged, and the
            // sync task starts only after both calls have returned.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCachedFile("Audio627255_cache.dat");
            // A new sync task runs on each connection, and onStop cancels it. Its activity field
            // must be set before execute, because doInBackground reads everything through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio627255.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost connection drops any pending cache operation, since it can no longer reach
            // the service.
            pendingCacheOp = null;
        }

    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing blinks until setCurrentTime has looked up and cached the time label.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reposts itself once a second only while the service reports playing, so polling stops on its
     * own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means no position is available; the time label then shows
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // Posting on the seek bar with a 1000 ms delay makes the bar and label update
                    // about once a second.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text; for example title "Song", artist "Band", year "1999" and no album
     * gives "Song (Band, 1999)", with the item's uri appended only when the item is shareable.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        // A title is needed for the structured form. Without one, the uri alone is used, and with
        // neither title nor uri the format argument is an empty string.
        if (item != null && item.title != null && item.title.length() > 0) {
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            nowPlaying = item.title;
            // The parts join with ", " in album, artist, year order inside parentheses, so title
            // "Song", album "A" and year "2001" give "Song (A, 2001)".
            if (hasAlbum || hasArtist || hasYear) {
                nowPlaying += " (";
                if (hasAlbum) {
                    nowPlaying += item.album;
                    if (hasArtist) {
                        nowPlaying += ", " + item.artist;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + item.year;
                    }
                } else if (hasArtist) {
                    nowPlaying += item.artist;
                    if (hasYear) {
                        nowPlaying += ", " + item.year;
                    }
                } else if (hasYear) {
                    nowPlaying += item.year;
                }
                nowPlaying += ")";
            }
            // Only remote items get their uri appended, after one space, for example "Song (Band)
            // " followed by the uri.
            if (item.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlaying = item.uri;
        }
        // The text built above is the argument of the listening_to format string.
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored, so neither playback nor the cursor change.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // With no playlist or an invalid index the menu stays empty, and onContextItemSelected
        // never sees an index for a missing item.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        // The track info entry is offered only when the index yields an item; otherwise the header
        // shows a generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Context menu group ids double as actions in onContextItemSelected, and the item id
            // carries the playlist index.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone option is offered only on devices with a phone radio.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the playlist index; -1 marks an item this screen did not add, so the
        // superclass handles it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action, so adding an entry means choosing a group number that
        // does not collide with these cases.
        int group = item.getGroupId();
        Intent intent;
        switch (group) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound; each first needs the
            // system write-settings permission.
            case 1:
                if (showRingtoneOption)
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                break;

            case 2:
                if (showNotificationOption)
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                break;

            case 3:
                if (showAlarmOption)
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                break;

            case 4:
                if (showShareOption) {
                    // intent stays null whenever the item or playlist is missing; a toast explains
                    // the problem and no share chooser opens.
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            // If the item yields no text, the share falls back to the app label.
                            String shareText = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppIconHelper.getAppName(this, appNameId)) : nowPlaying;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Track info: the item is stored in pendingItem before showDialog(3), because
            // onPrepareDialog reads it from there to start the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Group 11 downloads a track and plays it when the download finishes: the play request
            // is wrapped in a PendingIntent handed to the cache service.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Live streams and non-cacheable items are never downloaded.
                    if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps Android from treating
                        // it as the same as an earlier one whose extras differ, since
                        // PendingIntent matching ignores extras.
                        int resultId = IdGenerator.next();
                        Playlist list = playlist;
                        String title = track.title;
                        Intent result = new Intent(PLAY_ACTION, null, this, AudioService.class);
                        result.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
                        result.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                        if (list != null)
                            result.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", list.id);
                        result.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627255_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            result.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
                        // The playlist load intent travels with the play request so the service
                        // can reload this playlist if it is no longer in memory.
                        Intent loadIntent = Audio627255_PlaylistManager.createLoadIntent(this, "Audio627255_playlist.json");
                        result.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The play request is wrapped as a service PendingIntent, which the cache
                        // service can fire later without this activity being alive.
                        PendingIntent autoPlay = PendingIntent.getService(this, resultId, result, 0);
                        if (autoPlay != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes out as a service intent.
                            if (cacheService != null) {
                                cacheService.downloadItem(track.uri, false, true, autoPlay);
                            } else {
                                Intent download = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", track.uri);
                                download.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Group 12 queues a download without playing it afterwards.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download needs a bound cache service; without one the request does
            // nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Groups 14 and 15 both play the chosen track through playTrack.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the service is playing this screen's playlist and the
            // index is selectable.
            case 16:
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Group 18 rewinds the track: it seeks the player when this playlist is active, and
            // clears the stored cache progress in either case.
            case 18:
                if (audioService != null
                        && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group this switch handles consumes the event, even when a guard inside its case
        // skipped the action.
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, and loads the playlist
     * either from the manager service or built directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before onStart, where all three receivers are registered through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627255_activity_title);
        // The stub is replaced by the music_controls layout before the buttons are looked up,
        // since the buttons live inside that layout.
        ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 keeps the layout's own root id, so R.id.music_controls still
            // finds the bar in onToolbarSwatchReady.
            stubControls.setInflatedId(-1);
            if (stubControls.inflate() == null) {
                stubControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
        // other buttons are only wired to onClick.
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
        // setHasFixedSize lets the RecyclerView skip a full relayout when only the contents of the
        // adapter change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppIconHelper.getAppNameResId(this);
        }
        boolean trackInfoRequested = false;
        // A saved pending item means a track info lookup was in progress, which counts as a track
        // info request.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoRequested = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_INFO_ITEM);
            if (pendingItem != null)
                trackInfoRequested = true;
            // The six info fields are restored even when no dialog was showing, so
            // prepareTrackInfoDialog has text ready if dialog 2 is shown again.
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A saved status text goes straight back into the title view, so an error or the track
            // name stays visible after rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(START_REFRESH_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        // The extra is read only on a first create, so a recreated screen does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With no saved playlist, an expandable playlist is loaded asynchronously by the manager
        // service; otherwise it is built right away from the resource arrays.
        if (!Audio627255_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio627255_track_types, R.array.Audio627255_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The cache may be up to a day old (86,400,000 ms); while track info is shown or
                // requested the max age is 0.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoRequested) ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager.action.LOAD", null, this, Audio627255_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627255_playlist.json");
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else {
                // For a playlist that is not expandable, the list is built at once from the four
                // resource arrays, using the modes from preferences and the class name as id, and
                // shown straight away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = ITEM_KEY;
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio627255_track_files, R.array.Audio627255_track_titles, R.array.Audio627255_track_descriptions, R.array.Audio627255_track_types);
                trackBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // Use a saved playlist.  First task is to update expandable status...
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio627255_track_types, R.array.Audio627255_track_files);
                needsRefresh = playlistExpandable;
            }
            // The refresh spinner is shown again if an expansion is still running from before.
            if (Audio627255_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // -1 tells applyThemeColors to take the tint from the toolbar theme, since no swatch has
        // arrived yet.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows a progress spinner while the info is fetched;
     * both ids are used by showDialog and onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so prepareTrackInfoDialog and
                // onSaveInstanceState can reach its children later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running fetch and removes the dialog
                        // so the next request builds a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                // Any other dialog id is left to the superclass.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onDestroy() {
        // The fetch task is cancelled here so it does not report back to a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The service reference is dropped only here, not on unbind, so calls between onStop and
        // onDestroy can still reach the service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;
        switch (item.getItemId()) {
            // Saves the scroll position first, then asks the manager to rebuild the playlist from
            // resources.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This screen always answers the go-to-current-track item with a toast saying there is
            // no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle cases fall through to the superclass, since handled is never set for
                // them.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;

            // Repeat items are consumed only when a playlist exists; otherwise handled stays false
            // and the superclass receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;


            // Stop is consumed even when no service is bound, in which case nothing is sent.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                // When the service has a track ready, its title and uri are shared; otherwise the
                // screen's current playlist item is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if ((title != null) && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                // An empty result falls back to the listening_to text with the app name.
                String shareText = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppIconHelper.getAppName(this, appNameId)) : nowPlaying;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

        }
        // Anything this switch did not consume, including both shuffle items, goes to the
        // superclass.
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position and the current track are stored on every pause.
        saveListState();
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands this screen's playlist to the service and starts at its current index.
            if (id == R.id.play) {
                // Play does nothing until the service is bound, because the intent needs the
                // service's own action and class.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The start index is the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                    startService(intent);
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
                // Prev and next go through the service only when it plays this playlist; otherwise
                // they just move the local cursor and redraw the list.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL, and a toast names the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627255_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The time label is looked up lazily and cached; unlike the title and seek bar, onStop does
     * not clear this cache.
     */
    private void setCurrentTime(final String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup and cache as setCurrentTime, for the total-time label.
     */
    private void setTotalTime(final String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument, and
     * dismissing with back reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored, so callers may pass an optional message as it is.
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
     * Remembers the sound type and track, then sends the user to the system write-settings screen;
     * the answer comes back with request code 50.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingType = soundType;
        pendingIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings page for this app alone
                                // rather than the general list.
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                                startActivityForResult(permissionIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A granted permission resumes the remembered request; a refusal clears it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; -1 in either means the request was dropped while
                // the settings screen was open.
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound type passed from setSoundWithPermission. Code 3 (alarm)
     * maps to setSoundAs type TYPE_ALARM. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which Android delivers when the request is interrupted,
                // counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Returns true for a non-null url other than the last one remembered as bad.
     */
    private boolean hasNewHtml(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lookup item is saved only while a lookup is pending; onCreate treats its presence as
        // a track info request, which sets the playlist reload age to 0.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_INFO_ITEM, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // Scroll position is saved only while the info dialog is open, so it can be restored after
        // recreation.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The info fields and status text are always written, even when null, so the restore gets
        // exactly what was here.
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(START_REFRESH_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchColor) {
        // A colour of -1 leaves the control bar background unchanged, but the icons are still
        // retinted below.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlBar != null) {
                musicControlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    private void applyThemeColors(int swatchColor) {
        // A value of -1 means no swatch; the contrast colour of the toolbar background is used
        // instead.
        if (swatchColor == -1) {
            // A resource id of 0 is treated as no toolbar theme, and the tints then keep their
            // previous values.
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                accentTint = swatchColor;
            }
        } else {
            accentTint = swatchColor;
        }
        // dimTint begins equal to the accent and is dimmed only when a toolbar theme exists.
        dimTint = accentTint;
        // Shuffle and repeat icons use a dimmed version of the accent tint so an inactive mode
        // looks muted.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            dimTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), accentTint);
        }
        // Play, pause, prev, next, title and both times get the full accent. Shuffle and repeat
        // start dimmed here, and updateShuffleIcon and updateRepeatIcon switch an active mode to
        // the accent later.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentTint);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
        }
        time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(accentTint);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the superclass builds the retained object.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the playback service at most once: the pending flag stops a second bind while the
     * first is still connecting.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !playbackConnectionPending) {
            Intent intent;
            playbackConnectionPending = true;
            // With BIND_AUTO_CREATE the service is created if it is not running yet;
            // onServiceConnected then finishes the setup.
            intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds.
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if absent. onStop unregisters the service ones and sets
        // them to null, so start and stop stay paired; the playlist receiver stays until onDestroy,
        // so a result that comes while the screen is away is not lost.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The UI is drawn even before the bind completes; with no service reference yet it shows
        // the disabled no-track state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist that has not been saved yet is saved before the screen goes away.
        if (playlistExpandable && !Audio627255_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task is cancelled because it calls the cache service, which is unbound just
        // below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also clears the pending flag so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            playbackConnectionPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Both service receivers are removed here so that no broadcast updates views while the
        // screen is stopped.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // The cached views are dropped so later calls look them up again.
        trackTitleView = null;
        seekBar = null;
        // The spinner stops and its flag is cleared, so it restarts only if onCreate finds an
        // expansion still running.
        stopRefreshAnimation();
    }

    private void savePlaylist() {
        // The save request names the same file that onCreate loads from and that expandPlaylist
        // saves to.
        Intent saveIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager.action.SAVE", null, this, Audio627255_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627255_playlist.json");
        // The playlist is handed over through a static stash, not through the intent, before the
        // save request starts.
        Audio627255_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the service is bound and plays the same playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Redraws seek bar, times, title and buttons from the service state; when the service plays
     * another list, the controls are reset to a disabled "no track" state.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the status text only when there is none or it is
                    // the "no track" text, so an error message stays visible.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // A position of -1 shows 0:00 and an empty bar.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 likewise shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Polling starts only while playing, and progressUpdater stops reposting on
                    // its own once playback halts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else seekBar.setProgress(0);
                // A new listener replaces the previous one on each refresh. Only user drags seek,
                // and only while this playlist is playing, but the time label follows the drag in
                // both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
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
                // The buttons follow the service state, and updatePlayPauseButtons checks the
                // playlist match again itself.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The list is redrawn so rows stop showing a play state for this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears only the progress and current time; the total time is left unchanged.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        // The blinker is a field initialised at construction, so the null check guards only
        // against a later reassignment.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // Visibility is restored after stopping so the label is never left hidden mid-blink.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            // SEQUENTIAL resets the drawable and dims it, while SHUFFLE keeps the current drawable
            // and tints it with the accent.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = dimTint;
                    break;

                case SHUFFLE:
                    tint = accentTint;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this playlist and the service's playlist and stores it in
     * preferences. The service list is only reshuffled when it differs from this one, since this
     * one was just shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name, which readShuffleModePref parses back with
                // valueOf, and commit writes to disk before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = dimTint;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = accentTint;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced right after by the SRC_IN accent tint.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = accentTint;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local playlist, the icon and the stored preference, the
     * same order setShuffleMode uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while this screen's playlist is the one playing.
        boolean canPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible at a time.
            if (canPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The status text is stored as well as shown, so the title survives recreation through
     * onSaveInstanceState.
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

    /**
     * Fills the dialog fields: for stream info the listener and bitrate stats go in the shoutcast
     * field, and the title gets the stream description under a blank line.
     */
    private void setTrackInfoFields(AudioItem item, TrackInfo2 info) {
        String description;
        // Compared by reference with the shared empty instance, which marks "no info".
        if ((info != null) && (info != TrackInfo2.empty())) {
            String separator = System.getProperty("line.separator");
            // For example item title "Radio" with song "Tune" gives "Radio", two line separators,
            // then "Tune"; an empty song title leaves just "Radio".
            trackTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;
            StringBuilder descriptionBuilder = new StringBuilder();
            // A nonzero status counts as online, and the following lines list current and unique
            // listeners, peak, maximum and bitrate, one per line.
            descriptionBuilder.append(getString(info.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline));
            descriptionBuilder.append(separator);
            descriptionBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            descriptionBuilder.append(separator);
            descriptionBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            descriptionBuilder.append(separator);
            descriptionBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            descriptionBuilder.append(separator);
            descriptionBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
            description = descriptionBuilder.toString();
        } else {
            trackTitle = item.title;
            description = "";
        }
        trackShoutcast = description;
        // Artist, album and year are blanked on every call, so those sections stay hidden in
        // dialog 2; the description comes from the item itself.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Runs on the handler because fetch callbacks may arrive off the UI thread; the spinner dialog
     * is removed before the info dialog shows.
     */
    void onTrackInfoReceived(final AudioItem item, final TrackInfo2 info) {
        // Task and item are cleared at once on the calling thread, so a state save after this
        // point no longer records a pending lookup.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFields(item, info);
                    // The scroll offset is reset so a new result opens at the top instead of at an
                    // older track's offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track info of the track shown last and removes the dialog that showed it, so the
     * next dialog is built afresh and holds nothing of an earlier track (a stream's shoutcast lines).
     */
    void clearTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackShoutcast = "";
        trackDescription = "";
        removeDialog(2);
    }

    /**
     * The track info is up to date: the lookup that was pending is over (a restart does not fetch it
     * again) and the dialog opens at its top, not at a restored scroll offset.
     */
    void updateTrackInfo() {
        currentTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Checks that the file the cache service names for this entry exists on disk; it is false
     * without a bound service or with an empty name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemFilePath(fileName)).exists();
    }

    // Keeps the service's playlist in step with a freshly loaded one
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a service or a loaded list.
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index search runs only when the service list does not match this screen's
                // playlist but is the same playlist as the loaded one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        // A service playing some other playlist is left untouched.
                        return;
                    }
                    // The service's own index is kept while it still points at the service's
                    // current item; otherwise that item is located in the loaded list with
                    // indexOf, then by its uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's cursor where it was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The player state is copied onto the loaded list so saveListState records the
                // real state.
                loaded.playerState = audioService.getState();
            }
            // When the service playlist is this screen's or matches the loaded one, the service is
            // switched to the loaded list.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Only the fully mounted state counts, so read-only media is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        // With no telephony service at all the device is treated as having a phone.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * The ringtone, notification and alarm types are the ones setSoundAs receives; any other
     * value throws.
     */
    private String getSoundTypeName(int type) {
        int stringRef;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRef = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringRef = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringRef = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringRef);
    }

    /**
     * Needs external storage write access; the sound type doubles as the permission request code,
     * answered in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(final int soundType, final int trackIndex) {
        pendingType = soundType;
        pendingIndex = trackIndex;
        // If the permission is already granted the sound is set at once; otherwise an explanation
        // dialog comes first when Android suggests one, else the request goes out directly.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio627255.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            switch (soundType) {
                case 1:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Alarm is menu group 3 but sound type TYPE_ALARM.
                    setSoundAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The pending request is cleared after a direct set, just as the permission-result
            // path clears it.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Live streams cannot become a sound, and ringtones need a phone radio; the file copy itself
     * is left to SetRingtoneService.
     */
    private void setSoundAs(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the could-not-get-item toast
                // rather than an exception.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the RingtoneManager type all travel as
                    // extras to SetRingtoneService.
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(service);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The cursor moves even when playback cannot start.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track comes from the adapter; a missing adapter or item makes this do nothing beyond
        // moving the cursor.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped, so refreshPlaybackUi looks it up again and,
            // finding the cache empty, writes the service's now-playing title.
            trackTitleView = null;
            // An unbound service is bound with the same intent, and the UI refreshes once it
            // connects.
            if (!serviceBound) {
                playbackConnectionPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Updates track title, play buttons
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The manager receives an empty playlist shell through the stash, plus the resource array ids
     * to fill it from, and saves the result when done.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627255_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = ITEM_KEY;
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The empty playlist shell is stashed before the request is sent, so it is in place when
        // the manager reads it.
        Audio627255_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627255_track_files);
        loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627255_track_titles);
        loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627255_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627255_track_types);
        loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627255_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        // The spinner starts now, and the EXPANDED broadcast or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as context and both listeners; later
            // calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627255));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The list returns to the first row saved by saveListState.
        restoreListScroll();
        // Auto-play starts only when the player is prepared, or paused on another playlist, so
        // this playlist's paused track is not restarted.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPrepared() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPrepared() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, while list scroll and the player state
        // use getPreferences, a separate file for this activity.
        return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins; it defaults to OFF, so the playlist and service fallbacks are
     * reached only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = readRepeatPref();
        if (repeat == null) {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the stored default SEQUENTIAL means the fallbacks run only when no
        // preferences are available.
        Playlist.ShuffleMode mode = readShuffleModePref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws on a stored name that is not an enum constant.
            repeat = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return repeat;
    }

    private Playlist.ShuffleMode readShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws on a stored name that is not a ShuffleMode constant.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the default of 0 scrolls to the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first completely visible row is what restoreListScroll scrolls back to.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no item is fully visible; 0 is stored instead.
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state is stored by enum name, together with the current
                        // index, which is -1 when no track is current.
                        String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + EVENT_NAME;
    }

    /**
     * Without a menu item yet, the flag asks onCreateOptionsMenu to start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a later menu creation does not start
        // the spinner.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its share icon, or removed when sharing is
        // turned off.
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
        // The refresh item exists only for playlists that can be refreshed.
        if (needsRefresh) {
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                prepareTrackInfoDialog();
                break;

            case 3:
                // The item comes from pendingItem, set by the context menu or restored from saved
                // state; with none, an error toast is posted.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is asked for its info only when its url differs from the
                        // last one remembered as bad; otherwise an empty info dialog is shown.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            Audio627255TrackInfoStreamListener info = new Audio627255TrackInfoStreamListener(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(info);
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            onTrackInfoReceived(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio627255TrackInfoFileListener info = new Audio627255TrackInfoFileListener(this, item);
                        // Asset files are read through an AssetFileDescriptor, while any other
                        // file has its uri passed to HtmlTrackInfoTask.
                        if (item.isAsset()) {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(info);
                            currentTask = metadataTask;
                            try {
                                String assetPath = item.uri;
                                // Without a playlist ITEM_KEY serves as the folder, so an asset
                                // "a.mp3" opens as "Audio627255/playlist_80/a.mp3".
                                String folder = playlist != null ? playlist.folder : ITEM_KEY;
                                // Assets in a playlist folder are opened under that folder path.
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                // If the asset cannot be opened, the lookup is abandoned and the
                                // failure is reported on the handler.
                                metadataTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio627255TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            HtmlTrackInfoTask infoTask = new HtmlTrackInfoTask(info);
                            currentTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // Reached when dialog 3 is prepared without a pending item, for example after
                    // a cancel or a finished lookup cleared it.
                    handler.post(new Audio627255TrackInfoErrorToast(this));
                }
                break;
        }
    }

    /**
     * Prepares the track info dialog: fills its views from the track fields, and hides a section
     * that has no text.
     */
    void prepareTrackInfoDialog() {
        // With the flag clear the views are left as they are.
        if (showingTrackInfo && (trackInfoView != null)) {
            TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (info != null) {
                // An empty title shows track_has_no_title instead.
                String title = (trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                info.setText(title);
            }
            // Each section is a heading, a divider line and a text view, shown together when the
            // field has text and hidden together when it does not.
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            info = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackArtist != null) && (trackArtist.length() > 0)) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackArtist);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            info = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackAlbum);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            info = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackYear != null) && (trackYear.length() > 0)) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackYear);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }
            // The shoutcast section holds the stream statistics from setTrackInfoFields, so for
            // files it is empty and hidden.
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackShoutcast);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            info = (TextView) trackInfoView.findViewById(R.id.description_text);
            // The saved scroll offset is reapplied only in this branch, that is only when there is
            // a description.
            if ((trackDescription != null) && (trackDescription.length() > 0)) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackDescription);
                    info.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the layout, when the restored
                    // offset can take effect.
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
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The entry matching the current mode is checked; any shuffle mode other than
                // SEQUENTIAL checks shuffle_mode_on.
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuId;
                switch (getRepeatMode()) {
                    // Listed first, default covers OFF and any other mode, which all check
                    // repeat_mode_off.
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the five service broadcasts and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist this screen is not showing are ignored.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button and zeroes the bar,
                    // before the track has any position.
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

                    // Playing redraws everything, which also restarts the seek polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop the title is cleared unless it already shows "no track".
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so the rows can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    // Now-playing text that arrives after a stop is ignored so the cleared title
                    // stays cleared.
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else
                    nowPlaying = getString(R.string.no_track);
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A null message leaves the title unchanged.
                    setTrackTitle(errorMessage);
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

    /**
     * Handles the manager's results: LOADED and EXPANDED adopt the stashed playlist, NOT_LOADED
     * starts an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistChanged = false;
            if ("com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, since it compares the service list with the playlist
                // being replaced.
                playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so a fallback, if reached, uses the old
                // playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio627255_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // A freshly loaded playlist is saved back at once.
                    savePlaylist();
                    // The service had no list or was on the old one, so it is pointed at the new
                    // list.
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Updates seek bar, current / total times, play / pause buttons
                    refreshPlaybackUi();
                    if ((audioService != null)
                            && (isPlayingCurrentPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlink();
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load path, except that no save follows, since the expand request
                // asked the manager to save, and the spinner stops even when nothing was stashed.
                playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio627255_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev653868.app1073537.Audio627255.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... objects) {
            // Runs on a worker thread and calls the cache and audio services from there, reading
            // all state through the activity field.
            Playlist list = activity.playlist;
            boolean dataChanged = false;
            if ((list != null) && (activity.cacheService != null)) {
                // Both settings are read once for the whole run.
                boolean keepDownloads = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchedCurrent = list.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used instead, so
                    // no row here counts as current.
                    AudioItem currentItem = matchedCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = list.size();
                    // isCancelled is checked before each item, so onStop's cancel stops the loop
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                if (info.complete) {
                                    // A pinned item stays complete only while downloads are kept
                                    // and its file still exists.
                                    if (!(keepDownloads && activity.isCachedFileAvailable(info.fileName))) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.isCachedFileAvailable(info.fileName)) {
                                        activity.cacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // state comes from info fetched before the updates above, so it is
                                // the state this item had when the run began.
                                CacheItem.CacheState state = info.state;
                                // With auto-download on, queued items that can be cached and are
                                // not live streams are queued again.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matchedCurrent || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (matchedCurrent && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // The current item's state is left unchanged when the player
                                    // is neither playing nor paused.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the complete and downloaded reconciliation runs, and
                    // no play state is touched.
                    int n = list.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                if (info.complete) {
                                    if (keepDownloads && activity.isCachedFileAvailable(info.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemComplete(uri, false);
                                } else {
                                    if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && activity.isCachedFileAvailable(info.fileName)) {
                                        activity.cacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is autoboxed to a Boolean and cast back in onPostExecute.
            return dataChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // The list is redrawn only if something changed and the task was not cancelled.
            if (!isCancelled() && dataChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Assigned by the cache connection right before execute; every access in the task goes
         * through it.
         */
        Audio627255 activity;
    }

}
