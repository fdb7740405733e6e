/*
 * Drives a playlist screen for audio tracks and keeps it in step with two bound background
 * services: AudioService plays tracks and AudioCacheService keeps downloaded copies. The playlist
 * comes from one of two paths. Either it is built at once from four resource arrays, or it is
 * loaded or expanded by Audio627322_PlaylistManager, whose results arrive as local broadcasts.
 * Playback state reaches the UI through AudioServiceReceiver broadcasts and a once-a-second
 * progress runnable. Shuffle and repeat modes are kept in shared preferences and copied to both
 * the local and the service playlist. onCreate builds views and asks for the playlist, onStart
 * binds services and registers receivers, and onStop saves, unbinds and unregisters.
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
 * The adapter calls back into onItemClick and onCreateItemContextMenu through the two
 * PlaylistAdapter listener interfaces; onClick serves the transport buttons and the shuffle and
 * repeat indicators.
 */
public class Audio627322 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Resource id used to name the app in share text; -1 means not yet looked up, and onCreate
     * fills it in from AppIconHelper.
     */
    int appIconResId = -1;
    /**
     * Pending sound request kept while the user is sent to the write-settings screen or the
     * permission dialog; 1 is ringtone, 2 notification, 3 alarm, and -1 means nothing pending. It
     * is also reused as the runtime-permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite the name, this holds the playlist row the sound is taken from, because
     * onContextItemSelected passes the adapter position into the ringtoneType parameter; -1 means
     * nothing pending.
     */
    private int permissionRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Null until playerConnection connects, and cleared again in onDestroy; nearly every playback
     * action checks it first and does nothing when it is null.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop's unbind; playTrack binds on demand when this is
     * false.
     */
    private boolean serviceBound;
    /**
     * Null until cacheConnection connects; cache actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private Toast toastMessage = null;
    /**
     * Starting tint for the primary controls, replaced by applyThemeColors in onCreate and again
     * when the toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background colour of the music controls, taken from onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * Set when a bind to AudioService has been asked for but may not have connected yet, so
     * onStart and playTrack do not bind twice; onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * True while bound to AudioCacheService; onStart binds again only when this is false.
     */
    private boolean cacheBound = false;
    private CacheSession connectionHandle;
    /**
     * Next visibility for the elapsed-time label on the blink timer's next tick; flipped on each
     * tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the UI thread; task callbacks use it
     * to touch dialogs.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Background pass that matches cache records to the playlist; started when the cache service
     * connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * True when the track list must be expanded by the playlist manager rather than built
     * directly. It decides the load path in onCreate, whether onStop saves the playlist and
     * whether onRestart refreshes content; it survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * The trackInfo fields hold the contents of the track info dialog (id 2). They are written by
     * showTrackInfo, read by onPrepareDialog and carried through onSaveInstanceState so the dialog
     * can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; callers compare
     * it with the no_track string to tell an empty player from one that shows a title.
     */
    String statusText;

    @SuppressWarnings("FieldCanBeLocal")
    private TextView currentTimeView;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView totalTimeView;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView trackTitleView;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton playButton;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton pauseButton;
    /**
     * Looked up again on each updatePlaybackUi call and nulled in onStop, so a stale view from a
     * previous start is not updated.
     */
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true and no auto-play row is pending, the first row is played as soon as both the
     * service and the playlist are ready; onCreate clears it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Refresh action from the options menu; it stays null until the menu is built or when the menu
     * has no refresh item, and startRefreshAnimation then defers through startProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the menu existed;
     * onCreateOptionsMenu starts it later, and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list; it may be replaced by the service's own instance or by one
     * the playlist manager broadcasts.
     */
    private Playlist playlist;

    /**
     * Item whose track info is being fetched or is about to be fetched; onPrepareDialog for dialog
     * 3 starts the lookup from it. It is parcelled in onSaveInstanceState so the lookup can resume
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask infoTask;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Value isNewHtml compares an item's uri against; when they are equal the network lookup is
     * skipped and only basic info is shown. Declared volatile so a write from a task callback is
     * seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Feature switches for the row context menu and the share action; all start true and gate both
     * adding and handling the menu entries.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    private static boolean defaultSetting = true;
    /**
     * Row index from the AutoPlayTrack extra of the launching intent; -1 means none. It is used
     * once, by onServiceConnected or updateRecyclerView, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Shared static helper that answers whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Connection to AudioService. On connect it first refreshes the UI, then settles which
     * playlist instance the service and this screen share, and finally starts any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceRef, so it can be null here;
            // every later step checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handover so controls show the service's present state,
            // including a track already playing from an earlier visit.
            updatePlaybackUi();
            if (audioService != null) {
                // A track left paused on this screen's playlist starts the elapsed-time blink,
                // matching what the Paused broadcast does.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            // Playlist handover: an empty or missing service playlist is given ours; otherwise, if
            // the service already plays this same playlist, this screen adopts the service's
            // instance so both share one current index.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service's instance replaces ours and is handed to the adapter, so row
                    // highlights follow the playing track; a different playlist in the service is
                    // left untouched.
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                // An explicit auto-play row wins over refreshPending. Both are cleared so the
                // track is not started a second time by updateRecyclerView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // The indicators are redrawn once the service is known, because getShuffleMode and
            // getRepeatMode can fall back to asking it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared cache file, merges in this
     * screen's own cache file and starts a CacheSyncTask to match cache records to the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache is selected before the merge so the per-screen records are merged into
            // that cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCachedFile("Audio627322_cache.dat");
            // A new task is created on each connect; onStop cancels the running one and drops the
            // reference.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio627322.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            connectionHandle = null;
        }
    };

    /**
     * Ticks of the blink timer toggle the elapsed-time label between visible and invisible while
     * playback is paused; stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int v = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(v);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the long-press menu for a row. The group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id is the row, which
     * onContextItemSelected decodes; for example, an alarm entry on row 5 is group 3, item 5.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        // Out-of-range rows or a missing playlist give an empty menu.
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry is left out on devices that report no phone radio.
                if (hasPhoneService()) {
                    menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions, as a row with no adapter position gives, are ignored; the two analytics
     * getters are called and their results discarded.
     */
    @Override
    public void onItemClick(int adapterPosition) {
        if (adapterPosition < 0) {
            return;
        }
        playTrack(adapterPosition);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the row current, hands the playlist to the service and sends a play intent carrying
     * the row as TRACK_INDEX. If the adapter has no item or the service is not connected yet, it
     * stops after updating the current index.
     */
    private void playTrack(int adapterPosition) {
        if (playlist != null) {
            // The current index is set before the early returns, so even without a service the
            // list shows the chosen row as current.
            playlist.setCurrentIndex(adapterPosition);
        }

        // recyclerView is created in onCreate and is used here without a null check.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(adapterPosition);
        }
        if (item == null) {
            return;
        }

        // Without a connected service nothing is sent; a pending autoPlayTrack is handled later by
        // onServiceConnected.
        if (audioService == null) {
            return;
        }

        // Set the playlist for the service to use.
        audioService.setPlaylist(playlist);
        // Start index 0 and auto-play off leave the choice of track to the TRACK_INDEX extra
        // below.
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        // Start playing this track by sending an intent to the service.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", adapterPosition);
        // The service is started as well as bound, so playback can go on after this screen unbinds
        // in onStop.
        startService(intent);

        // Clearing the view reference makes setTrackTitle look the view up again and lets
        // updatePlaybackUi rewrite the title for the new track.
        trackTitleView = null;
        // Binding here covers a play request made before onStart's bind has connected; otherwise
        // the UI is refreshed at once.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
     * the permission was granted there, the remembered request goes on to the storage-permission
     * step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                // canWriteSettings is checked again, not resultCode, because the settings screen
                // reports the change only through the permission state.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
                        requestStoragePermissionAndSet(permissionRequestCode, permissionRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRingtoneType = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Title reported for analytics and used as the screen title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627322_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper, with the "material" key, whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so no runtime check is
     * needed and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a device
     * without a radio, returns false.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager) Audio627322.this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows an OK/Cancel dialog with one click listener for both buttons, so callers switch on the
     * button id; the cancel listener covers back press and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package. Confirming starts it with request code 50, whose result onActivityResult picks up;
     * declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page of this app directly
                                // instead of the list of all apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Sound files are stored on external storage, so startSetRingtone refuses when it is not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Second step of setting a sound. Without WRITE_EXTERNAL_STORAGE it shows a rationale or asks
     * for the permission, using the request code (1, 2 or 3) as the permission request code so
     * onRequestPermissionsResult can map the answer back. With the permission it sets the sound at
     * once and clears the pending request.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int ringtoneType) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;
        // The request fields are stored first so the dialog listeners and
        // onRequestPermissionsResult can read them later.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted yet. Should show rationale dialog?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter; both hold the
                                        // same code unless another request has replaced it in the
                                        // meantime.
                                        ActivityCompat.requestPermissions(Audio627322.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRingtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed - just go ahead and request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; for example, code 2 with row 4
            // calls startSetRingtone(4, TYPE_NOTIFICATION). Other codes do nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    /**
     * Permission answers for codes 1 to 3 start the matching sound type from the remembered row; a
     * denial or an empty result does nothing. Other codes go to super, and the pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every answer, so a later request starts from a clean state.
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    /**
     * Transport buttons send action intents to the connected service; prev and next only move the
     * local selection when this playlist is not the one playing; the shuffle and repeat indicators
     * cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // The play button tells the service to start playing the current track of this playlist.
                if (audioService != null) {
                    // Set the playlist for the service to use.
                    audioService.setPlaylist(playlist);
                    // The service gets our playlist and then a play intent for its current index
                    // with PLAYER_TYPE 0; nothing happens while the service is not connected.
                    audioService.startIndex = 0;

                    // Start playing this track by sending an intent to the service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A missing playlist sends index 0.
                    intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // The pause button tells the service to pause playing.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // The stop button tells the service to stop playing.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // If the current playlist is playing, we tell the service to go to the previous
                // track; otherwise, we only move the selection in the playlist.
                if (isPlayingCurrentPlaylist()) {
                    // The playlist currently playing is this one. Go back.
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // We're not playing this playlist. Update our playlist by selecting previous.
                    if (playlist != null) {
                        // Only the list selection moves here; nothing is played until the user
                        // presses play.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // The next button mirrors the previous button.
                if (isPlayingCurrentPlaylist()) {
                    // The playlist currently playing is this one. Advance.
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // We're not playing this playlist. Update our playlist by selecting next.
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
                // between the two modes.
                Playlist.ShuffleMode newShuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String toast = newShuffleMode == Playlist.ShuffleMode.SHUFFLE ?
                        getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
                setShuffleMode(newShuffleMode, toast);
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode newRepeatMode;
                String toast;
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; an unknown
                // mode leaves everything unchanged.
                switch (existingRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toast = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toast = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        toast = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(newRepeatMode, toast);
            }
        }
    }

    /**
     * True when the service is connected and holds the same playlist as this screen, whether or
     * not audio is actually sounding.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys, so the modes
     * outlive the activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle name, defaulting to SEQUENTIAL when the key is absent.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return shuffleMode;
    }

    /**
     * Order of sources: saved preference, then the playlist, then the service, then SEQUENTIAL;
     * the later sources are reached only if loading returned null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // First try to load the shuffle mode. If this call is unsuccessful, we try to get it
        // from the playlist. If there is no playlist, we try asking the audio service for it.
        // Failing that, we assume it is SEQUENTIAL.
        shuffleMode = loadSavedShuffleMode();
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

    /**
     * Tints the shuffle indicator: SHUFFLE uses the primary colour on the current icon, SEQUENTIAL
     * resets the icon and uses the secondary colour. Nothing is done when the view is absent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            final int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, redraws the
     * indicator, saves the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the local playlist at once; switching back does not
            // restore the earlier order here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service playlist gets the same mode so playback order follows the indicator.
        if (audioService != null) {
            // Both the audio service and our local playlist should have the same
            // playlist.
            Playlist other = audioService.getPlaylist();
            if (other != null) {
                other.shuffleMode = shuffleMode;
                boolean sharedPlaylist = false;
                if (playlist != null) {
                    // When the service's playlist already has our order, for example because it is
                    // the same instance shuffled just above, it is not shuffled again and the two
                    // keep matching.
                    sharedPlaylist = other.hasSameOrder(playlist);
                }
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !sharedPlaylist) {
                    other.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save this mode so that if we navigate away and come back in we can reestablish it.
        SharedPreferences prefs = getAudioPreferences();
        // commit writes synchronously, so the mode is stored before the next read of the
        // preferences.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null, so only the indicator button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored repeat name, defaulting to OFF; an unknown stored name makes Enum.valueOf
     * throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getShuffleMode: preference, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // First try to load the repeat mode. If this call is unsuccessful, we try to get it
        // from the playlist. If there is no playlist, we try asking the audio service for it.
        // Failing that, we assume it is OFF.
        repeatMode = loadSavedRepeatMode();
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
     * Chooses the repeat icon and tint: ONE_TRACK and ALL_TRACKS use the primary colour, OFF the
     * secondary; the colour filter set at the end decides the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            final int color;
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, redraws the indicator, persists
     * the mode and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Saves the track-info dialog state and the refresh flags; onCreate reads the same keys back,
     * so a key renamed here must be renamed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a lookup in progress stores the item; onCreate treats its presence as a reason to
        // resume the lookup.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing and its view exists;
        // otherwise the last stored value is kept.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A fresh
     * empty playlist with the same name, id and current modes is made the manager's current
     * playlist first; the manager answers with PLAYLIST_EXPANDED or ERROR, and both stop the
     * refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio627322_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio627322/playlist_88";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name is used as the playlist id, the same value the directly built playlist in
        // onCreate gets.
        expander.id = this.getClass().getName();
        // Set before the intent is sent so the manager already has the playlist to fill when it
        // handles EXPAND.
        Audio627322_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio627322_track_files);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio627322_track_titles);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio627322_track_descriptions);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio627322_track_types);

        // The file name matches the one used by LOAD and SAVE, so the expanded playlist becomes
        // the saved one.
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627322_playlist.json");
        // Indicate we want the expander to save the expanded playlist right away.
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The refresh animation starts now and stops when the expand result or an expand error is
        // broadcast.
        startService(intent);

        // Start the refresh progress showing.
        startRefreshAnimation();
    }

    /**
     * Handles a row's context action: the item id is the row and the group id picks the action.
     * Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 and 19 manage downloads, 14
     * and 15 play, and 16 to 18 pause, stop or rewind the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int adapterPosition = menuItem.getItemId();
        // An id of -1 is not a row from these menus, so it goes to super.
        if (adapterPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Sound groups first secure the write-settings permission, then the storage
            // permission, and only then set the sound; either step may leave the activity and come
            // back through a callback.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(1, adapterPosition);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(2, adapterPosition);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(3, adapterPosition);
                    }
                }
                break;
            // Sharing sends plain text naming the track; with no text it falls back to naming the
            // app.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(adapterPosition);
                        if (item != null) {
                            String nowPlaying;
                            nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppIconHelper.getAppName(this, appIconResId));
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
            }
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(adapterPosition);
                    if (item != null) {
                        // pendingItem must be set before showDialog(3), because preparing that
                        // dialog starts the lookup from it.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads the row and plays it when the download ends. A play intent naming the row,
            // playlist id and manager prefix is wrapped in a PendingIntent together with a pending
            // playlist-load intent, so the service can reload the saved playlist if needed before
            // playing.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(adapterPosition);
                    // Only cacheable items that are not live streams can be downloaded.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Build the intent that plays the track once it has been downloaded.
                        int requestCode = IdGenerator.next();
                        // The values are copied into finals before building the intents.
                        final Playlist provider = playlist;
                        final String title = item.title;
                        final int trackIndex = adapterPosition;
                        final Intent autoPlayIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                        if (provider != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", provider.id);
                        }
                        // The manager's action prefix travels with the intent so the service can
                        // address this screen's playlist manager.
                        autoPlayIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627322_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
                        }
                        // The playlist load intent is wrapped in a pending intent for the player service.
                        Intent expandIntent = Audio627322_PlaylistManager.createLoadIntent(
                                this, "Audio627322_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator; Android
                        // matches PendingIntents by request code and intent, ignoring extras, so a
                        // shared code with flags 0 could return an older one carrying old extras.
                        PendingIntent pendingExpandIntent = PendingIntent.getService(this, IdGenerator.next(), expandIntent, 0);
                        autoPlayIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", pendingExpandIntent);

                        PendingIntent activityIntent;
                        activityIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (activityIntent != null) {
                            // With the cache service bound the download is asked for directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadItem(item.uri, false, true, activityIntent);
                            } else {
                                Context context = getApplicationContext();
                                Intent serviceRequest = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                                        null, context, AudioCacheService.class);
                                serviceRequest.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                                serviceRequest.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                serviceRequest.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", activityIntent);
                                startService(serviceRequest);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues the download with no auto-play, by direct call or by a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(adapterPosition);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        } else {
                            Context context = this.getApplicationContext();
                            Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                                    null, context, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(adapterPosition);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, by direct call or by a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(adapterPosition);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Context context = this.getApplicationContext();
                            Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE",
                                    null, context, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Both play groups start the row like a tap on it.
            case 14:
            case 15: {
                playTrack(adapterPosition);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause is sent only when the row is the current track of the playlist the service
            // plays; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playingThis = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                        playingThis = true;
                    }

                    if (playingThis) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Pause the track by sending an intent to the service.
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Stop follows the same rule as pause.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playingThis = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                        playingThis = true;
                    }

                    if (playingThis) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Stop the track by sending an intent to the service.
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Resets a row's resume position to 0. For the row being played the service also seeks
            // to 0; for other rows only the cache record is reset, which needs the cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean playingThis = false;
                    boolean needRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                        playingThis = true;
                    }

                    if (playingThis) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(adapterPosition), 0);
                        }
                        needRefresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(adapterPosition), 0);
                            needRefresh = true;
                        }
                    }
                    // The list is redrawn only when something changed, so progress shown in rows
                    // updates.
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Unknown groups go to super; every handled group returns true even when its checks
            // let nothing happen.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Finds the elapsed-time label on first use and tolerates a layout without it.
     */
    private void setCurrentTime(String strTimeLapsed) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(strTimeLapsed);
        }
    }

    private void setTotalTime(String strTotalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(strTotalTime);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts; only the three sound
     * types are accepted.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            // Callers pass only the ringtone, notification and alarm constants, so this is reached
            // only through a new caller.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resid);
    }

    /**
     * Checks in order: external storage, playlist, row, live stream, then phone support for
     * ringtones, each with its own toast. It then hands the item, its folder and the sound type to
     * SetRingtoneService, whose result broadcasts SetRingtoneReceiver gets.
     */
    private void startSetRingtone(int adapterPosition, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(adapterPosition)) {
                item = playlist.getItem(adapterPosition);
            }
            if (item != null) {
                // Live streams have no file that could be set as a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only ringtones need a phone; notification and alarm sounds still work without
                // one.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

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
     * Returns "audio_event"; the callers here discard the value.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the now-playing line and records it in statusText; the text is recorded even when the
     * view cannot be found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when audio plays and the service plays this playlist; in
        // every other case the play button shows.
        boolean ourPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ourPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ourPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blink and leaves the elapsed time visible; it does nothing before the label has
     * been looked up.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty and a file exists at the path
     * the service gives for it.
     */
    private boolean isCacheFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemFilePath(fileName)).exists();
    }

    /**
     * Every second while audio plays, it copies the service position to the seek bar and the
     * elapsed-time label. It reposts itself only while playing, so pausing ends the loop until
     * updatePlaybackUi schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int cp = audioService.getPosition();
                // A position of -1 shows 0:00.
                if (cp != -1) {
                    seekBar.setProgress(cp);
                    String strTimeLapsed = TimeFormatter.format(cp);
                    setCurrentTime(strTimeLapsed);
                } else {
                    seekBar.setProgress(cp);
                    setCurrentTime("0:00");
                }
                // Now register a message to update the progress if we are still running.
                if (audioService.isPlaying()) {
                    // Posting on the seek bar ties the callback to that view's message queue.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Redraws the controls from the service state. When the service plays this playlist it enables
     * seeking, sets the range and times, schedules the progress loop and installs the seek
     * listener; otherwise it resets every control to the idle look and redraws the list.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Figure out the state of playback. If playing, we update the UI to reflect
            // this. Otherwise, no playing is happening so show the defaults.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // We are the current track.
                seekBar.setEnabled(true);

                // Range and times can be read only once the track is prepared; until then the bar
                // shows 0.
                if (audioService.isPrepared()) {
                    // Get the amount of play time to set the proper status.
                    seekBar.setMax(audioService.getDuration());
                    // If the title still shows no track, update it.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // The service reports -1 when it has no position; that shows as 0 and 0:00.
                    int cp = audioService.getPosition();
                    String strTimeLapsed;
                    if (cp != -1) {
                        seekBar.setProgress(cp);
                        strTimeLapsed = TimeFormatter.format(cp);
                    } else {
                        seekBar.setProgress(0);
                        strTimeLapsed = "0:00";
                    }
                    setCurrentTime(strTimeLapsed);
                    // Set time total
                    int totalTime = audioService.getDuration();
                    String strTotalTime;
                    if (totalTime != -1) {
                        strTotalTime = TimeFormatter.format(totalTime);
                    } else {
                        strTotalTime = "0:00";
                    }
                    setTotalTime(strTotalTime);
                    // Now register a message to update the progress.
                    if (audioService.isPlaying()) {
                        // The first progress update runs one second later; progressUpdater then
                        // keeps itself going.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // We must listen for user seeks and pass this through to the audio service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek; the updater's own setProgress calls have fromUser
                    // false, so they do not seek back into the service.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // Button state follows the service's playing flag and whether this playlist is the
                // one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle look: disabled bar, zero times, no_track title, no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so none of them still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reuses one Toast so a new message replaces the shown one instead of queueing; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        // We reuse the toast instance; empty messages are not shown.
        if (message != null && message.length() > 0) {
            if (toastMessage == null) {
                toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toastMessage != null) {
                toastMessage.setText(message);
                toastMessage.show();
            }
        }
    }

    /**
     * Gets SetRingtoneService results; both the success and the error broadcast are received and
     * nothing is shown.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is shown when a sound was set.
            } else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    /**
     * Gets playlist-manager results. LOADED and EXPANDED adopt the manager's current playlist with
     * this screen's saved modes and hand it to the service. NOT_LOADED starts an expansion, and
     * ERROR stops the refresh animation when expanding failed. Registered in onStart and kept
     * until onDestroy.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Copy the repeat and shuffle modes over to the loaded playlist. If we are already
                // playing, we also set it in the service.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio627322_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist keeps the modes from preferences, not the ones it was
                    // saved with.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new playlist to the service and keeps the service's current track;
                    // when the service plays another playlist that playlist is kept.
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    // Update the current shuffle and repeat indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The newly loaded playlist is written back to the same file.
                    savePlaylist();
                    // The service gets the playlist again when it had none or held the one shown
                    // before.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Update the view.
                    updatePlaybackUi();
                    // A track paused on this playlist starts the blink, as after connecting.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it now.
                expandPlaylist();
            } else if ("com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist has been expanded. Copy the repeat and shuffle modes over to it and
                // update the service if it is playing this playlist.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as LOADED without saving, since EXPAND was asked to save after
                // expanding; the refresh animation stops even if no playlist came back.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio627322_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    // Update the current shuffle and repeat indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The manager sends a status name; Enum.valueOf throws if it is not a
                // PlaylistStatus name.
                String statusString = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if (statusString != null) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Gets AudioService broadcasts and mirrors them in the controls; every broadcast is dropped
     * while the service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Depending on the broadcast sent by the music service, we update UI attributes.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Ignore broadcasts while this playlist is not the one being played.
                return;
            }
            // State changes carry the state name in the STATE extra; the player type extra is read
            // and not used.
            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                // State of player has changed.
                String playerStateString = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateString);
                switch (state) {
                    // Preparing counts as playing for the buttons, so pause shows while the track
                    // loads; the position resets to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // updatePlaybackUi reads duration and position and restarts the progress loop.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // The seek bar is looked up here if needed, because this can run before any
                    // updatePlaybackUi call since onStart.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the title unless it already shows no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn for every state change so each row's playing mark matches the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
                // An update of the playing time.
                if (seekBar != null) {
                    // Position updates move the bar and the elapsed time; nothing happens before
                    // the seek bar is found.
                    int seekTo = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.format(seekTo));
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // New now-playing text. Copy it to the title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text blanks the
                // title unless it already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no update here.

            } else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                // An error has occurred, so we pass through.
                String errorMessage = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                // Error text from the service replaces the title; a broadcast without a message
                // changes nothing.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Builds the screen: inflates the controls, wires listeners, sets up the list, restores saved
     * dialog and refresh state, reads the auto-play request and starts getting the playlist.
     * Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Broadcasts from the services and the playlist manager arrive through this local manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627322_activity_title);

        // The controls layout is inflated into the stub's place; NO_ID lets the inflated root keep
        // its own id, which onToolbarSwatchReady looks up as music_controls.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Wire up the buttons to our GUI.

        if (playButton == null) {
            // All buttons are found after the stub is inflated, since they live in the controls
            // layout.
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; recreation keeps the field at -1 and so looks it up again.
        if (appIconResId == -1)
            appIconResId = AppIconHelper.getAppNameResId(this);

        // True when the info dialog was showing or a lookup was running when the activity went
        // away; it forces a fresh playlist load below.
        boolean restoreInfoTask = false;
        if (savedInstanceState != null) {
            restoreInfoTask = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreInfoTask;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled item means the lookup must run again; onPrepareDialog starts it when
            // dialog 3 is shown.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreInfoTask = true;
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
                // The saved title is shown at once so it does not flash back to no_track.
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent incomingIntent = getIntent();
        // Auto-play is read only on a fresh start, so recreation after rotation does not restart
        // the track.
        if (incomingIntent != null && savedInstanceState == null) {
            autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            if (incomingIntent.getBooleanExtra("fromNotification", false)) {
                // Intent was started from a notification.
            }
        }

        // Playlist source: while the manager is busy its broadcast will deliver the playlist; an
        // expandable playlist is loaded from its saved file; otherwise it is built here at once.
        refreshPending = false;

        // If the playlist manager is not loading a playlist, either ask it to load the saved
        // playlist (expandable playlists) or build the playlist here.
        if (!Audio627322_PlaylistManager.isLoading(this)) {
            // Decided from the track type and file arrays; kept in a field so onStop and onRestart
            // can use it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio627322_track_types, R.array.Audio627322_track_files);
            if (playlistExpandable) {
                // A saved playlist may be used for up to a day unless track info is being shown.
                needRefreshAction = true;
                // A saved playlist up to 86400000 ms (24 hours) old is accepted; while track info
                // is showing or being fetched the maximum age is 0.
                long maxAgeMillis = !showingTrackInfo && !restoreInfoTask
                        ? 86400000L
                        : 0L;
                Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.action.LOAD",
                        null, this, Audio627322_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
                        "Audio627322_playlist.json");
                intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(intent);
                // This screen receives PLAYLIST_LOADED or PLAYLIST_NOT_LOADED once loading is done.
            } else {
                // The direct path builds the playlist from the four resource arrays, with the
                // saved modes and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio627322/playlist_88";
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Audio627322_track_files,
                        R.array.Audio627322_track_titles, R.array.Audio627322_track_descriptions, R.array.Audio627322_track_types);
                loadedExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                // The same id on every creation lets isSamePlaylist match it against the playlist
                // the service already holds.
                loadedExpander.id = this.getClass().getName();
                // Built synchronously, so the adapter can be set up right away.
                playlist = loadedExpander.build();
                updateRecyclerView();
            }
        } else {
            // On a fresh start during a manager load the refresh flags are worked out here; after
            // recreation they come from the saved state.
            if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(this, R.array.Audio627322_track_types, R.array.Audio627322_track_files);
                    needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh animation until its result broadcast stops it.
            if (Audio627322_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress until the expanded playlist is broadcast.
                startRefreshAnimation();
            }
        }

        // The volume controls for this activity control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the current colors from the theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * A swatch of -1 keeps the current background; the accent colour goes on to recolour the
     * controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch was found.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout ctl = (LinearLayout) findViewById(R.id.music_controls);
            if (ctl != null) {
                ctl.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Sets primaryColor and secondaryColor and tints every control. -1 takes the primary colour
     * from the toolbar theme's text colour; any other value is used as is.
     */
    private void applyThemeColors(int themeColor) {
        // Sets the current color scheme. This is also called when the toolbar swatch completes.
        if (themeColor == -1) {
            // A theme resource of 0 leaves primaryColor as it was.
            int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResource));
            }
        } else {
            primaryColor = themeColor;
        }

        // The secondary colour starts as the primary and is replaced by the theme's secondary text
        // colour, derived with the primary colour as input.
        secondaryColor = primaryColor;
        int secondaryThemeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryThemeResource != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, secondaryThemeResource), primaryColor);
        }

        // Play, pause, prev, next and the text use the primary colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the secondary colour; updateShuffleIndicator and
        // updateRepeatIndicator retint them for active modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryColor);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, 3 the progress dialog shown during a lookup.
     * The activity creates each once and reuses it, and onPrepareDialog fills it before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or cancel clears showingTrackInfo so the dialog is
                                // not brought back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Progress dialog for a lookup; its message does not depend on the item, which
            // onPrepareDialog reads.
            case 3:
                //noinspection deprecation
                dialog = new ProgressDialog(this);
                // Note the pendingItem is already set.
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling stops the task and drops the pending item; nothing happens when no
                // task is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // removeDialog throws the cached dialog away, so the next
                            // showDialog(3) creates and prepares a new one.
                            removeDialog(3);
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

    /**
     * Fills a managed dialog before each show. For 2 it copies the trackInfo fields into the view;
     * for 3 it starts the track info lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The fields are copied only while the dialog is meant to be visible and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows track_has_no_title.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream statistics and description each show heading,
                    // divider line and text only when non-empty, and hide all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text is in place, so the dialog reopens where it was left.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Chooses a lookup: stream page lookup for live streams, asset metadata for
                // bundled files, web lookup for other items.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // A live stream whose uri equals lastBadHtml gets basic info only, with no new
                    // lookup.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri) == false) {
                            // No new information to get, so just show the basic track info.
                            showTrackInfo(item, TrackInfo2.empty());
                            break;
                        }
                        // pendingItem stays set while the task runs so onSaveInstanceState can
                        // keep it.
                        pendingItem = item;
                        // Stream page callbacks: a result that was not displayed records its
                        // source page, and a missing or undisplayed result ends as an error.
                        ShoutcastInfoTask.Callbacks htmlCallbacks = new ShoutcastInfoTask.Callbacks() {
                            public void onTrackInfoReady(final TrackInfo2 trackInfo) {
                                // A page that was read but is not server information is bad HTML;
                                // it and an unreachable server end as an error.
                                if (trackInfo != null && !trackInfo.displayed) {
                                    onBadHtmlFound(trackInfo.sourceHtml);
                                }
                                // Both a missing result and an undisplayed one end the lookup as
                                // an error.
                                if (trackInfo == null || !trackInfo.displayed) {
                                    onTrackInfoError(R.string.unable_to_get_track_info);
                                    return;
                                }
                                showTrackInfo(item, trackInfo);
                            }

                            // An error drops the pending item and task and removes the progress
                            // dialog; no error message is shown.
                            public void onTrackInfoError(int errorId) {
                                pendingItem = null;
                                infoTask = null;
                                // removeDialog is posted through handler so it runs on the UI
                                // thread whatever thread calls back.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                            public void onBadHtmlFound(String html) {
                                lastBadHtml = html;
                            }
                        };
                        // The task is kept in infoTask so cancel and onDestroy can stop it.
                        ShoutcastInfoTask htmlTask = new ShoutcastInfoTask(htmlCallbacks);
                        infoTask = htmlTask;
                        htmlTask.execute(item.uri);
                        break;
                    }
                    pendingItem = item;
                    // Metadata callbacks: a null result is an error, anything else is shown.
                    MetadataTask.Callbacks callbacks = new MetadataTask.Callbacks() {
                        public void onTrackInfoReady(final TrackInfo2 trackInfo) {
                            // A file that cannot be read ends as an error.
                            if (trackInfo == null) {
                                onTrackInfoError(R.string.unable_to_get_track_info);
                                return;
                            }
                            showTrackInfo(item, trackInfo);
                        }

                        public void onTrackInfoError(int errorId) {
                            pendingItem = null;
                            infoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened by folder plus uri; for example, folder
                    // "Audio627322/playlist_88" and uri "a.mp3" open
                    // "Audio627322/playlist_88/a.mp3". Without a playlist the default folder is
                    // used.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                        infoTask = assetTask;
                        try {
                            String filePath = item.uri;
                            String audioPath = playlist != null ? playlist.folder : "Audio627322/playlist_88";
                            // An empty folder leaves the uri as the whole asset path.
                            if (audioPath != null && !"".equals(audioPath)) {
                                filePath = audioPath + "/" + filePath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, basic info is shown instead of an
                            // error.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Get the track info over the web.
                        HtmlTrackInfoTask remoteTask = new HtmlTrackInfoTask(callbacks);
                        // The web lookup gets the item uri and reports through the same callbacks.
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                } else {
                    // The pending item is gone, most likely after a screen rotation or cancelling.
                    if (handler != null) {
                        // With no pending item there is nothing to fetch, so the progress dialog
                        // is removed.
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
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
     * False for a null uri, and false when the uri equals the value last stored by onBadHtmlFound.
     */
    private boolean isNewHtml(String trackHtml) {
        return trackHtml != null && trackHtml.equals(lastBadHtml) == false;
    }

    /**
     * Ends a lookup and shows the result. It clears the task state at once, then on the UI thread
     * removes the progress dialog, fills the trackInfo fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The info task is over, either on success or when cleaning up.
        infoTask = null;
        // Cleared before posting, so a rotation in between does not restart the lookup.
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {

                    // The progress dialog is removed, not just dismissed, so a later lookup builds
                    // a fresh one.
                    removeDialog(3);

                    String shoutcast;
                    // Compared by reference with TrackInfo2.empty(); a matching result shows only
                    // the item title.
                    if (trackInfo == null ||
                            trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String blank = System.getProperty("line.separator");
                        // A song title goes under the item title after two line breaks, e.g.
                        // "Station" and "Song" become "Station", a blank line, "Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + blank + blank + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows offline and any other value online, followed by
                        // lines for current/unique, peak and maximum listeners and the bitrate.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += blank;
                        shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcast += blank;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcast += blank;
                        shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcast += blank;
                        shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are cleared here, so those sections stay hidden; the
                    // description comes from the item.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Scroll is reset to the top for a new lookup.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills dialog 2 from the fields set above.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Pins the share action with its icon or removes it, and keeps the refresh action only for
     * expandable playlists. An animation asked for before the menu existed is started once the
     * refresh item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareInMenu decides whether sharing is in the toolbar at all.
        if (shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is refreshed each time the menu is built; without the refresh action it
        // is set to null so the animation calls do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its own items; false is passed as its third argument.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only items that are not handled here are passed on to super.
        boolean retval = true;
        // retval false passes an item on to super as well; the shuffle items set it so super also
        // sees them.
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    // Tell the service to stop.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding, so it can be restored when the new
                // playlist arrives.
                saveListState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            }

            // Menu mode changes pass a null toast and show no message.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retval = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retval = false;
                break;
            }

            // Repeat items act only when a playlist exists; otherwise they go to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retval = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retval = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retval = false;
                }
                break;
            }

            // Builds share text, preferring the service's now-playing text when a track is
            // prepared and adding the stream URI for remote items. Otherwise it uses the
            // playlist's current item, and with no text at all the app name.
            case R.id.share: {
                String nowPlaying = "";
                // Prefer the audio service when it is active.
                if (audioService != null && audioService.isPrepared()) {
                    // An empty title or the no_track placeholder adds no text, though the URI
                    // below may still be added.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle == null || trackTitle.length() == 0 || trackTitle.equals(getString(R.string.no_track))) {
                    } else {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    // Only remote items add their URI, separated by a space when text is already
                    // there.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else {
                    // A playlist with no current item (index -1) gives no text.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    // Nothing is known about the track, so we just use the app name.
                    nowPlaying = getString(R.string.listening_to, AppIconHelper.getAppName(this, appIconResId));
                }
                // The chooser app picks the share target from the plain-text ACTION_SEND intent.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }

            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default:
                retval = false;
        }

        return retval || super.onOptionsItemSelected(item);
    }

    /**
     * Formats one item for sharing as the listening_to string around "title (album, artist,
     * year)", leaving out missing parts and their commas and adding the URI for remote items. For
     * example title "T", artist "A", year "1999" gives "T (A, 1999)"; an item without a title uses
     * its URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            // The parenthesis appears only when at least one of album, artist or year is present.
            if (item.title != null && item.title.length() > 0) {
                trackInfo = item.title;

                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo += " (";

                    if (hasAlbum) {
                        trackInfo += item.album;
                        if (hasArtist) {
                            trackInfo += ", " + item.artist;
                            if (hasYear) {
                                trackInfo += ", " + item.year;
                            }
                        } else if (hasYear) {
                            trackInfo += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        trackInfo += item.artist;
                        if (hasYear) {
                            trackInfo += ", " + item.year;
                        }
                    } else if (hasYear) {
                        trackInfo += item.year;
                    }

                    trackInfo += ")";
                }

                // Remote items also carry their URI so the shared text points to the stream.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }

            } else if (item.uri != null && item.uri.length() > 0) {
                // Without a title only the URI is used, and the album, artist and year are
                // ignored.
                trackInfo = item.uri;
            }
        }
        // The result is the formatted listening_to string even when no track text was found.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleMode = shuffleMenu.getSubMenu();
            if (shuffleMode != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem item = shuffleMode.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatMode = repeatMenu.getSubMenu();
            if (repeatMode != null) {
                // OFF and any unlisted mode check the repeat-off entry.
                int repeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMode.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the current playlist in the list and restores the saved scroll position. It then
     * starts a pending auto-play or refresh play, but only when the service is stopped, or is
     * paused on some other playlist, so a track already playing or paused here is not restarted.
     */
    private void updateRecyclerView() {
        // Create the adapter or give the current playlist to the existing one, then start any
        // pending auto-play.

        if (recyclerView == null) {
            // Nothing is done before onCreate has found the list.
            return;
        }

        // The first call creates the adapter with this activity in the first three arguments;
        // later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio627322));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the list position before a track may be started.
        restoreListIndex();

        // Auto-play waits for both a playlist and a connected service; onServiceConnected covers
        // the service arriving later.
        if (playlist != null && audioService != null) {
            // autoPlayTrack is used once even if the service is busy, so a later call does not
            // start it.
            if (autoPlayTrack >= 0) {
                boolean isCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither request pending the method returns here, so refreshPending is not
                // touched.
                if (refreshPending) {
                    boolean isCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentService)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            // Cleared after either branch so a refresh play happens once.
            refreshPending = false;
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service holds a playlist that neither matches the shown one nor is the same playlist as
     * the new one, the method returns and the service keeps its own.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the current track of a newly loaded playlist in line with the service and hands
        // the playlist to the service.
        if (audioService != null && newPlaylist != null) {
            // With no playlist in the service, the new one is handed over as is.
            Playlist other = audioService.getPlaylist();
            if (other != null) {
                Playlist.prepare();
                // matches is checked against the playlist field; both callers assign the new
                // playlist to that field before calling.
                if (!other.matches(playlist)) {
                    if (!other.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when its item is the service's current
                    // item; otherwise the service's item is looked up in the new playlist, first
                    // as an item, then by uri.
                    int currentIndex = other.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(other.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Example: the service plays an item at index 4 of its old list whose
                            // index no longer fits; if the new list holds it at index 6, 6 becomes
                            // the current index.
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist records the service's state so list rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the playlist and a start index of 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Makes the shown playlist the manager's current one and asks the manager to save it to the
     * shared file; the manager answers with PLAYLIST_SAVED, which needs no action.
     */
    private void savePlaylist() {
        // Save the current playlist to the backing store.
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.action.SAVE",
                null, this, Audio627322_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627322_playlist.json");
        // Set before the intent is sent, so the manager saves this playlist.
        Audio627322_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current track, in
     * this activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1, when no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // getPreferences gives a file private to this activity, apart from the shared audio
            // preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Scrolls to the row saved by saveListState, or to row 0 if none was saved.
     */
    private void restoreListIndex() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Expands the refresh item's action view; before the menu exists it records the request in
     * startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // The pending flag is also saved with the instance, so the animation survives
            // recreation.
            startProgressPending = true;
        }
    }

    /**
     * Collapses the animation if the item exists and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Layout for the screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Expandable playlists refresh the content area on each return to the screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on every pause, so any later creation returns to the same place.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the current list index so that on coming back, we can reestablish our
        // place.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Cancels a running lookup, unregisters the playlist receiver and drops the service reference.
     * The playlist receiver is released only here because it stays registered through onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The playlist receiver stays from onStart until here, so a load result sent while the
        // screen is stopped still arrives.
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds AudioService once, starts and binds AudioCacheService, and registers the broadcast
     * receivers that onStop removed, then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service once and hook up the UI with it.
        if (!serviceBound && !serviceBindRequested) {
            // The flag is set before binding so a playTrack call before the connection arrives
            // does not bind again.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START",
                    null, this, AudioService.class);
            // PLAYER_TYPE 0 is the value this screen sends on all its play intents.
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads can go on after onStop
        // unbinds.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // If text becomes available or player state changes, update the UI.
        if (audioServiceReceiver == null) {
            // The service receiver gets state, text, position, track and error broadcasts; it is
            // recreated on each start because onStop sets it to null.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // The ringtone receiver follows the same register and unregister cycle.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // After a stop the playlist receiver is still registered, so this block runs only on the
        // first start.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627322.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the user interface.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache pass, unbinds both services and unregisters
     * the service and ringtone receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist if it is expandable and not already being saved.
        if (playlistExpandable) {
            // A save already in progress is not started a second time.
            if (!Audio627322_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel any background sync of cache data.
        if (cacheTask != null) {
            // Cancelling lets the cache pass stop between items and makes its onPostExecute skip
            // the list update.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so that the next onStart binds again. The service receivers
        // are unregistered and set to null for the same reason. The playlist receiver stays until
        // onDestroy, so a result that comes while the screen is away is not lost.
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // View references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Clear any refresh animations if they were still being displayed.
        stopRefreshAnimation();
    }

    /**
     * Background pass over the playlist that fixes cache records. Complete items whose file is
     * gone, or whose cache is unavailable, become incomplete; DOWNLOADED items become complete or
     * NONE. With a service it also requeues QUEUED items, marks stale playing items STOPPED and
     * marks the service's current track. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio627322 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist is read once, so a playlist swap during the pass does not change which
            // items are checked.
            Playlist currentPlaylist = activity.playlist;
            boolean updatedUI = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Cache availability and auto-download are read once for the whole pass.
                boolean keepCached = CacheSettings.isCacheAvailable();
                boolean doQueuedTracks = CacheSettings.isAutoDownloadEnabled();

                // The service branch also fixes playback marks; the branch without a service only
                // checks completeness.
                if (activity.audioService != null) {
                    boolean serviceTrack = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty(); the serviceTrack test below excludes that case anyway.
                    AudioItem serviceItem = (serviceTrack ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int nitems = currentPlaylist.size();
                    // The loop checks for cancellation before each item.
                    for (int i = 0; i < nitems && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean currentTrack = item.isSameAs(serviceItem);
                        // Items with no cache record are skipped in the record checks but can
                        // still be marked as the playing track below.
                        if (activity.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.complete) {
                                // A complete record stays complete only when caching is available
                                // and its file exists.
                                if (!(keepCached && activity.isCacheFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemComplete(fromUri, false);
                                    updatedUI = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download is confirmed as complete when its file is
                                // present and otherwise reset to NONE.
                                if (keepCached && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemComplete(fromUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                updatedUI = true;
                            }
                            // State comes from the record fetched before the updates above, so a
                            // change just made does not affect this step.
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items go back into the download queue
                            // if they can be cached.
                            if (doQueuedTracks && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (serviceTrack == false || currentTrack == false)) {
                                // A PLAYING or STREAMING mark on any item other than the service's
                                // current track is reset to STOPPED.
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                updatedUI = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused; a stopped track is left as it is.
                        if (serviceTrack && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                updatedUI = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                updatedUI = true;
                            }
                        }
                    }
                } else {
                    // Without a service only completeness is fixed; play marks are not touched.
                    int nitems = currentPlaylist.size();
                    for (int i = 0; i < nitems && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (activity.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.complete) {
                                if (keepCached && activity.isCacheFilePresent(cacheItem.fileName)) {
                                } else {
                                    activity.cacheService.setItemComplete(fromUri, false);
                                    updatedUI = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemComplete(fromUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                updatedUI = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed as a Boolean for onPostExecute.
            return updatedUI;
        }

        /**
         * Redraws the list when the pass changed a record and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedUI = (Boolean) result;
            if (isCancelled()) {
            } else {
                // The list may be gone if the activity was torn down during the pass.
                if (updatedUI && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Cancellation needs no clean-up; onStop already dropped the reference.
         */
        @Override
        protected final void onCancelled() {
        }
    }

}
