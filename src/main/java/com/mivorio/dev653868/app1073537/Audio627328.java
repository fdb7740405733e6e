/*
 * Shows one audio playlist in a RecyclerView with play, pause, stop, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService that does the playback. The playlist is either
 * built at once from four resource arrays or loaded and expanded by Audio627328_PlaylistManager,
 * which answers through local broadcasts that PlaylistManagerReceiver turns into updates of the
 * shared `playlist` field. onStart binds the audio and cache services and registers the receivers,
 * and onStop unbinds and unregisters them, so the service fields are valid only between these two
 * calls. Cache states of the rows are matched to files on storage by CacheSyncTask once the cache
 * service connects. A row's context menu fetches track info into a dialog, sets a track as
 * ringtone, notification or alarm sound after permission checks, shares text about it, or runs
 * cache actions.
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
 * Activity for one playlist screen. It is its own click listener for the player buttons, and its
 * own row click and context menu listener for the PlaylistAdapter it creates in
 * refreshPlaylistView.
 */
public class Audio627328 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by all instances. It is read only in isParentReachable, which asks it about the
     * "material" theme name.
     */
    private static MivorioActivity.ActivityHelper sThemeChecker = new MivorioActivity.ActivityHelper();

    /**
     * Resource id of the app name that goes into share text. -1 means not resolved yet; onCreate
     * fills it through AppIconHelper the first time.
     */
    int appNameRes = -1;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) that is waiting for a permission answer. -1
     * means nothing is waiting. It doubles as the request code passed to requestPermissions.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row that is waiting for a permission answer, paired with pendingRequestCode. Both
     * fields are set together and reset to -1 together.
     */
    private int pendingAudioIndex = -1;

    /**
     * Returns the fixed string "audio_event", built as "Audio" lower-cased plus a suffix.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Obtained in onCreate before onStart can register anything. All three receivers go through
     * it, so the broadcasts they handle stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Handles broadcast intents from PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the broadcast action. Only LOADED, NOT_LOADED, EXPANDED and ERROR have
         * branches; SAVED is in the filter but falls through with no effect.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A saved playlist was read. It replaces the screen playlist, keeps the current modes,
            // gives the playlist to the service, redraws the list and player, and writes the
            // playlist back through savePlaylist.
            if ("com.mivorio.dev653868.app1073537.Audio627328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist p;

                /*
                  Only hand the new playlist to the service when the service has
                  no playlist or already plays this one.
                 */
                boolean resetPosition = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    resetPosition = false;
                }
                /*
                  Keep the current repeat and shuffle modes on the new playlist.
                 */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded playlist over through this static value. When it is
                // null the whole update is skipped and the screen keeps its old playlist.
                p = Audio627328_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the view refresh, so the service's current track is already
                    // marked in the new playlist when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (resetPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Rebuilds the seek bar, times and title from the service state for the new
                    // playlist.
                    refreshPlayerUi();

                    // After a reload into a paused session the current time starts blinking again,
                    // as the Paused broadcast would do.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio627328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the playlist is expanded from the resource
                // arrays. The answer comes back as PLAYLIST_EXPANDED or ERROR.
                loadPlaylistFromService();
            } else if ("com.mivorio.dev653868.app1073537.Audio627328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, except that nothing is saved here (the expand
                // request asked the manager to save) and the player UI is not rebuilt.
                Playlist p;

                /*
                  Only hand the new playlist to the service when the service has
                  no playlist or already plays this one.
                 */
                boolean resetPosition = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    resetPosition = false;
                }
                /*
                  Keep the current repeat and shuffle modes on the new playlist.
                 */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                p = Audio627328_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    if (resetPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh spinner never stays on
                // after an expand finishes.
                hideRefreshAction();
            } else if ("com.mivorio.dev653868.app1073537.Audio627328.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name. PlaylistStatus.valueOf throws
                // IllegalArgumentException for any other text.
                String statusText = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    // Only a failed expand ends the refresh spinner. Other statuses leave the menu
                    // as it is.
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

    /**
     * Handles broadcast intents from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every service broadcast is dropped unless the service is playing this screen's playlist,
         * so another screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold a PlaybackState constant name, because valueOf below
                // throws for any other value, including null.
                String stateName = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: show its title, show the pause button, stop any
                    // blink and put the position back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playback ended: position back to zero and play button shown. The title is
                    // cleared only when the status text is set and differs from the "no track"
                    // string.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi reads duration and position from the service and starts the
                    // one-second progressUpdater loop again.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and blinks the current time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change repaints all rows, so each row's play state matches the
                // service. recyclerView is set in onCreate and is not checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is written straight into the seek bar, whose max refreshPlayerUi
                // set from the service duration, so both use the same unit.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string. When the service is
                // stopped and the title holds something other than that string, the new text is
                // replaced by an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                // A service error message takes the title slot. A broadcast without a message
                // changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Checks for storage write permissions (required for changing audio files
     * to ringtones and notification sounds).
     *
     * @param type the sound type
     * @param audioIndex index of the audio item chosen for ringtone or notification
     */
    private void checkStoragePermissionAndSet(int type, int audioIndex)
    {
        // Stored first, so the rationale dialog and onRequestPermissionsResult can finish the
        // request after the user answers.
        pendingRequestCode = type;
        pendingAudioIndex = audioIndex;
        // Without storage write permission, either explain and ask, or ask directly. In both cases
        // the work goes on in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode (1, 2 or 3) is used as the request code, so
                            // onRequestPermissionsResult knows which sound type to set.
                            ActivityCompat.requestPermissions(Audio627328.this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingRequestCode);
                            break;

                        // Refusing the explanation drops the pending request, so a later result
                        // cannot act on a stale row.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingAudioIndex = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingAudioIndex = -1;
                            break;

                        }
                    }
                };
                // Dismissing the dialog without a button also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingAudioIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission is already granted. Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION
            // and 3 to TYPE_ALARM; any other value does nothing.
            switch (type) {
            case 1:
                setAsRingtone(audioIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(audioIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;

            }
            // The request is finished, so the pending fields return to -1 for the next one.
            pendingRequestCode = -1;
            pendingAudioIndex = -1;
        }
    }

    /**
     * Requests write permission for changing system settings so this app can
     * reset a settings item (such as the ringtone, notification sound,
     * or alarm sound).
     */
    private void requestWriteSettingsPermission(int type, int audioIndex)
    {
        // Kept so onActivityResult can retry the same sound type and row once the user comes back
        // from system settings.
        pendingRequestCode = type;
        pendingAudioIndex = audioIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    // Opens the system screen where the user can let this package change system
                    // settings. The answer arrives in onActivityResult under
                    // MANAGE_WRITE_SETTINGS.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                    startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
                    break;
                }

                // The negative button and any other button both drop the pending request.
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingAudioIndex = -1;
                    break;
                }
            }
        };
        // Closing the dialog without a button also drops the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingAudioIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings round trip is handled here; other results go to super alone.
        if (requestCode == MANAGE_WRITE_SETTINGS) {
            // The permission is checked again instead of trusting resultCode, because the settings
            // screen does not report a grant. Example: alarm on row 4 leaves pending 3 and 4, so
            // after a grant checkStoragePermissionAndSet(3, 4) runs.
            if (canWriteSettings()) {
                // Retry the choice request
                if (pendingRequestCode != -1 && pendingAudioIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingAudioIndex);
                }
            } else {
                // Settings changes were not granted.
                pendingRequestCode = -1;
                pendingAudioIndex = -1;
            }
        }
        // Super is called for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Brings the cache states of the playlist items in line with the files on
     * storage and the current playback.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute. cacheConnection sets it, and doInBackground reads the
         * activity's fields from the background thread.
         */
        Audio627328 activity;

        /**
         * Returns a Boolean telling whether any cache state changed. With a bound audio service it
         * also writes play states; without one it only checks cached files against storage.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run and used for every row.
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the empty item stands in for its
                    // current item, so no row counts as the service item.
                    boolean serviceHasPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = serviceHasPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop also checks isCancelled, so onStop's cancel ends the scan between
                    // two rows.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem item = currentPlaylist.getItem(j);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A complete item whose file is gone, or whose cache is
                                // unavailable, is marked incomplete.
                                if (cacheItem.complete) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemComplete(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a queued item is queued again, but only
                                // when it is cacheable and not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!serviceHasPlaylist || !isServiceItem)) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. In any other state it is skipped and keeps
                            // its cache state.
                            if (serviceHasPlaylist && isServiceItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    playState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemUri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.complete) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemComplete(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. The list is repainted only when the scan finished without
         * cancel and changed at least one row.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True for a non-null uri other than lastBadHtml, the stream whose metadata fetch was last
     * cancelled. Example: lastBadHtml "x" makes isNewMetadata("x") false, so onPrepareDialog shows
     * empty info at once instead of fetching again.
     */
    private boolean isNewMetadata(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file at the path the
     * service gives for that name. CacheSyncTask calls it off the main thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemFilePath(fileName)).exists();
    }

    /**
     * Fills the track info fields from the item and its stream status.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        // With stream info, the title becomes the item title, two line breaks and the song title,
        // or the item title alone when the song title is empty. The stream block lists status,
        // current and unique listeners, peak, max and bitrate, one per line.
        String trackInfoShoutcastStr;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            trackInfoShoutcastStr = getString((info.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // Without stream info only the title and description are filled. The stream text and
            // the artist, album and year fields are emptied in both cases.
            this.trackInfoTitle = item.title;
            trackInfoShoutcastStr = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcastStr;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item first, so a later cancel or a state save does not act on a
     * fetch that has finished.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Posted to the handler created with the activity, so the dialog work runs on the main
            // thread whichever thread the metadata callback used.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, so both are
                    // never shown at once.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, info);
                    // New info always opens scrolled to the top. A restored scroll offset applies
                    // only after recreation.
                    Audio627328.this.trackInfoScrollY = 0;
                    Audio627328.this.showingTrackInfo = true;
                    Audio627328.this.showDialog(TRACK_INFO_DIALOG);
                    Audio627328.this.isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Shows the track info dialog with the metadata read from a file or page.
     */
    private void showItemTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Used for file and web metadata. The same clearing and posting as showTrackInfo apply.
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // The metadata title wins when it is not empty, otherwise the playlist title
                    // is shown. Stream text is blank for these sources.
                    Audio627328.this.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                    Audio627328.this.trackInfoArtist = info.artist;
                    Audio627328.this.trackInfoAlbum = info.album;
                    Audio627328.this.trackInfoYear = info.year;
                    Audio627328.this.trackInfoShoutcast = "";
                    Audio627328.this.trackInfoDescription = item.description;
                    Audio627328.this.trackInfoScrollY = 0;
                    Audio627328.this.showingTrackInfo = true;
                    Audio627328.this.showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Looks the button up on each call and returns when it is absent, for example when the
     * controls stub did not inflate.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        int tint;
        switch (mode) {
            // SEQUENTIAL is drawn in the inactive tint and SHUFFLE in the active tint. Any other
            // constant resets the icon and returns early with the inactive tint.
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = inactiveColor;
                break;

            case SHUFFLE:
                tint = activeColor;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode and reorders the screen playlist. The service playlist is shuffled only when
     * hasSameOrder says the two differ; when they share an order, for example the same object
     * after onServiceConnected adopted it, it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored under "PLAYLIST_MODE", which loadShuffleMode reads back. commit writes
        // synchronously before the toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the button path shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null) {
            return;
        }
        int tint;
        switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = inactiveColor;
                break;

            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = activeColor;
                break;

            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                tint = activeColor;
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is updated first, so it can act on the new mode at once. Then the screen
     * playlist, the icon and the "REPEAT_MODE" preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Displays a confirmation message and allows the cancelling of an operation.
     *
     * @param message  Text for the confirmation message
     * @param listener The callback's handler.
     * @param cancelListener The cancel callback's handler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so each caller's listener switches on `which`. Back or
        // an outside tap reaches cancelListener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of play and pause is visible. Pause shows only when the caller reports
        // playing and the service plays this screen's playlist.
        final boolean playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set while a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    private void showToast(String message) {
        // Reuses one Toast, so quick taps replace the shown text instead of queueing several
        // toasts. Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;
    /**
     * Both colors start at the same fixed value until applyThemeColors runs in onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Whether the resource arrays describe an expandable playlist. It decides whether loading goes
     * through the manager, whether onStop saves, and whether onRestart refreshes ads. It is kept
     * in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * -1 means take the active color from the text color of the toolbar theme; any other value is
     * used as given. The inactive color starts as the active one and becomes the theme's secondary
     * text color when the theme exists.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.activeColor);
        }

        // Play, pause, previous, next, title and both times get the active color. Shuffle and
        // repeat get the inactive color until updateModeIcons repaints them by mode.
        ImageView playView = ((ImageView)this.findViewById(R.id.play));
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = ((ImageView)this.findViewById(R.id.pause));
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = ((TextView)this.findViewById(R.id.track_title));
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView currentTime = ((TextView)this.findViewById(R.id.time_current));
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prevView = ((ImageView)this.findViewById(R.id.prev));
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = ((ImageView)this.findViewById(R.id.next));
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = ((ImageView)this.findViewById(R.id.indicator_shuffle));
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = ((ImageView)this.findViewById(R.id.indicator_repeat));
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = ((TextView)this.findViewById(R.id.time_total));
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }


    /**
     * Each flag gates one entry in the row context menu and the matching branch in
     * onContextItemSelected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /**
     * When set, the share item is shown in the toolbar with an icon; otherwise it is removed from
     * the menu.
     */
    private boolean showShareAction = true;

    /**
     * The checks run in order: storage mounted, playlist present, valid row, not a live stream,
     * and for ringtones a telephony device. Only then does SetRingtoneService get the item, folder
     * and type. getSoundTypeName accepts only the three RingtoneManager types.
     */
    private void setAsRingtone(int audioIndex, int ringtoneType) {
        if (!Audio627328.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (this.playlist.isValidIndex(audioIndex)) {
            item = this.playlist.getItem(audioIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            }
            else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                // The service does the file work. Its result comes back as a local broadcast to
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            }
        }
    }

    /**
     * Flipped on every blink tick. It starts false, so the first tick hides the time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Metadata callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    private TextView totalTimeView;

    private void setCurrentTimeText(String time) {
        // The view is looked up once and cached. When the layout lacks it the call does nothing.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        // Same lazy lookup and caching as setCurrentTimeText, for the total time view.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void resetSeekBar() {
        // Also used before refreshPlayerUi has found the seek bar, so it looks the bar up itself.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until currentTimeView has been cached by setCurrentTimeText or similar,
            // so blinking needs the time text to have been set once.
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

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlink() {
        // Stops the timer only when the time view is known, and makes the view visible again so a
        // stop in the middle of a blink does not leave the time hidden.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Updates the seek bar and current time every second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position each tick. -1 means no position is known, so the text shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Posts itself again one second later only while the service plays. Pause or
                    // stop ends the loop, and refreshPlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Play and pause buttons are cached on first lookup and reused by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private boolean autoPlayPending;
    private ImageButton pauseButton;

    /**
     * Marks the row as current on the screen playlist. Playback starts only when the adapter has
     * an item at that index and the service is bound; otherwise only the index moves.
     */
    private void playTrackAt(int index) {
        PlaylistAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            // The service gets this playlist with auto play off, and the play intent names the
            // row. startService keeps the service running after this screen unbinds.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);

            startService(intent);
            // The title view is dropped, so the next setTrackTitle looks it up again.
            this.trackTitleView = null;
            // When not bound, binding now makes onServiceConnected refresh the UI. When bound, the
            // UI is refreshed at once.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }
        }
    }

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. onStop unbinds only
     * when it is true.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Fetches the service through the binder's reference. Later steps check audioService for null,
     * since the reference may give nothing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio627328.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio627328.this.serviceBound = true;
            Audio627328.this.refreshPlayerUi();

            // A session that is already paused resumes its blink as soon as the screen reconnects.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // The service's non-empty playlist is adopted when it is the same playlist, which
            // keeps its current index and shuffle order. A missing or empty service playlist is
            // replaced by this one. A different non-empty playlist leaves both untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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

                // A track requested by the launching intent is played once, then both auto-play
                // markers are cleared. Otherwise autoPlayPending starts from row 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Repaints the mode icons, since the modes may now come from the service's playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio627328.this.serviceBound = false;
        }
    };

    /**
     * Row to play after connecting, from the "AutoPlayTrack" extra on a fresh start. -1 means
     * none.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Gets the cache service and starts syncing. selectCache runs before mergeCachedFile,
            // so the merge goes into the chosen cache file.
            Audio627328.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio627328.this.cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCachedFile("Audio627328_cache.dat");
            // A new sync task for each connection. The activity field is set before execute
            // because doInBackground reads it.
            Audio627328.this.cacheSyncTask = Audio627328.this.new CacheSyncTask();
            Audio627328.this.cacheSyncTask.activity = Audio627328.this;
            Audio627328.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Also drops playlistLoader, so nothing keeps the old session object after the service
            // leaves.
            Audio627328.this.cacheBound = false;
            Audio627328.this.playlistLoader = null;
        }
    };

    /**
     * Row whose track info is being fetched. It is saved in onSaveInstanceState, so onCreate can
     * treat a fetch as in progress after recreation.
     */
    AudioItem pendingItem;

    private boolean isPlayingCurrentPlaylist() {
        // True only with a bound service, a screen playlist, and isSamePlaylist reporting that the
        // service holds the same playlist. Most UI updates from the service depend on it.
        return audioService != null && this.playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private View trackInfoView;

    /**
     * Scroll offset of the track info description, restored when the dialog is prepared again.
     */
    int trackInfoScrollY;

    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel clear
     * it.
     */
    boolean showingTrackInfo;

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Nested checks dispatch by view id: play, pause, stop, previous, next, shuffle,
            // repeat. Any other id returns at once.
            if (viewId != R.id.play) {
                if (viewId != R.id.pause) {
                    if (viewId != R.id.stop) {
                        if (viewId != R.id.prev) {
                            if (viewId != R.id.next) {
                                if (viewId != R.id.indicator_shuffle) {
                                    if (viewId != R.id.indicator_repeat) {
                                        return;
                                    }

                                    // Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS,
                                    // back to OFF, with a toast naming the new mode.
                                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                                    switch (repeatMode) {
                                        case OFF: {
                                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                            break;
                                        }
                                        case ONE_TRACK: {
                                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                            break;
                                        }
                                        case ALL_TRACKS: {
                                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                            break;
                                        }
                                        default:
                                            break;
                                    }

                                    return;
                                }

                                // Shuffle toggles between SEQUENTIAL and SHUFFLE. setShuffleMode
                                // shuffles both playlists and stores the mode.
                                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                                }
                                else {
                                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                                }

                                return;
                            }

                            // While the service plays this playlist, next is sent to the service.
                            // Otherwise only the screen playlist's current row moves and nothing
                            // starts playing.
                            if (this.isPlayingCurrentPlaylist()) {
                                this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                                return;
                            }

                            if (this.playlist == null) {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Marked as a manual advance. The list is repainted so the new current
                            // row shows.
                            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            return;
                        }

                        // Previous mirrors next: rewind goes to the service when it plays this
                        // playlist, otherwise the screen playlist steps back one row.
                        if (this.isPlayingCurrentPlaylist()) {
                            this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                            return;
                        }

                        if (this.playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            return;
                        }

                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    // Stop and pause need only a bound service, not this playlist, so they also
                    // act on another screen's playback.
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }

                    return;
                }

                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }

                return;
            }

            // Play needs the service. It hands over this playlist and starts at its current row,
            // or row 0 when there is no playlist, with player type 0.
            if (this.audioService == null) {
                return;
            }

            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Item ids carry the row position, as onCreateItemContextMenu adds them, and group ids choose
     * the action. An item id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            AudioItem item;
            switch (groupId) {
                // Track info: the row is stored and the progress dialog shown. onPrepareDialog
                // then starts the matching metadata fetch.
                case 6: {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.pendingItem = item;
                            this.showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                // Groups 1 to 3 set ringtone, notification and alarm sound. Write-settings
                // permission comes first, then storage permission. Example: notification on row 5
                // with settings access calls checkStoragePermissionAndSet(2, 5).
                case 1:
                    if (this.showRingtoneMenu) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermissionAndSet(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.showNotificationMenu) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermissionAndSet(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.showAlarmMenu) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermissionAndSet(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Share sends plain text about the row through ACTION_SEND, or shows an error
                // toast for a missing playlist or row.
                case 4:
                    if (this.showShareMenu) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String nowPlayingText = this.buildNowPlayingText(item);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, AppIconHelper.getAppName(this, this.appNameRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Download and then play: only for cacheable rows that are not live streams. The
                // play intent and a playlist reload intent are wrapped so the cache service can
                // start playback when the download finishes.
                case 11: {
                    if (this.playlist == null) {
                        break;
                    }

                    item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // A fresh request id per download. PendingIntents with equal intents and
                        // the same request code would otherwise be reused, and extras do not count
                        // toward that equality, so one row's intent could replace another's.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627328_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
                        }
                        // The reload intent points at PLAYLIST_FILENAME, so the service can load
                        // this playlist from storage even if this screen is gone when the download
                        // ends.
                        Intent loadPlaylistIntent = Audio627328_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // When bound, the cache service is called directly. Otherwise the same
                            // request is sent as a DOWNLOAD intent, which starts the service if
                            // needed.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Queue only: same checks as group 11, with no auto play and no play intent.
                case 12:
                    if (this.playlist == null) {
                        break;
                    }

                    item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent path for it.
                case 13:
                    if (this.playlist != null && audioCacheService != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row through playTrackAt.
                case 14:
                case 15: {
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop (group 17) act only when the row is the service's current track
                // of this same playlist, so a menu on another row does nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Reset progress: on the playing row the service seeks to 0 and the saved progress
                // is cleared; on another row only the cache's saved progress is cleared. The list
                // is repainted when either happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressReset = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                            }
                            progressReset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached copy, directly when bound, otherwise through a DELETE
                // intent to the cache service.
                case 19: {
                    if (this.playlist == null) {
                        break;
                    }

                    item = this.playlist.getItem(itemId);
                    if (item == null) {
                        break;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.deleteItem(item.uri);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                        this.startService(intent);
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }

            return handled;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627328_activity_title);
        // The controls layout is inflated into the stub. NO_ID keeps the id that the inflated
        // layout itself declares.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each player button gets this activity as click listener; onClick tells them apart by id.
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
        // recyclerView is used without null checks in many methods, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppIconHelper.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // After recreation the track info text, status, refresh flags and pending fetch come back.
        // trackInfoPending is true when the dialog was showing or a fetch was running.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACKINFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACKINFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // A restored status text is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXTRA_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Auto play is read only on a fresh start, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Unless the manager is still loading, an expandable playlist is loaded through the manager service
        // and arrives later by broadcast. A fixed playlist is built from the resource arrays right
        // away.
        if (!Audio627328_PlaylistManager.isLoading(this)) {
            // The expandable check reads the track types and files arrays. needRefreshAction also
            // adds the refresh menu item for such playlists.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio627328_track_types, R.array.Audio627328_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a saved playlist older than a day, unless track info is being restored
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627328.PlaylistManager.action.LOAD",
                        null, this, Audio627328_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
                // PlaylistManagerReceiver handles.
                startService(loadIntent);
            } else {
                // A fixed playlist is built synchronously from the four arrays. Its id is the
                // class name, so it is the same for every instance of this screen.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio627328/playlist_98";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio627328_track_files,
                        R.array.Audio627328_track_titles,
                        R.array.Audio627328_track_descriptions,
                        R.array.Audio627328_track_types);
                loaded.kind = Playlist.PlaylistKind.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is loading, a fresh start computes the expandable flag again, a
            // recreated screen keeps the saved one, and the refresh spinner shows during an
            // expand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio627328_track_types,
                        R.array.Audio627328_track_files);
            }
            if (Audio627328_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(3);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        // The current rotation is stored when a display is available.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Theme-derived colors apply until onToolbarSwatchReady supplies the toolbar's colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio627328.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio627328.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the metadata task with interrupt, forgets the
                // row, and removes the managed dialog so the next showDialog builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    Audio627328.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        // The playlist receiver is removed only here, unlike the others, which onStop removes.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This item always answers with the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the reload, so restoreListIndex can return
                // to it after the new playlist arrives.
                this.saveListState();
                this.loadPlaylistFromService();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // The three repeat items need a playlist; without one they fall through to super.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }

                break;
            }
            case R.id.share: {
                String text = "";
                // With a prepared service the text names the now playing track, unless that is the
                // "no track" string, and adds the uri for remote items. Otherwise the screen
                // playlist's current row is described.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += current.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // With nothing to say, the text names the app instead, so the share never sends an
                // empty text.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppIconHelper.getAppName(this, this.appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                break;
            }
            // Both shuffle items change the mode and then return false here, so
            // super.onOptionsItemSelected also runs for them.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and the playlist's current track and player state are stored
        // whenever the screen leaves the foreground.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog. For track info it fills five sections and
        // hides any section whose value is empty.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled when the dialog is not meant to show or its view was never
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the "track has no title" string instead.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream info and description all follow one pattern: heading,
            // divider and text are shown together with a value, or hidden together without one.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the text is laid out. Restoring only
                    // happens when a description exists.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio627328.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Chooses a fetcher for the pending row: live streams use ShoutcastInfoTask, asset
            // items AssetMetadataTask, and everything else HtmlTrackInfoTask.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Get shoutcast metadata
                    if (this.isNewMetadata(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask.Callbacks callback = new MetadataTask.Callbacks() {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 result) {
                                Audio627328.this.showTrackInfo(item,
                                        result instanceof TrackInfo2 ? (TrackInfo2) result : TrackInfo2.empty());
                            }

                            @Override
                            public void onTrackInfoCancelled(TrackInfo2 result) {
                                // A cancelled stream fetch records its uri, so isNewMetadata skips
                                // it next time until another stream fails.
                                Audio627328.this.lastBadHtml = item.uri;
                                Audio627328.this.showTrackInfo(item, TrackInfo2.empty());
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                MetadataTask.Callbacks callback = new MetadataTask.Callbacks() {
                    @Override
                    public void onTrackInfoReady(TrackInfo2 result) {
                        Audio627328.this.showItemTrackInfo(item,
                                result != null ? result : TrackInfo2.empty());
                    }

                    @Override
                    public void onTrackInfoCancelled(TrackInfo2 result) {
                        Audio627328.this.showItemTrackInfo(item, TrackInfo2.empty());
                    }
                };
                if (item.isAsset()) {
                    // Get metadata from the asset file
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    metadataTask = task;
                    try {
                        String fileName = item.uri;
                        // The path is folder plus "/" plus the uri. Example: folder
                        // "Audio627328/playlist_98" and uri "a.mp3" give
                        // "Audio627328/playlist_98/a.mp3"; a null or empty folder leaves the uri
                        // alone.
                        String folder = playlist != null ? playlist.folder : "Audio627328/playlist_98";
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio627328.this.showItemTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Get HTML metadata
                HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No pending row, for example after a restore without one: the spinner is removed and
            // nothing is fetched.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio627328.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * The running fetch, if any. Cancel paths and onDestroy stop it, and the show methods clear it
     * when a result arrives.
     */
    MetadataTask metadataTask;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode, so the menu always shows
        // the stored mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat defaults to the OFF entry; ONE_TRACK and ALL_TRACKS pick their own
                // entries.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }

                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with an icon, or removed when showShareAction
        // is false.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed (refreshInProgress) is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Refresh menu item, kept so showRefreshAction and hideRefreshAction can expand or collapse
     * its action view. Null when the menu has none.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner should run but the menu was not built yet. It is saved across
     * recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 match the sound types from checkStoragePermissionAndSet. The row
        // comes from pendingAudioIndex. A denial or an empty result array sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingAudioIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingAudioIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingAudioIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the pending choice request
        pendingRequestCode = -1;
        pendingAudioIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping an instance. onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending row is saved only when a fetch is running; onCreate uses its presence to
        // treat track info as pending.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACKINFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, this.lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACKINFO, this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise no offset
        // is saved and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACKINFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACKINFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACKINFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACKINFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACKINFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACKINFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACKINFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, this.refreshInProgress);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(STATE_EXTRA_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        // The title text is saved, so onCreate can show it again before the service reconnects.
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read fresh on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindPending blocks a second bind while one is still waiting to connect. The audio
        // service is only bound here; playback calls startService themselves.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;

            Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running downloads after this
        // screen unbinds.
        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when it is null and is set back to null in onStop, so
        // registering and unregistering stay paired across start and stop cycles. The playlist
        // receiver is the exception: it stays until onDestroy, so a result that comes while the
        // screen is away is not lost.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627328.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627328.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627328.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the player with whatever state is known. Before the service connects this shows
        // disabled controls and the "no track" title.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not saving or expanding, so a save does not
        // overlap another one.
        if (playlistExpandable && !Audio627328_PlaylistManager.isSaving(this)) {
            // The save goes through the manager, which takes the playlist from its static current
            // playlist.
            savePlaylist();
        }
        // The sync task is cancelled, since the cache service is about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindPending is reset together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The audio and ringtone receivers are removed and set to null, so onStart registers new
        // ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // The cached title view and seek bar are dropped and looked up again on the next refresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same constants.
     */
    private static final String STATE_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int MANAGE_WRITE_SETTINGS = 50;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean bindPending = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog for the two managed dialogs.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private CacheSession playlistLoader;
    /**
     * Written by a metadata callback and read on the main thread, hence volatile. It holds the uri
     * of the last stream whose fetch was cancelled.
     */
    volatile String lastBadHtml;
    /**
     * Last text set on the title. It is kept even when no title view exists, and it is saved
     * across recreation.
     */
    private String statusText;

    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
        // remote item then gets a space and its uri. Without a title only the uri is used.
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            text = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                // Show extra metadata
                text = item.title + " (";
                if (hasArtist) {
                    text += item.artist;
                    if (hasAlbum) {
                        text += ", " + item.album;
                    }
                    if (hasYear) {
                        text += ", " + item.year;
                    }
                } else if (hasAlbum) {
                    text += item.album;
                    if (hasYear) {
                        text += ", " + item.year;
                    }
                } else if (hasYear) {
                    text += item.year;
                }
                text += ")";
            }
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            text = item.uri;
        }
        // The text is always wrapped in the "listening to" string, so the result is never empty,
        // even when the item is null.
        return getString(R.string.listening_to, text);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /** The filename of the playlist */
    private static String PLAYLIST_FILENAME = "Audio627328_playlist.json";

    private static boolean isExternalStorageMounted()
    {
        // True only in the MEDIA_MOUNTED state; read-only or missing storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports a
        // device without phone support.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int nameId;
        // Maps the three RingtoneManager types to display names. Any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the permission is granted at install time, so the result is true. From API
        // 23 the system is asked each time.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void showRefreshAction()
    {
        boolean pending;
        // With the menu built, the refresh item's action view is expanded. Without it the request
        // is kept in refreshInProgress for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet; show the progress once it is created.
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // Clears the pending flag as well, so a later menu build does not start the spinner.
        this.refreshInProgress = false;
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up again on each refresh, since onStop drops it.
        this.seekBar = ((SeekBar)this.findViewById(R.id.seekbar));
        if (this.seekBar != null) {

            // The controls work only while the service plays this screen's playlist; otherwise
            // they are disabled and reset.
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, or
                    // when the current text is null or "no track", so an error or status text is
                    // not overwritten.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String timeStr;
                    // A position of -1 means none is known; the bar and text then show zero. A
                    // duration of -1 shows 0:00 as the total.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        timeStr = "0:00";
                    }

                    this.setCurrentTimeText(timeStr);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second update loop. It ends by itself once playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                // The listener is set again on every refresh. Drags move playback only while this
                // playlist is playing, but the time text follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                Audio627328.this.audioService.seekTo(progress);
                            }

                            Audio627328.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Not our playlist: disabled bar, zero times, "no track" title, no blink, and the
                // list is repainted so no row shows as playing.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627328.PlaylistManager.action.SAVE", null, this, Audio627328_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The intent carries only the file name, so the playlist itself is handed over through the
        // manager's static current playlist, set before the service starts.
        Audio627328_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void loadPlaylistFromService() {
        // A playlist shell with name, kind, modes and class-name id is stored first, then the
        // manager is asked to expand it from the four arrays and save after expanding.
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627328.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio627328_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio627328/playlist_98";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio627328_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627328_track_files);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627328_track_titles);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627328_track_descriptions);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627328_track_types);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING ends it.
        this.showRefreshAction();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only receives the new playlist, so the list is not
        // rebuilt.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627328));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position stored by saveListState is restored after the data changes.
        restoreListIndex();
        // Auto play happens here only with a bound service; otherwise onServiceConnected does it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track plays when the service is stopped, or paused on another
                // playlist. autoPlayTrack is cleared even when nothing played.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Keeps the service's current track selected in the new playlist and hands
     * the playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites `playlist` is already newPlaylist, so the matches check compares the
        // service playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing another playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // When the service playlist's current row is missing or is not the service's
                    // current item, the item is searched in the new playlist, first as an item,
                    // then by uri. Example: a track at row 3 in the old list and row 5 in the new
                    // one gives index 5.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's player state, so saveListState stores the
                // right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        // Both icons are drawn from the stored modes, not from the playlist fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void setTrackTitle(String text)
    {
        // Stored before the view lookup, so the text survives even while the controls are missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contrastingColor)
    {
        // A primary color of -1 leaves the controls background alone. The contrasting color is
        // passed on as given, so -1 there means theme-derived colors.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastingColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void restoreListIndex()
    {
        // Reads the "listIndex" value that saveListState writes to this activity's private
        // preferences. Default is row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences sharedPreferences = getPrefs();
        // Missing values give OFF. Enum.valueOf throws on an unknown stored name. Null is returned
        // only when no preferences are available.
        return sharedPreferences != null
                ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences sharedPreferences = getPrefs();
        // Same as loadRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default.
        return sharedPreferences != null
                ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private SharedPreferences getPrefs() {
        // One preferences file holds both modes, so every screen that uses this file name shares
        // them.
        return this.getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored mode wins. The playlist, the service and finally OFF are used only when
        // loadRepeatMode returns null.
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order for shuffle: stored mode, then playlist, then service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Playlist shown on this screen. It is replaced by the manager broadcasts or by the service's
     * copy in onServiceConnected.
     */
    private Playlist playlist;

    private void saveListState()
    {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, for an empty or unlaid list,
            // becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and current track are stored too, so
                    // playlist.playerState must not be null when a playlist exists.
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
    public final void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0) {
            return;
        }
        playTrackAt(pos);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Each entry uses the row position as item id and a group id for the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a device with telephony.
            if (this.showRingtoneMenu && this.hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationMenu) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmMenu) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareMenu) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string is reported as the analytics title.
        return this.getString(R.string.Audio627328_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names of the parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, giving it this activity and the "material" theme name.
        return sThemeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        // After the delayed load signal reaches super, the content ad is loaded as onCreate does.
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }
}
