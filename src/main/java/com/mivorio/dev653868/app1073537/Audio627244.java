/*
 * Shows a fixed list of audio tracks in a RecyclerView with transport controls, and drives
 * AudioService and AudioCacheService through bound connections and through started-service
 * intents. onStart binds both services and registers the local broadcast receivers; onStop unbinds
 * them and unregisters the audio and ringtone receivers, so live service state is only reliable
 * between those two callbacks. When the track list is expandable, the playlist comes from
 * Audio627244_PlaylistManager, which answers by broadcast and hands the list over through its
 * shared-playlist slot; otherwise onCreate builds it from resource arrays. Shuffle and repeat
 * modes are persisted in SharedPreferences and pushed to both the local playlist and the service's
 * playlist, and context-menu actions lead to ringtone setting behind two permission gates,
 * sharing, track-info dialogs and cache operations.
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
import android.text.TextUtils;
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
 * Acts as the click, item-click and context-menu listener for its own controls and for the
 * PlaylistAdapter that refreshPlaylistView creates, so row taps and long-press menus come back
 * here with the row index.
 */
public class Audio627244
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Filled from the binder's serviceRef in audioConnection.onServiceConnected and set to null
     * only in onDestroy, so after onStop it can still point at the last bound instance; every use
     * in this class checks it for null first.
     */
    private AudioService audioService;

    /**
     * Filled when cacheConnection connects. Context-menu cache actions call it directly when it is
     * set, and otherwise send an equivalent intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Guards against binding the cache service twice in onStart and decides whether onStop has a
     * binding to release.
     */
    private boolean cacheBound;

    /**
     * Found in onCreate; its adapter is created once in refreshPlaylistView and then only
     * re-pointed at new playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Registered in onStart and unregistered in onStop; the null check in onStart stops a second
     * registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart but unregistered only in onDestroy, so playlist load and expand
     * results that arrive while the activity is stopped still update the playlist field.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts stay inside the app process; all three receivers go through this one
     * manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Launching-intent extra that holds a track index to auto-play. It is read only when there is
     * no saved state, so a rotation does not start playback again.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Bundle keys for the track-info dialog state written in onSaveInstanceState and read back in
     * onCreate, so an open or pending info dialog survives recreation.
     */
    private static final String TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR = "TrackInfoYear";
    private static final String TRACKINFO_SC = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESC = "TrackInfoDescription";

    /**
     * Bundle keys for the toolbar and status state; onCreate restores them before it decides
     * whether to start another playlist load.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Bundle key for the last live-stream URL whose info fetch failed. isNewHtml compares against
     * it so the same URL is not fetched again.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACKINFO_SCROLLY = "TrackInfoScrollY";

    /**
     * The first three keys live in the activity's own getPreferences file, written by
     * saveListPosition. The two mode keys live in the separate PREFS_KEY file through
     * getPlayerPrefs.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * File name passed to the playlist manager for LOAD, SAVE and EXPAND, and in the preview play
     * intent's reload intent.
     */
    private static final String PLAYLIST_FILE = "Audio627244_playlist.json";
    /**
     * Cache index selected on every cache-service connection; the file named CLASS_PREFIX +
     * "_cache.dat" is then merged into it.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CLASS_PREFIX = "Audio627244";

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. They share
     * values with the permission codes below, but the two sets never meet in one switch.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Each value is stored as pendingRingtoneType and also sent as the runtime-permission request
     * code, so onRequestPermissionsResult can tell which sound type to set from the code alone.
     */
    private static final int CONFIRMED_RINGTONE_PERMISSION = 1;
    private static final int CONFIRMED_NOTIFICATION_PERMISSION = 2;
    private static final int CONFIRMED_ALARM_PERMISSION = 3;

    private static final String PREFS_KEY = "com.mivorio.dev653868.app1073537.AudioActivity";
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code.
     */
    private static final int WRITE_SETTINGS = 50;

    // Context menu group ids
    private static final class GroupId {
        /**
         * The group id names the action, and the menu item id carries the playlist index of the
         * row, which onContextItemSelected reads back with getItemId.
         */
        static final int SET_AS_RINGTONE = 1;
        static final int SET_AS_NOTIFICATION_SOUND = 2;
        static final int SET_AS_ALARM_SOUND = 3;
        static final int SHARE = 4;
        static final int SHOW_TRACK_INFO = 6;
        static final int PREVIEW_THIS_ITEM = 11;
        static final int CACHE_THIS_ITEM = 12;
        static final int CANCEL_CACHING = 13;
        static final int PLAY_THIS_ITEM = 14;
        static final int RESUME_THIS_ITEM = 15;
        static final int PAUSE_THIS_ITEM = 16;
        static final int STOP_THIS_ITEM = 17;
        static final int RESET_POSITION = 18;
        static final int DELETE_CACHED_ITEM = 19;
    }

    private static boolean defaultEnabled = true;

    /**
     * Remembers the requested sound and row across the permission dialogs and the settings round
     * trip. -1 means no request is pending; every deny, cancel or completion path resets both to
     * -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The track-info fields hold the text last shown in TRACK_INFO_DIALOG. showTrackInfo fills
     * them, onPrepareDialog reads them, and they are saved across recreation.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The latest CacheSyncTask, started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask trackInfoSyncTask;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description view. It is captured on save, restored by a post in
     * onPrepareDialog, and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    /**
     * Item whose info is being fetched while GET_TRACK_INFO_DIALOG is up. It is saved in the
     * Bundle, and a restored value makes onCreate pass a zero max age to the playlist load.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask infoTask;
    /**
     * Volatile so that a write from a task thread is seen by the main thread's isNewHtml check.
     */
    volatile String lastBadHtml;

    /**
     * Both tints are recomputed from the toolbar theme in applyToolbarColors; active tints the
     * transport controls, inactive tints the mode indicators when they are off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * Static so that one helper serves every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * -1 means not yet resolved; onCreate resolves it once and share text uses it for the app-name
     * fallback.
     */
    int appLabelId = -1;
    /**
     * Mirrors the text last put in the track-title view, so it can be restored after recreation
     * and compared against no_track.
     */
    private String statusText;
    /**
     * True when the track list must be expanded by the playlist manager rather than built in
     * onCreate. It gates playlist saving in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the service and the playlist are ready; it is cleared
     * after that attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Set when a refresh animation is requested before the menu item exists. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh action in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while TRACK_INFO_DIALOG is open. Both dialog buttons clear it, and onCreate reads it
     * back from the Bundle.
     */
    boolean showingTrackInfo;

    /**
     * Feature switches for the context-menu and share actions; each menu entry and each handler
     * checks its switch again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Looked up lazily here and in updatePlayPauseButtons; only one of the two is visible at a
     * time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A null view or an id outside the switch does nothing; several ids also need a bound service.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                // Hands the activity's playlist to the service before the play intent, so the
                // service plays this list. The index sent is the playlist's current index, or 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this, audioService.getClass());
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
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // When the service is playing this list, the rewind goes to the service. Otherwise
            // only the local cursor moves, and the adapter redraws to highlight the new current
            // row.
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else {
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
                break;

            // Same split as previous: skip through the service when it plays this list, otherwise
            // advance the local cursor with the MANUAL reason.
            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));

                } else {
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
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast that names
            // the new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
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

            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
        }
    }

    /**
     * A negative index, such as -1 for a row without a position, is ignored before playTrack
     * indexes the playlist.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Share is pinned to the action bar or removed outright. The refresh item is kept only when
     * needRefreshAction is set, and it is captured so startRefreshAnimation can expand its action
     * view later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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

        // A refresh requested before the menu existed, for example during onCreate while the
        // manager is expanding, is started here now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked submenu entries follow modes changed through
     * the indicator buttons as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // OFF is the starting id, so an unmatched mode still checks the off entry.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that leave handled false fall through to the superclass, which includes both shuffle
     * entries even after their mode has been applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {

            // Share text preference order: the service's now-playing text (unless it equals
            // no_track) plus the URI for remote items, then the formatted text of the local
            // current item, then the app name. With only a remote item playing and no title, the
            // text is just its URI.
            case R.id.share:
                String metaData = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        metaData = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (metaData.length() > 0) {
                                metaData += " ";
                            }
                            metaData += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
                    metaData = getNowPlayingText(playlist.getCurrentItem());
                }
                // Reached when the service is not prepared and there is no current local item, or
                // when the service offers no usable title and the item is not remote.
                if (metaData.length() == 0) {
                    String format = getString(R.string.listening_to, AppIconHelper.getAppName(this, appLabelId));
                    metaData = format;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, metaData);
                startActivity(sendIntent);
                handled = true;
                break;

            // Only shows a toast and never scrolls.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Chosen from the submenu, so null toast text means no toast, unlike the indicator
            // button path.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            // Repeat entries need a playlist; without one the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Saves the scroll position first, because openPlaylistManager replaces the list and
            // refreshPlaylistView restores that saved position.
            case R.id.refresh:
                saveListPosition();
                openPlaylistManager();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stop is sent to the service only when bound, but the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Chooses how to fetch track info from the item type: a Shoutcast query for live streams,
     * embedded metadata for assets, and an HTML fetch for everything else. Each task reports to an
     * AudioTrackCallback built around the same item.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // A missing pendingInfoItem, such as after a cancel, is reported through a task posted to
        // the handler instead of starting a fetch.
        if (id == GET_TRACK_INFO_DIALOG) {
            if (pendingInfoItem == null) {
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
                return;
            }
            // A live stream whose URL last failed, or whose URL is null, skips the network and
            // shows empty info at once.
            if (pendingInfoItem.type.isLiveStream()) {
                if (isNewHtml(pendingInfoItem.uri)) {
                    final AudioItem item = pendingInfoItem;
                    final AudioTrackCallback callback = new AudioTrackCallback(this, item);
                    ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                    infoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(pendingInfoItem, TrackInfo2.empty());
                }
            } else if (pendingInfoItem.isAsset()) {
                // Assets are opened by path as a file descriptor on the main thread; the task
                // receives the descriptor rather than the URI.
                AudioItem item = pendingInfoItem;
                AudioTrackCallback listener = new AudioTrackCallback(this, item);
                AssetMetadataTask task = new AssetMetadataTask(listener);
                infoTask = task;
                try {
                    String path = item.uri;
                    // The folder prefixes the item URI. For folder "Audio627244/playlist_30" and
                    // URI "track.mp3" the asset path becomes "Audio627244/playlist_30/track.mp3";
                    // a null or empty folder leaves the URI as the path.
                    String folder = playlist != null ? playlist.folder : "Audio627244/playlist_30";
                    if (folder != null && !"".equals(folder)) {
                        path = folder + "/" + path;
                    }
                    AssetFileDescriptor afd = getAssets().openFd(path);
                    task.execute(afd);
                } catch (IOException e) {
                    e.printStackTrace();
                    infoTask = null;
                    pendingInfoItem = null;
                    if (handler != null) {
                        Runnable rt = new AudioReloadTask(this, item);
                        handler.post(rt);
                    }
                }
            } else {
                AudioItem item = pendingInfoItem;
                AudioTrackCallback listener = new AudioTrackCallback(this, item);
                HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                infoTask = task;
                task.execute(item.uri);
            }
        } else if (id == TRACK_INFO_DIALOG) {
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }
            // An empty or missing title falls back to track_has_no_title.
            final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String title = trackInfoTitle;
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                titleView.setText(title);
            }
            // The same three view variables are reused for each section: artist, album, year,
            // Shoutcast status and description.
            View heading = null;
            View line = null;
            TextView text = null;
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (!TextUtils.isEmpty(trackInfoArtist)) {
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
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (!TextUtils.isEmpty(trackInfoAlbum)) {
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
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (!TextUtils.isEmpty(trackInfoYear)) {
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
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (!TextUtils.isEmpty(trackInfoShoutcast)) {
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
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (!TextUtils.isEmpty(trackInfoDescription)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling before layout would be clamped to the old content height. It runs
                    // only when there is a description.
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
    }

    /**
     * Indeterminate dialog for the fetch. Cancelling interrupts the task, clears the pending item
     * and removes the cached dialog so the next request builds a fresh one.
     */
    private ProgressDialog getTitleInfoProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (infoTask != null) {
                    infoTask.cancel(true);
                    infoTask = null;
                    pendingInfoItem = null;
                    removeDialog(GET_TRACK_INFO_DIALOG);
                }
            }
        });
        return dialog;
    }

    /**
     * Inflated without a parent because the AlertDialog supplies the container through setView.
     */
    private View getTrackInfoView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.audio_track_info, null);
        return view;
    }

    /**
     * Managed dialogs are created once and then only prepared, so the per-show content is set in
     * onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GET_TRACK_INFO_DIALOG:
                dialog = getTitleInfoProgressDialog();
                break;

            // Keeps a reference to the inflated view so onPrepareDialog and onSaveInstanceState
            // can reach it. Both OK and cancel clear showingTrackInfo so a later recreation does
            // not reopen the dialog.
            case TRACK_INFO_DIALOG:
                trackInfoView = getTrackInfoView();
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

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Builds the UI, restores dialog and toolbar state, then either asks the playlist manager to
     * load the expandable list or builds a fixed playlist at once. Service binding waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before any receiver registration in onStart, which relies on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio627244_activity_title);

        // setInflatedId(-1) is View.NO_ID, so the inflated layout keeps its own root id; a null
        // result hides the stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View top = stub.inflate();
            if (top == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them later; the other controls only need their listener.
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
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // A fixed-size RecyclerView skips relayout of the list itself when adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app label is resolved once and reused by the share fallbacks.
        if (appLabelId == -1) {
            appLabelId = AppIconHelper.getAppNameResId(this);
        }

        // resetPlaylistPosition becomes true when the restored state had the info dialog open or
        // an info fetch pending; it later selects a zero max age for the playlist load.
        boolean resetPlaylistPosition;
        if (savedInstanceState != null) {
            resetPlaylistPosition = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = resetPlaylistPosition;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingInfoItem = savedInstanceState.getParcelable(TRACK_INFO_ITEM);
            if (pendingInfoItem != null) {
                resetPlaylistPosition = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SC);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            resetPlaylistPosition = false;
        }

        // The auto-play index is taken only on a fresh start; after recreation the saved state
        // stands instead.
        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null)) {
            int trackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            autoPlayTrack = trackIndex;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation; only the service connection or refreshPlaylistView acts on
        // it.
        autoPlayPending = false;

        // Skips a new load when the manager is already loading, as happens after a rotation
        // mid-load; the result then arrives through PlaylistManagerReceiver.
        if (!Audio627244_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio627244_track_types,
                    R.array.Audio627244_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An ordinary start accepts a stored playlist up to 86400000 ms (24 hours) old; a
                // restore with track-info state passes 0 instead.
                long maxAge = (!showingTrackInfo && !resetPlaylistPosition) ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager.action.LOAD",
                        null, this, Audio627244_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {

                // Non-expandable lists are built synchronously from four parallel resource arrays,
                // carrying the stored modes and the class name as the playlist id, so
                // isSamePlaylist can match the service's copy later.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio627244/playlist_30";
                expander = expander.addTracks(this,
                        R.array.Audio627244_track_files,
                        R.array.Audio627244_track_titles,
                        R.array.Audio627244_track_descriptions,
                        R.array.Audio627244_track_types);
                expander.kind = Playlist.PlaylistKind.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags already hold these values; only a fresh start while
            // loading recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio627244_track_types, R.array.Audio627244_track_files);
            }
            // Restarts the refresh spinner for an expansion already in flight. Because the menu
            // may not exist yet, this usually just sets startProgressWhenReady.
            if (Audio627244_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Stores the current rotation, which no method here reads.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the tint from the toolbar theme instead of a given
        // color.
        applyToolbarColors(-1);
    }

    /**
     * True for a non-null URL that differs from the last failing one. A null URL yields false, so
     * the caller shows empty info.
     */
    private boolean isNewHtml(final String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the local list, reshuffling it for SHUFFLE, then to the service's list.
     * The service's list is not shuffled again when hasSameOrder says it already matches the local
     * order, so both stay in step. The mode name is committed to prefs and a toast is shown for
     * non-empty text.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist may be the same object as the local one after onServiceConnected
        // adopted it; then hasSameOrder holds and the second shuffle is skipped.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon is updated and the mode persisted even when neither playlist exists, so the
        // choice applies to the next playlist built.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the drawable and
     * tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color = inactiveTint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = activeTint;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the local list, the icon and the prefs; with
     * neither list present only the icon and prefs change.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. Both ONE_TRACK and ALL_TRACKS end with
     * activeTint applied through SRC_IN, and OFF ends with inactiveTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color = inactiveTint;
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(color);
                    color = activeTint;
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts and wraps it in listening_to.
     * With title "T", no album, artist "R" and year "Y" the core text is "T (R, Y)"; with only the
     * year it is "T (Y)".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        boolean isShareable;
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                hasAlbum = ((album != null) && (album.length() > 0));
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));

                // With no album, artist or year the bare title is used, without parentheses.
                nowPlaying = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title +
                            " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying = nowPlaying + ")";
                }
                // Remote items also get their URI appended after a space, so the shared text
                // points at the stream.
                isShareable = item.isRemote();
                if (isShareable) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // An item without a title falls back to its URI; with neither, the formatted
                // string gets an empty argument.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying =  item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private int lastRotation = -1;
    private int autoPlayTrack = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Ads refresh on restart only for expandable playlists.
     */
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
     * Flags a configuration-change retention; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list scroll position, player state and current index on every pause, so
     * refreshPlaylistView can restore the scroll position later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Releases everything bound or registered in onStart. bindRequested is cleared with
     * serviceBound so the next onStart binds again, and the cached views are dropped so they are
     * looked up afresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skips saving while the manager is already saving, to avoid a second write of the same
        // file.
        if (playlistExpandable && !Audio627244_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (trackInfoSyncTask != null) {
            trackInfoSyncTask.cancel(true);
            trackInfoSyncTask = null;
        }
        // The audio service is unbound only when the connection completed; a bind still pending at
        // stop stays registered.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The audio receiver is dropped here, so state broadcasts are ignored while stopped and
        // updatePlaybackUi in onStart resyncs the controls.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Cleared so later setters search again for the views.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch and unregisters the playlist receiver, which outlives onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The shared helper decides whether the parent activity can be reached, using the "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Parent candidates come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627244_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Binds the audio service once per start; bindRequested blocks a second bind while the first
     * connection is still pending. The cache service is started before it is bound, so it keeps
     * running after onStop unbinds it. The receivers are registered before updatePlaybackUi resets
     * the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on every start, so a change made in preferences elsewhere is
        // picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each new cache connection also starts a fresh CacheSyncTask in cacheConnection.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // One receiver takes all five service broadcasts, and AudioServiceReceiver sorts them by
        // action.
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

        // Covers loaded, not-loaded, saved, expanded and error results from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service connects, so it usually shows the idle state until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Saves the track-info state so onCreate can restore an open or pending info dialog; the
     * pending item is saved only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable(TRACK_INFO_ITEM, pendingInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // value is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(TRACKINFO_YEAR, trackInfoYear);
        outState.putString(TRACKINFO_SC, trackInfoShoutcast);
        outState.putString(TRACKINFO_DESC, trackInfoDescription);
        outState.putBoolean(START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Returning from the system write-settings screen, the permission is checked directly rather
     * than through the result code. If it was granted the pending sound request continues to the
     * storage check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setSoundAfterPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the check returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then explains why the permission is needed. OK opens the system
     * write-settings screen for this package with WRITE_SETTINGS as the request code; cancel or
     * dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        String permission = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // The result comes back in onActivityResult, which reads
                        // pendingRingtoneType and pendingTrackIndex.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                        startActivityForResult(intent, WRITE_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(permission, listener, cancelListener);
    }

    /**
     * Second gate after write-settings: external storage write permission. The CONFIRMED_* type
     * doubles as the request code. When the permission is already held, the type maps to a
     * RingtoneManager constant: CONFIRMED_ALARM_PERMISSION with row 5 becomes setAsSound(5,
     * TYPE_ALARM).
     */
    private void setSoundAfterPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        // The pending fields are set first so the asynchronous permission paths can use them
        // later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial an explanation is shown first, and its OK button issues the
            // same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permission = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio627244.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(permission, listener, cancelListener);
            } else {
                // With no rationale needed, the request goes straight to the system and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case CONFIRMED_RINGTONE_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONFIRMED_NOTIFICATION_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONFIRMED_ALARM_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clears the pending request once the sound has been sent to the service.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Matches the request code to a sound type and uses the row stored in pendingTrackIndex. An
     * empty result array, as when the request is cancelled, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONFIRMED_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONFIRMED_NOTIFICATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONFIRMED_ALARM_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending state is cleared for every code, including codes handed to the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE counts
     * as no phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Audio627244.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the menu only for valid indices. Track info needs a non-null item, and the ringtone
     * entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GroupId.SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Devices without telephony never see the ringtone entry; setAsSound also rejects that
            // case.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(GroupId.SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GroupId.SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GroupId.SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GroupId.SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each known group returns true; other groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index written in onCreateItemContextMenu.
        if (item.getItemId() != -1) {
            Intent stopIntent;
            Intent shareIntent = null;
            Intent serviceIntent = null;
            boolean changed = false;
            int trackIndex = item.getItemId();
            boolean selected = false;
            switch (item.getGroupId()) {
                // A sound request passes the write-settings gate first and then the
                // storage-permission gate in setSoundAfterPermission; both gates keep the row in
                // the pending fields.
                case GroupId.SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(CONFIRMED_RINGTONE_PERMISSION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONFIRMED_RINGTONE_PERMISSION, trackIndex);
                        }
                    }
                    selected = true;
                    break;

                case GroupId.SET_AS_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(CONFIRMED_NOTIFICATION_PERMISSION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONFIRMED_NOTIFICATION_PERMISSION, trackIndex);
                        }
                    }
                    selected = true;
                    break;

                case GroupId.SET_AS_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(CONFIRMED_ALARM_PERMISSION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONFIRMED_ALARM_PERMISSION, trackIndex);
                        }
                    }
                    selected = true;
                    break;

                // Shares the row's formatted text, or the app-name text when that is empty; a
                // missing item or playlist shows an error toast instead.
                case GroupId.SHARE:
                    if (shareEnabled) {
                        int index = item.getItemId();
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String nowPlaying = getNowPlayingText(selectedItem);
                                if ((nowPlaying.length() == 0)) {
                                    nowPlaying = getString(R.string.listening_to, AppIconHelper.getAppName(this, appLabelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                    selected = true;
                    break;

                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case GroupId.SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(item.getItemId());
                        if (currentItem != null) {
                            pendingInfoItem = currentItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    selected = true;
                    break;

                // Play and resume take the same path, which restarts from the service's handling
                // of the play action.
                case GroupId.PLAY_THIS_ITEM:
                case GroupId.RESUME_THIS_ITEM:
                    playTrack(item.getItemId());
                    getEventName();
                    getActivityTitleForAnalytics();
                    selected = true;
                    break;

                // Live streams and non-cacheable items are skipped. The download goes through the
                // bound service when there is one, otherwise through a DOWNLOAD intent with
                // AUTOPLAY false.
                case GroupId.CACHE_THIS_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    selected = true;
                    break;

                // Preview downloads the item and then plays it. A play PendingIntent for
                // AudioService, holding a nested PendingIntent that reloads the playlist file, is
                // given to the cache service to fire when the download is ready.
                case GroupId.PREVIEW_THIS_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // A fresh request code for each preview keeps its PendingIntent
                                // separate from earlier ones; with flags 0 an equal intent and
                                // request code would return the existing PendingIntent with its
                                // old extras.
                                int requestId = IdGenerator.next();
                                Intent playIntent = null;
                                String title = audioItem.title;
                                playIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", item.getItemId());
                                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio627244_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
                                }
                                // The nested load intent lets the service reload this playlist
                                // from PLAYLIST_FILE, with its own fresh request code.
                                Intent loadIntent = Audio627244_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // Given to the bound service directly, or sent as the
                                // AUTOPLAY_INTENT extra on a DOWNLOAD intent when the cache
                                // service is not bound.
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                if (playPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent actionIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        actionIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                                        actionIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                        actionIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(actionIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    selected = true;
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case GroupId.CANCEL_CACHING:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    selected = true;
                    break;

                // Pause and stop act only when the service is playing this list and the chosen row
                // is the current track, so other rows do nothing.
                case GroupId.PAUSE_THIS_ITEM:
                    if (((audioService != null) && (playlist != null))) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(item.getItemId())) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    selected = true;
                    break;

                case GroupId.STOP_THIS_ITEM:
                    if (((audioService != null) && (playlist != null))) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(item.getItemId())) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    selected = true;
                    break;

                // For the current track the service seeks to 0 and the cached progress resets. For
                // other rows only the cached progress resets, which needs the cache service. The
                // list redraws when anything changed.
                case GroupId.RESET_POSITION:
                    if (((audioService != null) && (playlist != null))) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(item.getItemId())) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(item.getItemId()), 0);
                            }
                            changed = true;
                        } else {
                            // Without a bound cache service nothing changes for a non-current row,
                            // and the list is not redrawn.
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(item.getItemId()), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    selected = true;
                    break;

                // Removes the cached file for the row, through the service when bound or otherwise
                // a DELETE intent.
                case GroupId.DELETE_CACHED_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                stopIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                stopIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                                startService(stopIntent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    selected = true;
                    break;
            }
            if (selected) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Takes the fetch result, clears the fetch state at once, and posts the dialog work to the
     * main-thread handler. The title gains the stream's song title after two line breaks;
     * Shoutcast results add a status block. Artist, album and year are blanked, so their sections
     * stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            Runnable rt = new Runnable() {

                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String shoutcast;
                    // The identity check against TrackInfo2.empty() separates a real result from
                    // the empty one used when no fetch was made.
                    if (info != null && (info != TrackInfo2.empty())) {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status from status != 0, current and
                        // unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            };
            handler.post(rt);
        }
    }

    private CacheSession pendingLoadTask;

    /**
     * On connect it selects CACHE_FILE, merges this screen's own cache file into it, and starts a
     * CacheSyncTask to reconcile the items' states. The field keeps only the latest task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            AudioCacheService ref = (AudioCacheService)serviceBinder.serviceRef.get();
            audioCacheService = ref;
            cacheBound = true;
            audioCacheService.selectCache(CACHE_FILE);
            audioCacheService.mergeCachedFile(CLASS_PREFIX + "_cache.dat");
            trackInfoSyncTask = new CacheSyncTask();
            trackInfoSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoadTask = null;
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * serviceBound means the connection completed; bindRequested means bindService was called and
     * the connection may still be pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Refreshes the controls, restarts the blink when this list is paused, then reconciles
     * playlists. An empty service list receives the activity's list; when the service holds the
     * same playlist, the activity adopts the service's instance so both share one current index
     * and order. Any pending auto-play runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder baseBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) baseBinder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused track on this list makes the current time blink, matching the Paused
            // broadcast handling.
            if ((audioService != null) && isPlayingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            Playlist servicePlaylist = null;
            if ((playlist != null) && (audioService != null)) {
                servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The adapter is pointed at the adopted instance so its rows reflect the
                    // service's current index.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter newAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (newAdapter != null) {
                        newAdapter.setPlaylist(servicePlaylist);
                    }

                }
                // A launch-intent index takes priority over autoPlayPending; each is consumed
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Sets the local current index, takes the row from the adapter, and sends the play intent only
     * when both the row and a service exist. Without a completed binding the play intent is also
     * used to bind, so onServiceConnected refreshes the UI later.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter newAdapter;
        AudioItem selectedItem = null;
        newAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (newAdapter != null) {
            selectedItem = (AudioItem) newAdapter.getItem(index);
        }
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropped so setTrackTitle looks the view up again for the new track.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it leaves
     * startProgressWhenReady true for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the pending flag, so a stop issued before the menu exists cancels the deferred
     * start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Records the text in statusText even when the view is missing, so it is saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private TextView titleView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;
    private boolean titleBlinkVisible = false;

    /**
     * Stops the blink and forces the time visible, because the timer may have stopped on an
     * invisible phase.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; the timer is started
     * while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * The time views are looked up lazily and cached; onStop does not reset these two.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Copies the service position into the seek bar and time text, then reschedules itself every
     * 1000 ms while playing. It stops on its own when playback stops or the service or seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Not rescheduling when paused ends the loop; updatePlaybackUi restarts it when
                // the Playing state arrives.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True only when a service is bound, a local playlist exists, and the service's playlist is
     * the same playlist; most service-driven UI changes depend on it.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null) {
            return false;
        } else if (playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * Pause is shown only when playing this list; in every other case play is shown, so exactly
     * one button is visible.
     */
    private void updatePlayPauseButtons(boolean show) {
        show = show && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again on every call. When the service plays this list it enables the
     * bar and fills the title, position, duration and seek listener; otherwise it resets the bar,
     * times and title to the idle state and redraws the list.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService != null) && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // Fills the title from the service only when none is shown yet or the idle
                // placeholder is up, so a title set by a broadcast is kept.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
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
                position = audioService.getDuration();
                if (position != -1) {
                    setTotalTimeText(TimeFormatter.format(position));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the 1000 ms progress loop; while paused it stays idle.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service plays this list; the time text
            // follows the drag in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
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
            // Idle state: seeking disabled, zero times, the no_track title and no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * saved scroll. An auto-play request runs only when the service is stopped or paused on
     * another list, so playback already running on this list is not restarted.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627244));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // The launch index is consumed even when playback is not started.
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && !sameList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending request the method returns before clearing autoPlayPending,
                // which is already false.
                if (!autoPlayPending) {
                    return;
                }
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && !sameList))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Receives the ringtone service results; neither action changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String what = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(what)) {
            } else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(what)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded lists replace the local playlist
     * with the stored modes reapplied; not-loaded falls back to expansion from resources; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean notLoaded = "com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean expanded = "com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean saved = "com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            if (loaded) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local list. It is true when the service has no list or has
                // this same playlist.
                final boolean mustSync = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio627244_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved back; the expanded case skips this because
                    // EXPAND is sent with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (mustSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (notLoaded) {
                // No stored playlist was usable, so the list is expanded from the resource arrays
                // instead.
                openPlaylistManager();
            } else if (expanded) {
                // Same handover as the loaded case, except that it ends the refresh animation
                // started by openPlaylistManager.
                final boolean mustSync = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio627244_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (mustSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (saved) {

            } else if ("com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                String errorStatus = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stored prefs come first; the playlist, then the service, then OFF are used only when
     * loadRepeatMode yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
     * Same fallback order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * Missing keys default to OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String repeat = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeat);
        }
        return mode;
    }

    /**
     * Missing keys default to SEQUENTIAL, with the same valueOf rule as loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String repeat = prefs.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(repeat);
        }
        return mode;
    }

    /**
     * Updates the controls from the service's broadcasts, but only while the service is playing
     * this activity's playlist; broadcasts for another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This also drops broadcasts that arrive before the service connection has set
            // audioService.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused keeps the position on screen and starts the current-time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before resetting.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A real title is blanked on stop, while the no_track placeholder is left
                        // in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }
                // Position broadcasts move the bar and time text directly, without asking the
                // service.
                int offset = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                seekBar.setProgress(offset);
                setCurrentTimeText(TimeFormatter.format(offset));
            } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving after a stop, while a
                // real title is still shown, is replaced with a blank so the stopped state does
                // not show a stale name.
                if (nowPlaying == null || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a null message leaves it unchanged.
                String error = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setSharedPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager.action.SAVE", null,
                this, Audio627244_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio627244_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Places an empty playlist shell, carrying name, kind, stored modes and class id, in the
     * manager's shared slot, then sends the four resource-array ids for EXPAND and starts the
     * spinner. The result arrives as PLAYLIST_EXPANDED or an error broadcast.
     */
    private void openPlaylistManager() {
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627244.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio627244_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio627244/playlist_30";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio627244_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627244_track_files);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627244_track_titles);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627244_track_descriptions);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627244_track_types);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Gives a newly loaded playlist to the service while keeping the service's current track. When
     * the service's list differs in content but is the same playlist, the current item is found by
     * index, then by identity, then by URI, and selected if valid. A service playing a different
     * playlist is left untouched.
     */
    private void syncPlaylist(Playlist playlist) {
        if ((audioService == null) || (playlist == null)) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // Lists that already match need no index search; only the player state is copied.
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                // The service's own index is trusted only when its item equals the item the
                // service reports as current.
                int matchedTrack = servicePlaylist.getCurrentIndex();
                if (matchedTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(matchedTrack), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        matchedTrack = playlist.indexOf(item);
                        if (matchedTrack == -1) {
                            matchedTrack = playlist.indexOfUri(item.uri);
                        }
                    } else {
                        matchedTrack = -1;
                    }
                }
                if (playlist.isValidIndex(matchedTrack)) {
                    playlist.setCurrentIndex(matchedTrack);
                }
            }
            // Copies the live player state so saveListPosition stores what the service is doing.
            playlist.playerState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A private preferences file shared by every instance, unlike getPreferences, which is tied to
     * this activity class.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    }

    /**
     * Missing data scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row along with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and it is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * One Toast object is reused, so quick mode toggles replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the active tint from the toolbar theme's text color; any other value is used
     * as given. The inactive tint is the theme's secondary text color derived from the active one,
     * and stays equal to it when the theme attribute cannot be resolved.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            activeTint = toolbarTextColor;
        }
        // Set before the theme lookup so a missing theme still leaves a usable value.
        inactiveTint = activeTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeTint);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeTint);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeTint);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeTint);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and phone service for ringtones. Only then is SetRingtoneService started with the item,
     * folder and type; its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Phones without telephony can still set notification and alarm sounds; only the
                // ringtone is refused.
                if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // The folder lets the service resolve asset paths the same way onPrepareDialog
                // does.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String permissionRequest,
                        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(permissionRequest)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media is rejected.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise asks the cache
     * service for the file path and checks that the file exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemFilePath(fileName)).exists();
    }

    /**
     * Maps RingtoneManager constants to display names and throws IllegalArgumentException for any
     * other value, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 for either color means it is not supplied: the bar background then stays unchanged, and
     * the tints come from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    private int toolbarColor;

    // Brings the cache states of the playlist items in line with the player and the stored files
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs on a background thread, reading the activity's fields directly. For every playlist
         * item known to the cache it reconciles the completion flag with the file on disk. With a
         * bound audio service it also re-queues QUEUED items, stops stale PLAYING or STREAMING
         * marks, and writes the current item's live state. Returns whether any state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = Audio627244.this.playlist;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageReady = CacheSettings.isCacheAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used, and
                    // isCurrent no longer matters because the later checks also require
                    // playingThisList.
                    AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // A complete item whose file is gone, or whose storage is unavailable,
                            // loses its complete flag and must be downloaded again.
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (!(storageReady && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item that is not yet marked complete becomes
                                    // complete when its file exists, and otherwise falls back to
                                    // NONE.
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are re-queued only when auto-download is enabled
                                // and the item is cacheable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is rewritten on every run: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves the current item's cache state as
                                    // it was.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no play states are
                    // touched.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
