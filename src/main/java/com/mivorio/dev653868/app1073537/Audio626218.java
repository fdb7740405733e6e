/*
 * Shows one playlist of audio tracks and a playback bar, driving a playback service and a cache
 * service that are bound in onStart and unbound in onStop. The playlist is built from resource
 * arrays, or loaded and expanded by a playlist manager service whose local broadcasts install it
 * in the activity, the service and the list adapter. Playback state returns through
 * AudioServiceReceiver and a per-second runnable that update the seek bar, times and title.
 * Context menu groups set tracks as system sounds after permission round trips, share text, fetch
 * track info into dialogs, or manage cached downloads.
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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener. Row taps therefore arrive in onItemClick, and long presses arrive in
 * onCreateItemContextMenu and then onContextItemSelected.
 */
public class Audio626218 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of the activity. In the shown code only
     * isParentReachable reads it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first connection completes, so almost every caller checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * bindRequested it keeps onStart from binding the playback service a second time.
     */
    private boolean bound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is created on each cache-service connection and cancelled in onStop, so a scan
     * never outlives the started state of the activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details dialog 3 is fetching. It is written to the saved state under
     * "GettingTrackInfo", so a recreated activity sees it in onCreate and can restore the fetch.
     * showTrackInfo and the cancel paths clear it.
     */
    AudioItem trackInfoItem;
    MetadataTask metadataTask;
    /**
     * Written by the live-stream metadata callback, which may run on another thread, hence
     * volatile. hasNewHtml compares a stream URI against it; when they are equal, dialog 3 skips
     * the network fetch and shows empty info.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It decides
     * between the LOAD request and an in-memory build in onCreate, whether onStop saves the
     * playlist, and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is pending, the first track is played once the service
     * connects or the adapter refreshes, and the flag is then reset. onCreate starts it at false.
     */
    private boolean reloadPlaylist;
    private boolean retainingInstance;
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager playlistLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu starts the spinner when it is set, and hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation
     * and is recomputed only on a fresh launch.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession playlistAdapterRef;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app-name resource has not been looked up yet. onCreate resolves it once, and
     * the share paths use it for fallback text.
     */
    private int appNameId = -1;
    /**
     * Holds the context-menu type, 1 to 3, across a permission or settings round trip, with -1
     * meaning nothing is pending. pendingTrackIndex holds the row index in the same way.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours keep this starting value until applyThemeColors runs at the end of onCreate and
     * again when the toolbar swatch arrives. The mode indicators read them afterwards.
     */
    private int defaultColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Set as soon as a bind is issued, so onStart does not issue a second bind while the first
     * connection is still pending. onStop resets it after unbinding.
     */
    private boolean bindRequested = false;
    private boolean cacheBound = false;
    /**
     * These switches gate the matching context-menu entries, both when the menu is built and when
     * a choice is handled. shareMenuEnabled separately decides whether the toolbar keeps its share
     * action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinking current-time label: the blinker shows the label when this is true and
     * hides it when false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so work posted to it, such as showing the info
     * dialog from a metadata callback, runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * The track index passed in the launching intent under "AutoPlayTrack", or -1. Whichever comes
     * first, the service connection or the adapter refresh, consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps the service through serviceRef. From here on the activity queries
            // the service directly, while commands such as play and pause still go out as intents.
            Audio626218.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio626218.this.bound = true;
            // Refreshes the controls right away so the seek bar and buttons reflect whatever the
            // service is already doing.
            Audio626218.this.updatePlayerControls();
            // The receivers are unregistered while the activity is stopped, so a Paused broadcast
            // may have been missed. If the service is paused on this playlist, the blinking time
            // is restarted here instead.
            if (Audio626218.this.audioService != null && Audio626218.this.isPlayingThisPlaylist() && Audio626218.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio626218.this.titleBlinker != null) {
                    Audio626218.this.titleBlinker.start();
                }
            }
            if (Audio626218.this.playlist != null && Audio626218.this.audioService != null) {
                Playlist servicePlaylist = Audio626218.this.audioService.getPlaylist();
                // An empty service gets this playlist without autoplay. If the service already
                // holds the same playlist, the activity adopts the service's instance, so the
                // current index and player state match what is playing, and points the adapter at
                // it. A different playlist in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio626218.this.audioService.setPlaylist(Audio626218.this.playlist);
                    Audio626218.this.audioService.startIndex = 0;
                    Audio626218.this.audioService.setAutoPlay(false);
                } else if (Audio626218.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio626218.this.playlist = servicePlaylist;
                    Audio626218.this.audioService.startIndex = 0;
                    Audio626218.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio626218.this.playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoPlayTrack wins over reloadPlaylist, and both are consumed here.
                // For example, autoPlayTrack 2 plays row 2 and then resets itself to -1 and
                // reloadPlaylist to false.
                if (Audio626218.this.autoPlayTrack >= 0) {
                    Audio626218.this.playTrack(Audio626218.this.autoPlayTrack);
                    Audio626218.this.autoPlayTrack = -1;
                    Audio626218.this.reloadPlaylist = false;
                } else if (Audio626218.this.reloadPlaylist) {
                    Audio626218.this.playTrack(0);
                    Audio626218.this.reloadPlaylist = false;
                }
            }
            // The indicators are redrawn from getShuffleMode and getRepeatMode, which prefer the
            // saved preferences over the playlist or service values.
            Audio626218.this.updateShuffleIndicator(Audio626218.this.getShuffleMode());
            Audio626218.this.updateRepeatIndicator(Audio626218.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio626218.this.bound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio626218.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio626218.this.cacheBound = true;
            // The cache file is selected and the per-activity cache file merged into it before the
            // sync task starts, so the scan sees the merged records.
            Audio626218.this.audioCacheService.selectCache("audio_cache.dat");
            Audio626218.this.audioCacheService.mergeCachedFile("Audio626218_cache.dat");
            // The task is an inner class built with this.new. Its activity field is set before
            // execute because doInBackground reads the playlist and both services through it.
            Audio626218.this.cacheSyncTask = Audio626218.this.new CacheSyncTask();
            Audio626218.this.cacheSyncTask.activity = Audio626218.this;
            Audio626218.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio626218.this.cacheBound = false;
            Audio626218.this.playlistAdapterRef = null;
        }
    };
    /**
     * Toggles the current time between visible and invisible on each tick to show that playback
     * is paused; resetTitleBlink leaves it visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio626218.this.currentTimeView != null) {
                // The visibility is taken from the current phase and the phase is then flipped.
                // With blinkOn false the label is hidden on this tick, and the next tick shows it
                // again.
                Audio626218.this.currentTimeView.setVisibility(Audio626218.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio626218.this.blinkOn = !Audio626218.this.blinkOn;
            }
        }
    });
    /**
     * Reads the service position each second to move the seek bar and the time label. It reposts
     * itself only while the service reports playing, so a pause or stop ends the loop. Posting on
     * the seek bar keeps it on the UI thread.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio626218.this.audioService != null && Audio626218.this.seekBar != null) {
                int progressPos = Audio626218.this.audioService.getPosition();
                // -1 means the service has no valid position, and the label shows 0:00 instead of
                // a formatted time.
                if (progressPos != -1) {
                    Audio626218.this.seekBar.setProgress(progressPos);
                    Audio626218.this.setCurrentTimeText(TimeFormatter.format(progressPos));
                } else {
                    Audio626218.this.seekBar.setProgress(progressPos);
                    Audio626218.this.setCurrentTimeText("0:00");
                }
                if (Audio626218.this.audioService.isPlaying()) {
                    Audio626218.this.seekBar.postDelayed(Audio626218.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item as the title, followed by whichever of artist, album and
     * year are non-empty in parentheses, with the URI appended for remote items. The result is
     * always wrapped in the listening_to string, even when the item is null and the inner text is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // With only an album "B" the result is "Song (B)".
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    trackInfo = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    trackInfo = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackInfo = item.uri;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * The second step of setting a sound, after the write-settings check. It needs
     * WRITE_EXTERNAL_STORAGE. When the permission is missing, it asks, with an explanation dialog
     * first if the platform suggests one, and onRequestPermissionsResult finishes the job. When
     * the permission is granted, it maps the menu type to a RingtoneManager type and continues at
     * once.
     */
    private void setAsSoundWithPermission(int soundType, int position) {
        this.pendingRequestCode = soundType;
        this.pendingTrackIndex = position;
        // The sound type doubles as the permission request code, so onRequestPermissionsResult
        // can tell which action to resume.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog only asks again through requestPermissions when OK is pressed,
            // and it reuses pendingRequestCode as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Every answer except OK clears the pending request.
                                ActivityCompat.requestPermissions(Audio626218.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio626218.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio626218.this.pendingRequestCode = -1;
                                Audio626218.this.pendingTrackIndex = -1;
                                return;
                            default:
                                Audio626218.this.pendingRequestCode = -1;
                                Audio626218.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio626218.this.pendingRequestCode = -1;
                        Audio626218.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the request goes straight out, and the menu type 1 to 3
                // becomes the request code that onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            // Menu type 3 is alarm, but setTrackAsSound receives TYPE_ALARM. Request codes are 1
            // to 3, while the sound types passed on are RingtoneManager's types.
            switch (soundType) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // On the granted path the work has already been handed off, so the pending pair is
            // cleared immediately.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Receives the fetched metadata, possibly from a background callback, and posts the dialog
     * work to the UI thread. Clearing metadataTask and trackInfoItem first means a save during the
     * post no longer records a fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The loading dialog 3 is removed before dialog 2 is shown, so the two are
                    // never on screen together.
                    Audio626218.this.removeDialog(3);
                    String shoutcastInfo = "";
                    // Compared by reference with TrackInfo2.empty(). An empty or null result shows
                    // only the item title, and the stream section stays blank.
                    if (info == null || info == TrackInfo2.empty()) {
                        Audio626218.this.trackInfoTitle = item.title;
                    } else {
                        String sep = System.getProperty("line.separator");
                        // When the stream reports a song, it is appended after a blank line. For
                        // example, item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune".
                        Audio626218.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
                        // A non-zero status reads as online. Listener counts, peak, maximum and
                        // bitrate follow, one per line, each formatted through its own string
                        // resource.
                        shoutcastInfo = Audio626218.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + Audio626218.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep + Audio626218.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + sep + Audio626218.this.getString(R.string.metadata_max_listeners, info.maxListeners) + sep + Audio626218.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    Audio626218.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so the dialog shows only the title, the
                    // stream block and the item description.
                    Audio626218.this.trackInfoArtist = "";
                    Audio626218.this.trackInfoAlbum = "";
                    Audio626218.this.trackInfoYear = "";
                    Audio626218.this.trackInfoDescription = item.description;
                    Audio626218.this.trackInfoScrollY = 0;
                    Audio626218.this.showingTrackInfo = true;
                    Audio626218.this.showDialog(2);
                    Audio626218.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential mode, and any unrecognised mode, draw the shuffle icon in the accent colour.
     * Shuffle draws it in the default colour and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int tint;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.accentColor;
                    break;
                case SHUFFLE:
                    tint = this.defaultColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's playlist, redraws the
     * indicator, saves the mode name under PLAYLIST_MODE, and shows a toast only when a message is
     * given. The menu path passes null, so it stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String selectionMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only when its order differs from the activity's
            // playlist. When both hold the same instance, as after onServiceConnected adopts it,
            // the list that was just shuffled is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && !(this.playlist == null ? false : servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (selectionMessage != null && selectionMessage.length() > 0) {
            showToast(selectionMessage);
        }
    }

    /**
     * Off draws the plain repeat icon in the accent colour. One-track switches to the repeat-one
     * icon and all-tracks to the plain icon, both ending in the default colour. Any other value
     * falls back to the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int tint;
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.accentColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.defaultColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = this.defaultColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, so playback that is under way follows the new mode. The
     * activity's playlist and indicator follow, and the mode name is saved under REPEAT_MODE,
     * which getRepeatMode prefers on later reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String selectionMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (selectionMessage != null && selectionMessage.length() > 0) {
            showToast(selectionMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back
     * presses or touches outside go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playback is on and the service holds this playlist, so
        // a different playlist playing elsewhere leaves this screen showing play.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml. A null input gives false.
     */
    private boolean hasNewHtml(String html) {
        if (html != null && !html.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Records the pending menu type and row, then offers the system write-settings screen for this
     * package. Its result arrives in onActivityResult with request code 50, which continues to
     * setAsSoundWithPermission if access was granted.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        this.pendingRequestCode = soundType;
        this.pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                        Audio626218.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio626218.this.pendingRequestCode = -1;
                        Audio626218.this.pendingTrackIndex = -1;
                        return;
                    default:
                        Audio626218.this.pendingRequestCode = -1;
                        Audio626218.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio626218.this.pendingRequestCode = -1;
                Audio626218.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is created lazily and reused, so repeated taps on shuffle or repeat replace the
     * text instead of queueing separate toasts. Null or empty messages show nothing.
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

    /**
     * A colour of -1 means take the text colour of the toolbar theme; if that theme attribute is
     * missing, the previous defaultColor stays. The accent is the theme's secondary text colour,
     * with defaultColor as its fallback. Transport controls and times get the default colour, and
     * the mode indicators get the accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
                this.defaultColor = color;
            }
        } else {
            this.defaultColor = color;
        }
        this.accentColor = this.defaultColor;
        int toolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarStyleId), this.defaultColor);
        }
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.defaultColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.defaultColor);
        }
        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.defaultColor);
        }
    }

    /**
     * soundType takes the values TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value
     * makes getSoundTypeName throw when an error toast is built.
     */
    private void setTrackAsSound(int position, int soundType) {
        AudioItem tone;
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, then telephony for ringtones only. Each failure toasts and stops. For example, a
        // notification sound on a device without a phone still passes.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist.isValidIndex(position)) {
                tone = this.playlist.getItem(position);
            } else {
                tone = null;
            }
            if (tone == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (tone.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                // The item, the playlist folder and the RingtoneManager type travel as extras, and
                // SetRingtoneService does the file work.
                Intent startIntent = new Intent(this, SetRingtoneService.class);
                startIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", tone);
                startIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                startIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(startIntent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The label is looked up once and cached. onStop does not clear it, unlike the title and seek
     * bar.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row as current, hands the playlist to the service and sends a play intent carrying
     * TRACK_INDEX. The item is checked through the adapter, so nothing happens before the adapter
     * exists. playlistRecycler must already be set, which onCreate does.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistRecycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next updatePlayerControls fetch the
            // now-playing text from the service again.
            this.trackTitleView = null;
            // When not yet bound, the play intent also serves as the bind intent. The controls
            // then refresh in onServiceConnected instead of here.
            if (!this.bound) {
                this.bindRequested = true;
                bindService(playIntent, this.playbackServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Type 3 throws on purpose. Callers must map the alarm menu entry from 3 to TYPE_ALARM before
     * calling this.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * The text is also stored in statusText, which is saved across recreation and compared with
     * the no_track string to decide whether a title is already showing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty AUTOMATIC playlist shell with the current modes and the class name as id,
     * and publishes it through the manager's static holder. The manager is then asked to expand it
     * from the four track arrays and save it as JSON. The refresh spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626218_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio626218/playlist_0";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio626218_PlaylistManager.setCurrentPlaylist(expander.build());
        startIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626218_track_files);
        startIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626218_track_titles);
        startIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626218_track_descriptions);
        startIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626218_track_types);
        startIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio626218_playlist.json");
        startIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll row. A pending autoplay or reload starts only when the service is stopped, or paused
     * on a different playlist, so running playback is not interrupted. The pending value is
     * cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (this.playlistRecycler != null) {
            if (this.playlistRecycler.getAdapter() == null) {
                this.playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio626218));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListScroll();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Example: the service plays another list, so it is neither stopped nor
                    // paused; autoPlayTrack 3 is dropped without playing.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisList)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.reloadPlaylist) {
                    return;
                } else {
                    boolean playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisList)) {
                        playTrack(0);
                    }
                }
                this.reloadPlaylist = false;
            }
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. It is kept apart from
     * getPreferences, which stores the scroll row and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns OFF when nothing is stored, so the playlist, service and
     * constant fallbacks here apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode storedRepeatMode = loadSavedRepeatMode();
        if (storedRepeatMode == null) {
            if (this.playlist != null) {
                storedRepeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                storedRepeatMode = this.audioService.getRepeatMode();
            } else {
                storedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return storedRepeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode storedMode = loadSavedShuffleMode();
        if (storedMode == null) {
            if (this.playlist != null) {
                storedMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                storedMode = this.audioService.getShuffleMode();
            } else {
                storedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return storedMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored string goes through valueOf, so a value that is not a RepeatMode name
            // would throw.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (this.playlistLayoutManager != null) {
                this.playlistLayoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    private void saveListState() {
        if (this.playlistLayoutManager != null) {
            // -1 means no row is fully visible, for example when the list is empty, and it is
            // stored as 0.
            int firstVisible = this.playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // The player state name and the current index are saved with the scroll
                        // row under the activity's own preferences.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks only that both objects exist and that the service holds this same playlist. Paused or
     * stopped playback of this playlist still returns true.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    private boolean canWriteSettings() {
        // Below Android M apps need no runtime grant to write system settings, so older releases
        // always pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService("phone");
        return phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Compares against "mounted", the value Environment reports when external storage is
        // readable and writable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * The spinner can only start once the menu item exists. Before onCreateOptionsMenu it only
     * records startProgressWhenReady for that method to act on.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updatePlayerControls() {
        // Looked up afresh each time because onStop sets seekBar to null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    int length = this.audioService.getDuration();
                    this.seekBar.setMax(length);
                    // The title is replaced only when no view is cached, no text was set, or the
                    // title shows no_track, so an error or stream title set by a broadcast is
                    // kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    // The service reports -1 when it has no position, and the bar and label fall
                    // back to 0 and 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int tot = this.audioService.getDuration();
                    setTotalTimeText(tot != -1 ? TimeFormatter.format(tot) : "0:00");
                    // Starts the per-second loop only while playing. progressUpdater reposts
                    // itself until playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist.
                        // Otherwise the label just follows the thumb.
                        if (fromUser && Audio626218.this.audioService != null) {
                            if (Audio626218.this.isPlayingThisPlaylist()) {
                                Audio626218.this.audioService.seekTo(progress);
                            }
                            Audio626218.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // The service is missing or holds another playlist, so every control is reset to the
            // idle state and the list is redrawn to clear the row state.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is published through the manager's static holder before the SAVE intent is
     * sent, so the manager writes this instance to Audio626218_playlist.json.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager.action.SAVE", null, this, Audio626218_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio626218_playlist.json");
        Audio626218_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(playlistManagerIntent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service still holds the old copy of this playlist, its index is kept as
                // is. When it holds an unrelated list, the method returns and the service keeps
                // that list.
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise the current item is searched in the new list, first by
                    // identity and then by URI. Example: current item "b.mp3" sits at row 5 of the
                    // new list, so row 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service whenever it already had a playlist,
                // so the rows show the right playing or paused state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // Every path that hands the service a playlist also resets startIndex to 0.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Stops blinking and leaves the time label visible. It does nothing when the label has never
     * been looked up.
     */
    private void resetTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns the service's local broadcasts into UI updates. Every broadcast is ignored unless the
     * service holds this playlist, so a different playlist playing elsewhere does not disturb this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio626218.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must be a PlaybackState name, since it goes straight into
                    // valueOf.
                    String stateString = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Playing:
                            Audio626218.this.updatePlayerControls();
                            Audio626218.this.updatePlayPauseButtons(true);
                            Audio626218.this.resetTitleBlink();
                            break;
                        case Paused:
                            Audio626218.this.updatePlayPauseButtons(false);
                            if (Audio626218.this.titleBlinker != null) {
                                Audio626218.this.titleBlinker.start();
                                break;
                            }
                            break;
                        // While the next track prepares, the title comes from the service, the
                        // pause button shows, and the bar and time are reset to zero.
                        case Preparing:
                            if (Audio626218.this.audioService != null) {
                                Audio626218.this.setTrackTitle(Audio626218.this.audioService.getNowPlayingText());
                            }
                            Audio626218.this.updatePlayPauseButtons(true);
                            Audio626218.this.resetTitleBlink();
                            if (Audio626218.this.seekBar != null) {
                                Audio626218.this.seekBar.setProgress(0);
                            }
                            Audio626218.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Audio626218.this.seekBar == null) {
                                Audio626218.this.seekBar = (SeekBar) Audio626218.this.findViewById(R.id.seekbar);
                            }
                            if (Audio626218.this.seekBar != null) {
                                Audio626218.this.seekBar.setProgress(0);
                            }
                            Audio626218.this.setCurrentTimeText("0:00");
                            Audio626218.this.updatePlayPauseButtons(false);
                            Audio626218.this.resetTitleBlink();
                            // A stopped player blanks the title unless it already reads no_track.
                            if (Audio626218.this.statusText != null && !Audio626218.this.statusText.equals(Audio626218.this.getString(R.string.no_track))) {
                                Audio626218.this.setTrackTitle("");
                                break;
                            }
                            break;
                    }
                    // Every state change redraws the rows so their per-item play state follows the
                    // service.
                    RecyclerView.Adapter adapter = Audio626218.this.playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio626218.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                        Audio626218.this.seekBar.setProgress(position);
                        Audio626218.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked when the service
                    // is already stopped and the title is not no_track, so stale text does not
                    // reappear after a stop.
                    if (trackTitle != null && trackTitle.length() != 0) {
                        if (Audio626218.this.audioService != null && Audio626218.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio626218.this.statusText != null && !Audio626218.this.statusText.equals(Audio626218.this.getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = Audio626218.this.getString(R.string.no_track);
                    }
                    Audio626218.this.setTrackTitle(trackTitle);
                } else if (!"com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                        String errorMsg = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                        if (errorMsg != null) {
                            Audio626218.this.setTrackTitle(errorMsg);
                        }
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
     * Stays registered from onStart until onDestroy, so load and expand results still reach the
     * activity while it is stopped. Loaded and expanded playlists become the activity's playlist
     * with the saved modes applied. A missing file triggers an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares against the old
                // playlist. A missing service gives false, and a service without a playlist gives
                // true.
                boolean playingThisList = Audio626218.this.audioService != null && (Audio626218.this.audioService.getPlaylist() == null || Audio626218.this.audioService.getPlaylist().isSamePlaylist(Audio626218.this.playlist));
                Playlist.RepeatMode repeatMode = Audio626218.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio626218.this.getShuffleMode();
                Playlist newPlaylist = Audio626218_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The saved shuffle and repeat modes override those stored in the loaded file.
                    Audio626218.this.playlist = newPlaylist;
                    Audio626218.this.playlist.repeatMode = repeatMode;
                    Audio626218.this.playlist.shuffleMode = shuffleMode;
                    Audio626218.this.syncServicePlaylist(Audio626218.this.playlist);
                    Audio626218.this.refreshPlaylistAdapter();
                    Audio626218.this.updateShuffleIndicator(Audio626218.this.getShuffleMode());
                    Audio626218.this.updateRepeatIndicator(Audio626218.this.getRepeatMode());
                    // Loaded playlists are saved back at once. The expanded branch below skips
                    // this because the expand request already asked the manager to save.
                    Audio626218.this.savePlaylist();
                    if (playingThisList) {
                        Audio626218.this.audioService.setPlaylist(Audio626218.this.playlist);
                        Audio626218.this.audioService.startIndex = 0;
                    }
                    Audio626218.this.updatePlayerControls();
                    if (Audio626218.this.audioService != null && Audio626218.this.isPlayingThisPlaylist() && Audio626218.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio626218.this.titleBlinker != null) {
                            Audio626218.this.titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the playlist is rebuilt from resources with the refresh
                // spinner shown.
                Audio626218.this.expandPlaylist();
            } else if ("com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisList = Audio626218.this.audioService != null && (Audio626218.this.audioService.getPlaylist() == null || Audio626218.this.audioService.getPlaylist().isSamePlaylist(Audio626218.this.playlist));
                Playlist.RepeatMode repeatMode = Audio626218.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio626218.this.getShuffleMode();
                Playlist newPlaylist = Audio626218_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio626218.this.playlist = newPlaylist;
                    Audio626218.this.playlist.repeatMode = repeatMode;
                    Audio626218.this.playlist.shuffleMode = shuffleMode;
                    Audio626218.this.syncServicePlaylist(Audio626218.this.playlist);
                    Audio626218.this.refreshPlaylistAdapter();
                    Audio626218.this.updateShuffleIndicator(Audio626218.this.getShuffleMode());
                    Audio626218.this.updateRepeatIndicator(Audio626218.this.getRepeatMode());
                    if (playingThisList) {
                        Audio626218.this.audioService.setPlaylist(Audio626218.this.playlist);
                        Audio626218.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                Audio626218.this.hideRefreshAction();
            } else if (!"com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING has
                        // an effect, which is to stop the spinner.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                Audio626218.this.hideRefreshAction();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache records for every row with the files on disk and, when the player is
     * bound, with what is playing. It runs off the UI thread and returns whether any record
     * changed; onPostExecute then redraws the list. onStop cancels it, and the loops check
     * isCancelled each step.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio626218 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changesMade = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean allowCaching = CacheSettings.isCacheAvailable();
                boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled();
                // Without a playback service only completeness is reconciled. The queueing and
                // playing-status steps need the service.
                if (this.activity.audioService == null) {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    // Example: a record marked complete whose file is gone, or
                                    // caching that is now unavailable, is set incomplete. A
                                    // DOWNLOADED record not yet marked complete becomes complete
                                    // if its file exists, or returns to NONE otherwise.
                                    if (!(allowCaching && isCachedOnDisk(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemComplete(uri, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && isCachedOnDisk(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    boolean isPlaying = playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (!(allowCaching && isCachedOnDisk(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemComplete(uri, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && isCachedOnDisk(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED records for cacheable, non-live
                                // items are handed to the download queue again.
                                if (queuingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !currentTrack)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                            // Runs whether or not the cache already had a record for the URI. The
                            // current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused.
                            if (isPlaying && currentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    this.activity.audioCacheService.setItemStatus(uri, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changesMade = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            }
            return changesMade;
        }

        /**
         * Resolves the stored file name through the cache service and checks that the file exists.
         * Null or empty names give false.
         */
        private boolean isCachedOnDisk(String cachedUrl) {
            if (this.activity.audioCacheService == null || cachedUrl == null || cachedUrl.length() <= 0) {
                return false;
            }
            File file = new File(this.activity.audioCacheService.getItemFilePath(cachedUrl));
            return file.exists();
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Runs on the UI thread. The list is redrawn only when the scan changed something and
            // the task was not cancelled.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && this.activity.playlistRecycler != null) {
                RecyclerView.Adapter adapter = this.activity.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indexes are ignored, so only real rows start playback.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group id and the row index as its item id, and
     * onContextItemSelected decodes both. The ringtone entry appears only when the device has
     * telephony, and track info only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem selectedItem = this.playlist.getItem(itemIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626218_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style name.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu types 1 to 3 and map to RingtoneManager's ringtone,
        // notification and alarm types. The row comes from pendingTrackIndex, saved before the
        // request.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the platform sends when the request was
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes passed to super.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. The result code is ignored, and
        // canWriteSettings is asked again instead. Example: ringtone on row 4 leaves pending 1 and
        // 4, and after the grant setAsSoundWithPermission(1, 4) moves on to the storage
        // permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.next:
                    // When the service holds this playlist, next and previous go to the service as
                    // skip and rewind intents. Otherwise only the local current row moves and the
                    // list redraws, without playing anything.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                case R.id.indicator_shuffle:
                    // Each tap toggles between sequential and shuffle and toasts the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeat = getRepeatMode();
                    // Each tap cycles off, then one track, then all tracks, then off again.
                    switch (repeat) {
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
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        this.playlist.previous();
                        RecyclerView.Adapter prevAdapter = this.playlistRecycler.getAdapter();
                        if (prevAdapter != null) {
                            prevAdapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                case R.id.play:
                    if (this.audioService != null) {
                        // The service is handed this playlist and told to play its current row, or
                        // row 0 without a playlist. PLAYER_TYPE is sent as 0.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id picks the action and the item id carries the row index. An item id of -1
        // goes straight to super.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    // System sounds first need permission to write settings. Without it the
                    // settings screen is offered and the flow resumes in onActivityResult; with
                    // it, the storage permission step runs next.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, index);
                        break;
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, index);
                        break;
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, index);
                        break;
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(index);
                        if (shareItem != null) {
                            // Share text comes from the row's metadata through
                            // buildNowPlayingText, with the app name as fallback, and goes out as
                            // a plain-text SEND intent.
                            String text = buildNowPlayingText(shareItem);
                            if (text.length() == 0) {
                                String appName = AppIconHelper.getAppName(this, this.appNameId);
                                text = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        break;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(index);
                    if (infoItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // dialog 3 reads trackInfoItem to start the fetch.
                        this.trackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(index);
                    // Downloads and then plays: a PLAY intent for this row and playlist is wrapped
                    // in a PendingIntent for the cache service to fire when the download ends.
                    // Live streams and items that cannot be cached are skipped.
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        int startIntentId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = downloadItem.title;
                        Intent startIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            startIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", playlist.id);
                        }
                        startIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio626218_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
                        }
                        // The playlist load intent goes along as its own PendingIntent, so the
                        // playlist can be reloaded from Audio626218_playlist.json when playback is
                        // triggered.
                        Intent loadPlaylistIntent = Audio626218_PlaylistManager.createLoadIntent(this, "Audio626218_playlist.json");
                        // With flag 0, a PendingIntent whose request code and intent match an
                        // existing one is reused, so each gets a fresh code from
                        // IdGenerator.next().
                        PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                        startIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        PendingIntent playBackPending = PendingIntent.getService(this, startIntentId, startIntent, 0);
                        if (playBackPending != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the autoplay PendingIntent starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(downloadItem.uri, false, true, playBackPending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", playBackPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem queueItem = this.playlist.getItem(index);
                    if (queueItem != null && queueItem.isCacheable() && !queueItem.type.isLiveStream()) {
                        // Queues the row for download without playing it, through the bound
                        // service or, when unbound, a DOWNLOAD intent with AUTOPLAY false.
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", queueItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.queueDownload(queueItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(index);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so another row's menu cannot stop playback.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // The current track is sought to 0 and its saved progress reset. For any other
                    // row only the cached progress is reset, which needs the cache service.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(index);
                    if (deleteItem != null) {
                        // Deleting the cached file goes through the bound service or, when
                        // unbound, a DELETE intent naming the URI.
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteItem(deleteItem.uri);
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
     * Sets up the view, restores saved state, then sources the playlist. A fresh build comes from
     * resource arrays; an expandable playlist is requested from the manager; while the manager is
     * already loading, only the refresh state is set. Volume keys, ads and theme colours are set
     * up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio626218_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) keeps the id declared in the inflated layout, instead of giving the
            // inflated view the stub's id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        this.playlistRecycler.setHasFixedSize(true);
        this.playlistLayoutManager = new LinearLayoutManager(this);
        this.playlistRecycler.setLayoutManager(this.playlistLayoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppIconHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfoDialog = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" exactly as spelled there.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfoDialog = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay row, so a recreated activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.reloadPlaylist = false;
        // When the manager is already loading, no new LOAD request is sent, and the result arrives
        // through PlaylistManagerReceiver.
        if (!Audio626218_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626218_track_types, R.array.Audio626218_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A day-old saved playlist is reused unless the track info dialog is being restored.
                long maxAgeMillis = !this.showingTrackInfo && !restoringTrackInfoDialog ? 86400000L : 0L;
                Intent startIntent = new Intent("com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager.action.LOAD", null, this, Audio626218_PlaylistManager.class);
                startIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio626218_playlist.json");
                startIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(startIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio626218/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio626218_track_files, R.array.Audio626218_track_titles, R.array.Audio626218_track_descriptions, R.array.Audio626218_track_types);
                resourceExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626218_track_types, R.array.Audio626218_track_files);
                // The refresh flags are recomputed only on a fresh launch. Otherwise the values
                // restored from the bundle stay.
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio626218_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys control music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill its sections and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
                return builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio626218.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio626218.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // An indeterminate dialog shown while metadata loads. Cancelling it stops the
                // running task and removes the dialog, so the next showDialog(3) builds a new one.
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio626218.this.metadataTask != null) {
                            Audio626218.this.metadataTask.cancel(true);
                            Audio626218.this.metadataTask = null;
                            Audio626218.this.trackInfoItem = null;
                            Audio626218.this.removeDialog(3);
                        }
                    }
                });
                return loadingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is shown on the toolbar with its own icon, or removed entirely when
        // shareMenuEnabled is false.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed starts here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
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
    public void onDestroy() {
        // A running metadata fetch is cancelled so its callback does not post dialog work to a
        // destroyed activity.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.trackInfoItem = null;
        // This receiver is unregistered only here, not in onStop, so playlist results still arrive
        // while the activity is stopped.
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshPlaylistAdapter can return
                // to it when the new list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                handled = true;
                String trackTitle = "";
                // Before the service is prepared, the text comes from the playlist's current item.
                // Afterwards it uses the service's now-playing text plus the URI of a remote item.
                // Empty text falls back to the app name.
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        trackTitle = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + currentItem.uri;
                    }
                }
                if (trackTitle.length() == 0) {
                    String appName = AppIconHelper.getAppName(this, this.appNameId);
                    trackTitle = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                startActivity(shareIntent);
                break;
            // The shuffle entries leave handled false, so the method returns whatever super
            // reports for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists.
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and player state are saved on every pause, so returning to the screen
        // restores the same position.
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        boolean hasShoutcast;
        boolean hasDescription;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section, whether artist, album, year, stream or description, shows its
                // heading, divider and text only when its value is non-empty; otherwise all three
                // are hidden.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title string.
                        titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        hasArtist = true;
                    } else {
                        hasArtist = false;
                    }
                    if (hasArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        hasAlbum = true;
                    } else {
                        hasAlbum = false;
                    }
                    if (hasAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        hasYear = true;
                    } else {
                        hasYear = false;
                    }
                    if (hasYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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
                    View siteHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View siteLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView siteText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        hasShoutcast = true;
                    } else {
                        hasShoutcast = false;
                    }
                    if (hasShoutcast) {
                        if (siteHeading != null) {
                            siteHeading.setVisibility(View.VISIBLE);
                        }
                        if (siteLine != null) {
                            siteLine.setVisibility(View.VISIBLE);
                        }
                        if (siteText != null) {
                            siteText.setText(this.trackInfoShoutcast);
                            siteText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (siteHeading != null) {
                            siteHeading.setVisibility(View.GONE);
                        }
                        if (siteLine != null) {
                            siteLine.setVisibility(View.GONE);
                        }
                        if (siteText != null) {
                            siteText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        hasDescription = true;
                    } else {
                        hasDescription = false;
                    }
                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the restored
                                // trackInfoScrollY can be applied to the measured content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio626218.this.trackInfoScrollY);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // Starts the fetch that dialog 3 waits for. Live streams use ShoutcastInfoTask,
                // assets use AssetMetadataTask with an opened file descriptor, and other items use
                // HtmlTrackInfoTask. Each callback ends in showTrackInfo.
                final AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // When the stream URI equals lastBadHtml, no network fetch starts and the
                        // dialog shows empty info.
                        if (hasNewHtml(audioItem.uri)) {
                            this.trackInfoItem = audioItem;
                            MetadataTask.Callbacks listener = new MetadataTask.Callbacks() {
                                @Override
                                public final void onTrackInfoReady(TrackInfo2 trackInfo) {
                                    Audio626218.this.metadataTask = null;
                                    Audio626218.this.showTrackInfo(audioItem, trackInfo);
                                    // Info that came back with source HTML but was not displayed
                                    // has that HTML stored in lastBadHtml, which later hasNewHtml
                                    // checks compare against.
                                    if (trackInfo == null || trackInfo.displayed || trackInfo.sourceHtml == null) {
                                        return;
                                    }
                                    Audio626218.this.lastBadHtml = trackInfo.sourceHtml;
                                }

                                @Override
                                public final void onTrackInfoCancelled(TrackInfo2 trackInfo) {
                                    Audio626218.this.metadataTask = null;
                                    Audio626218.this.trackInfoItem = null;
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            this.metadataTask = shoutcastTask;
                            shoutcastTask.execute(audioItem.uri);
                            return;
                        }
                        showTrackInfo(audioItem, TrackInfo2.empty());
                        return;
                    }
                    this.trackInfoItem = audioItem;
                    MetadataTask.Callbacks fileListener = new MetadataTask.Callbacks() {
                        @Override
                        public final void onTrackInfoReady(TrackInfo2 trackInfo) {
                            Audio626218.this.metadataTask = null;
                            Audio626218.this.showTrackInfo(audioItem, trackInfo);
                        }

                        @Override
                        public final void onTrackInfoCancelled(TrackInfo2 trackInfo) {
                            Audio626218.this.metadataTask = null;
                            Audio626218.this.trackInfoItem = null;
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                        this.metadataTask = assetTask;
                        try {
                            String assetPath = audioItem.uri;
                            // Example: folder "Audio626218/playlist_0" and URI "a.mp3" open
                            // "Audio626218/playlist_0/a.mp3". A null or empty folder opens the URI
                            // alone.
                            String folder = this.playlist != null ? this.playlist.folder : "Audio626218/playlist_0";
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.trackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio626218.this.removeDialog(3);
                                        Audio626218.this.showTrackInfo(audioItem, null);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    HtmlTrackInfoTask urlTask = new HtmlTrackInfoTask(fileListener);
                    this.metadataTask = urlTask;
                    urlTask.execute(audioItem.uri);
                    return;
                } else if (this.uiHandler != null) {
                    // Without an item there is nothing to fetch, and the loading dialog is removed
                    // in a posted step.
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio626218.this.removeDialog(3);
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu modeMenu;
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null && (modeMenu = modeMenuItem.getSubMenu()) != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The checked entries follow the saved modes, so the submenus match the indicators.
            MenuItem modeItem = modeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeItem != null) {
                modeItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved with its item, so onCreate knows the info dialog was being
        // restored.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is up.
        // Otherwise the key is not written and onCreate defaults it to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is only bound, and BIND_AUTO_CREATE creates it if needed.
        // bindRequested stops a second bind while the first is pending.
        if (!this.bound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The cache service is both started and bound, so a started service keeps running
            // after onStop unbinds.
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start. The audio and ringtone receivers are dropped
        // in onStop, while the playlist manager receiver stays until onDestroy.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            audioIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioIntentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter plmFilter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plmFilter.addAction("com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmFilter.addAction("com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmFilter.addAction("com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmFilter.addAction("com.mivorio.dev653868.app1073537.Audio626218.PlaylistManager.broadcast.ERROR");
            plmFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, plmFilter);
            }
        }
        // Refreshes the controls at once. Until the service connects this shows the idle state,
        // and onServiceConnected refreshes them again.
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving one.
        if (this.playlistExpandable && !Audio626218_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (this.bound) {
            unbindService(this.playbackServiceConnection);
            this.bound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int contentSwatch) {
        // A swatch of -1 leaves the control bar background alone. contentSwatch passes through,
        // and -1 there makes applyThemeColors use the theme's colours.
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout llPlayControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llPlayControls != null) {
                llPlayControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(contentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
