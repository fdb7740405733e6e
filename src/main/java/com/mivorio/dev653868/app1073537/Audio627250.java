/*
 * Runs an Android screen that shows one fixed playlist of audio tracks with play, pause, stop,
 * previous, next, shuffle and repeat controls, and lets the user cache, share or look up a track,
 * or set it as ringtone, notification or alarm sound. On start it binds an AudioService for
 * playback and an AudioCacheService for downloads. When the playback service connects, the
 * screen's Playlist is reconciled with the service's. When the cache service connects, a
 * CacheSyncTask checks cache records against the files on disk. Playback and playlist-manager
 * events arrive as local broadcasts, and the inner receivers use them to update the seek bar, time
 * text, title and list adapter. The playlist is either built directly from resource arrays or
 * loaded and expanded by Audio627250_PlaylistManager, which passes it back through a static
 * current-playlist slot; shuffle and repeat modes are saved in shared preferences and take
 * priority over the playlist's or the service's own values.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the player buttons and also receives row clicks and
 * context-menu requests from PlaylistAdapter. Every player action goes through the bound
 * AudioService, or through intents sent to that service class, and the local playlist field is
 * kept in step with the service's.
 */
public class Audio627250 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this screen; isParentReachable is the only place that
     * uses it, passing the "material" key.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. The pending id shows an indeterminate progress dialog while a metadata task
     * runs, and that task's callbacks then replace it with the track info dialog.
     */
    static final int IDD_TRACK_INFO = 2;
    static final int IDD_PENDING_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A value of -1 means the app-name resource id has not been looked up yet; onCreate fills it
     * from AppIconHelper, and the share fallbacks use it to name the app.
     */
    int appNameRes = -1;
    /**
     * Holds a uri that onPrepareDialog compares, through isNewHtml, with a live stream's uri: when
     * the two are equal, no lookup task starts and an empty info dialog is shown. The value is
     * restored from and saved to the instance state under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    private String statusText;
    /**
     * Set by audioConnection once binding succeeds and cleared in onDestroy. Almost every method
     * checks it for null, because the screen works without a connected playback service and falls
     * back to acting on its local playlist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound tracks whether cacheConnection is bound, so onStart binds at most once and onStop
     * unbinds only what was bound. cacheService is the instance the binder hands over, and it may
     * be null, in which case the cache actions fall back to startService intents.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started when the cache service connects, and cancelled and dropped in onStop. Its loop
     * checks isCancelled between items, so cancelling stops the pass early.
     */
    private CacheSyncTask cacheTask;
    private View infoView;
    /**
     * Text and scroll offset shown by the track info dialog. They are filled by the metadata
     * callbacks or by showTrackInfo, read by onPrepareDialog, and carried across recreation
     * through onSaveInstanceState and onCreate.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched and the task fetching it. Both are cleared when the
     * task reports back, when the progress dialog is cancelled, and in onDestroy. A non-null
     * pendingItem is what makes onPrepareDialog start a lookup.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * True when the track resource arrays need expansion by the playlist manager, rather than
     * being turned into a playlist directly. It decides which path onCreate takes, whether onStop
     * saves the playlist, and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts playing the next time the service connects or the list refreshes,
     * unless autoPlayTrack names a track. Each consumer clears it, so the request fires at most
     * once.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /**
     * refreshAnimating remembers a refresh-animation request made before the options menu existed,
     * and onCreateOptionsMenu replays it once the refresh item can be found. needRefresh decides
     * whether the menu keeps the refresh item at all. Both survive recreation through the saved
     * instance state.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it. onSaveInstanceState reads it to capture the scroll offset, and onCreate reads it
     * to choose the load age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheItemHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no request is waiting. The type values 1, 2 and 3 stand for ringtone, notification
     * sound and alarm sound, and they are also the context-menu group ids and the permission
     * request codes, so onRequestPermissionsResult and onActivityResult can finish the request
     * using the index saved here.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same Toast.
     */
    private Toast toast = null;
    /**
     * Both colors start from the same fixed value until applyTheme works out the toolbar text
     * color and a secondary color from the theme. The player icons then use the active color, and
     * the shuffle and repeat icons use the inactive one when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called, so that onStart does not issue a
     * second bind for the playback service while the first is still pending. onStop clears both
     * flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries that onCreateItemContextMenu adds and the
     * handling in onContextItemSelected, so turning one off hides the action and also ignores it.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareItem = true;
    private boolean textBlinkOn = false;
    /**
     * Built with no arguments while the activity is constructed on the main thread, so it posts to
     * the main looper. The metadata callbacks use it to move dialog and toast work onto the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Read from the "AutoPlayTrack" intent extra on a fresh start only. When it is 0 or more, that
     * track starts once the service and playlist are both ready, and then the value is reset to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects this screen to the playback service. On connect it stores the service, redraws the
     * player, reconciles the playlists, runs any auto-play request and refreshes the mode icons.
     * On disconnect it only lowers the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The reference taken from the binder can still yield null, which is why the later
            // steps test audioService again before using it.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Called after serviceBound is set so that the seek bar, times and play/pause buttons
            // show the service's current state right away instead of the stopped defaults.
            refreshPlayerUi();

            // If the service is paused on this playlist, the time text starts blinking straight
            // away, just as it would after a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkHelper != null)
                    {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // When the service has no tracks it takes this screen's playlist but does not
                // start playing. When it holds the same playlist, the screen adopts the service's
                // instance, so the current index and player state match what is actually playing,
                // and the adapter is pointed at it. A service busy with a different playlist is
                // left alone.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList))
                {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A specific auto-play track wins over the general auto-play flag. Both are
                // cleared after use, so a later reconnect, for example after onStop and onStart,
                // does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Run after the reconciliation because getShuffleMode and getRepeatMode read the
            // playlist field, which may now be the service's instance.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag changes. audioService keeps its old reference, so playTrack sees a
            // non-null service that is not bound and binds again.
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service. It selects the shared cache file, merges this screen's own
     * cache file into it, and then starts CacheSyncTask. The task runs after both calls, so its
     * lookups see the cache as those calls left it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCachedFile("Audio627250_cache.dat");
            cacheTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            cacheTask.owner = Audio627250.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // cacheService itself keeps its last value after the disconnect; only the flag and the
            // holder are reset.
            cacheItemHolder = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each run flips the visibility of the time text, so two runs make one blink.
                // stopBlinking stops the timer and forces the text visible in case it was left
                // hidden.
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Keeps the seek bar and the elapsed-time text in step with playback. After each update it
     * posts itself again on the seek bar after 1000 ms, but only while the service reports that it
     * is playing, so a pause or stop ends the loop until refreshPlayerUi or a Playing broadcast
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                String timeText;
                // -1 stands for an unknown position, and then the text falls back to "0:00"
                // instead of formatting the value.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(position);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying())
                {
                    // Posting through the view runs the callback on the UI thread that owns the
                    // seek bar.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio627250_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Lowercases the type string and appends "_event", which gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text used when sharing one track. Example: title "Song", album
     * "A", no artist, year "1999" gives "Song (A, 1999)". If the item is remote, a space and its
     * uri follow. An item without a title uses its uri alone. A null item, or one with neither
     * title nor uri, passes an empty description to the format string.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String trackDescription = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis appears only when at least one of album, artist or year is
                // present, and its parts are joined by ", " in that fixed order. Example: artist
                // "B" alone gives "Song (B)"; no extras at all give just "Song".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackDescription = title + " (";
                    if (hasAlbum)
                    {
                        trackDescription += album;
                        if (hasArtist)
                        {
                            trackDescription += ", " + artist;
                        }
                        if (hasYear)
                        {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackDescription += artist;
                        if (hasYear)
                        {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }
                else
                {
                    trackDescription = title;
                }
                // Remote items have their uri added so the shared text carries a playable link.
                // Local items never do.
                if (item.isRemote())
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            }
            else
            {
                // With no title, the uri is used as it stands whether or not the item is remote,
                // and no parenthesis is built.
                String description = item.uri;
                if (description != null && description.length() > 0)
                {
                    trackDescription = item.uri;
                }
            }
        }

        // The description is always wrapped in the listening_to format string, so the returned
        // text holds that string's fixed words even when the description is empty.
        String message = getString(R.string.listening_to, trackDescription);
        return message;
    }

    /**
     * The menu item id carries the track position and the group id carries the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. Nothing
     * is added for an index the playlist rejects.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int selectedPosition)
    {
        if (playlist != null && playlist.isValidIndex(selectedPosition))
        {
            AudioItem item = playlist.getItem(selectedPosition);
            // The info entry and the track-title header need a real item; a null item gets a
            // generic header but can still get the sound and share entries.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, selectedPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone)
            {
                // Devices without phone service cannot take a ringtone, so that entry is hidden on
                // them; startSetRingtone makes the same check again.
                if (hasPhoneService())
                {
                    menu.add(1, selectedPosition, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (allowNotification)
            {
                menu.add(2, selectedPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm)
            {
                menu.add(3, selectedPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare)
            {
                menu.add(4, selectedPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Second step of setting a sound: it makes sure external storage may be written. type is 1, 2
     * or 3, and index is the track position. If permission is missing, the request, or the
     * rationale dialog that leads to it, uses type as the request code, so
     * onRequestPermissionsResult can map the grant back to the sound type. If permission is
     * already held, it dispatches at once and clears the pending values.
     */
    private void startSetRingtoneWithPermission(int type, int index)
    {
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog keeps pendingType and pendingIndex set only when the user
                // confirms. Any other button, or cancelling, clears them, so a stale request
                // cannot be finished later.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the type passed in, so the request code
                                // again equals the sound type.
                                ActivityCompat.requestPermissions(Audio627250.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlg)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Maps the type values to RingtoneManager constants. Any other value does nothing, but
            // the pending state is still cleared.
            switch (type)
            {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The same listener is given to both buttons and tells them apart by the button constant it
     * receives. The cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Dispatches context-menu choices by group id, with the item id used as the track position.
     * Any group it does not know, and item id -1, go to the superclass. Every handled group
     * returns true, even when its guards skipped the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group)
        {
            case 1:
                // Ringtone
                if (allowRingtone)
                {
                    // Sound changes need the write-settings permission first, then storage
                    // permission. Without the first, the user is sent to the system settings
                    // screen, and onActivityResult resumes from startSetRingtoneWithPermission
                    // with the same type and index.
                    if (canWriteSettings())
                    {
                        startSetRingtoneWithPermission(1, selectedIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (allowNotification)
                {
                    if (canWriteSettings())
                    {
                        startSetRingtoneWithPermission(2, selectedIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (allowAlarm)
                {
                    if (canWriteSettings())
                    {
                        startSetRingtoneWithPermission(3, selectedIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                break;

            case 4:
                // Share
                if (allowShare)
                {
                    // A null intent together with an errorRes of -1 means a track was found; the
                    // error toast and the share chooser are never both shown.
                    Intent intent = null;
                    int errorRes = -1;
                    String message = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null)
                        {
                            message = buildTrackDescription(audioItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppIconHelper.getAppName(Audio627250.this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            errorRes = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorRes = R.string.error_no_playlist;
                    }
                    if (errorRes != -1)
                    {
                        Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and opens the progress dialog. The actual lookup starts in
            // onPrepareDialog, which runs each time that dialog is shown.
            case 6:
                // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(IDD_PENDING_TRACK_INFO);
                    }
                }
                break;

            // Downloads the track and plays it when the download finishes. A PLAY intent for
            // AudioService, carrying track index, player type 0, playlist id, manager prefix,
            // title and a pending intent that reloads the playlist file, is wrapped in a
            // PendingIntent and handed to the cache service. Each PendingIntent gets a fresh
            // IdGenerator request code, because Android reuses an existing PendingIntent when the
            // intents match apart from their extras and the request code is the same.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    // Only cacheable items that are not live streams can be downloaded; other
                    // choices fall through and the menu action is consumed without effect.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent song = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
                        song.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", selectedIndex);
                        song.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            song.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        song.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627250_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            song.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio627250_PlaylistManager.createLoadIntent(this, "Audio627250_playlist.json");
                        song.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(Audio627250.this, requestCode, song, 0);
                        if (pendingIntent != null)
                        {
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent with the AUTOPLAY flag and the same pending intent
                            // starts the service to do the same work.
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent download = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without auto-play. It uses the bound service when there is one, or
            // else starts the service with AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null)
                {
                    if (cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so the menu on another row cannot stop unrelated playback.
            case 16:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Resets a track's saved position to zero. For the current track of the playing
            // playlist it also seeks the service to 0. For any other track it needs the cache
            // service to clear the stored progress. The list redraws only when one of these
            // branches ran.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUri(selectedIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemUri(selectedIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, either directly through the bound service or through a
            // DELETE intent that starts the service.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteItem(audioItem.uri);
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
     * Final step of setting a sound. It checks storage, playlist, index, that the item is not a
     * live stream and, for ringtones, that the device has phone service, and then hands item,
     * folder and type to SetRingtoneService. Each failed check shows a specific toast instead.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                // An invalid index becomes null, so it gets the same "could not get selected item"
                // toast as a missing item.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String typeLabel = getTypeLabel(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeLabel = getTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display label. Any other value throws, and every
     * caller here passes one of the three constants.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int labelRes;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(labelRes);
    }

    private static boolean isStorageMounted()
    {
        // External storage counts as usable only in the fully mounted state; read-only or absent
        // storage fails this test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasPhoneService()
    {
        // A missing telephony manager is treated as having phone service, so only a device that
        // reports PHONE_TYPE_NONE loses the ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        // From API 23 the user must grant write-settings access explicitly; before that it comes
        // with installation, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Stores the pending request and asks the user to grant write-settings access. On confirmation
     * it opens the system screen for this app with request code 50, which onActivityResult
     * matches. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        this.pendingType = type;
        this.pendingIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" uri opens the settings page for this app directly
                                // rather than the list of all apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The saved preference takes priority. loadShuffleMode returns null only when getPrefs does,
     * because a missing key gives SEQUENTIAL, so the playlist, service and SEQUENTIAL fallbacks
     * are reached only in that case.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the active color. Sequential, and
     * any other value, resets the drawable and uses the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            int color = 0;
            switch (shuffleMode)
            {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            // SRC_IN replaces every opaque pixel's color with the tint and keeps the icon's alpha,
            // so the shape stays the same.
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, saves the mode and shows an optional toast. Switching to SEQUENTIAL only records the
     * mode; it does not reorder either list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            boolean shuffle = true;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // The service's list is shuffled separately only when its order differs from
                    // the freshly shuffled local list. After the service-connect step adopts the
                    // same instance, the orders match, so the list is not shuffled a second time.
                    if (serviceList.hasSameOrder(playlist))
                    {
                        shuffle = false;
                    }
                }
                if (shuffle)
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // First try to load a saved repeat mode.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                // No playlist object yet, so ask the playback service.
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shows the repeat state: repeat-one icon in the active color for ONE_TRACK, the plain repeat
     * icon in the active color for ALL_TRACKS, and the plain icon in the inactive color for OFF or
     * any other value.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int iconResId = 0;
            int color = 0;
            switch (repeatMode)
            {
                default:
                case OFF:
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    iconResId = R.drawable.ic_repeat_one_black_24dp;
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
            }

            repeatIcon.setImageDrawable(getResources().getDrawable(iconResId));
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local playlist, then updates the icon
     * and saves the mode name. Either object may be missing; the preference is still written.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One private preferences file holds the PLAYLIST_MODE and REPEAT_MODE keys. It is separate
     * from the getPreferences file that keeps the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("PLAYLIST_MODE", defaultMode);
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name, so that key must only ever hold values written by setShuffleMode.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
        {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", defaultMode);
            // Same rule as for shuffle: the stored text must be a RepeatMode name written by
            // setRepeatMode.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop need a service. Previous and next use the
     * service when it holds this playlist, and otherwise just move the local current index, so the
     * next Play starts from there. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands this playlist to the service first, so it takes over from
                    // any other playlist the service was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        // Without a playlist the index stays 0.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent pauseIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                else if (playlist != null)
                {
                    // Only the highlighted row moves; no playback starts, and the adapter redraws
                    // to show the new current index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent pauseIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches with the local one,
     * whether it is playing, paused or stopped. Most UI updates and all broadcast handling depend
     * on this test.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null)
        {
            boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            return isThisPlaylist;
        }
        return false;
    }

    /**
     * Exactly one of play and pause is visible. The playing state is forced to false unless the
     * service holds this playlist, so a track playing from another playlist shows Play here. Both
     * buttons are looked up lazily because onCreate may not have found them.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays, save
     * it to the playlist file, and report back with PLAYLIST_EXPANDED or ERROR, which
     * PlaylistManagerReceiver handles. Unlike the direct path in onCreate, the expander is built
     * without addTracks, and the refresh animation runs until the reply comes.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627250_PlaylistManager.class);
        int filesResId = R.array.Audio627250_track_files;
        int titlesResId = R.array.Audio627250_track_titles;
        int descriptionsResId = R.array.Audio627250_track_descriptions;
        int typesResId = R.array.Audio627250_track_types;

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio627250/playlist_34";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The playlist is set through the static setter before startService, so it is already in
        // place when the service handles the EXPAND intent.
        Audio627250_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", filesResId);
        expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627250_playlist.json");
        expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * If the menu is not built yet, the flag stays true so that onCreateOptionsMenu can start the
     * animation later. Once started it is cleared, and onSaveInstanceState saves the flag.
     */
    private void startRefreshAnimation()
    {
        refreshAnimating = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * The view is looked up lazily because onStop and playTrack can drop cached view references;
     * setTotalTimeText and setTrackTitle below follow the same pattern.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded even if the view cannot be found. Other methods compare it with
        // the no_track string to decide whether a title is already showing, and it is saved across
        // recreation.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Redraws the player bar from the service. When the service holds this playlist the seek bar
     * is enabled. If the track is prepared, range, times and title are filled in and the progress
     * loop is started. Otherwise everything is reset to the stopped defaults and the list is
     * redrawn. The seek bar is looked up again on each call because onStop clears it.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Keeps a title that broadcasts have already set. The service's now-playing
                    // text is used only when no title is showing or the title still reads
                    // no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String timeText;
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    // The same variable is reused for the duration; -1 again shows "0:00".
                    currentPosition = audioService.getDuration();
                    if (currentPosition != -1)
                    {
                        timeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags cause a seek. Programmatic setProgress calls from the
                        // progress loop arrive with fromUser false, so they do not seek back into
                        // the service. Dragging while the service holds another playlist changes
                        // only the text.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                boolean isPlaying = false;
                if (audioService != null)
                {
                    isPlaying = audioService.isPlaying();
                }
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Visibility is restored after stopping because the blink may have left the time text hidden.
     * Without a time view nothing is stopped.
     */
    private void stopBlinking()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the playlist to the list, creating the adapter once and swapping its playlist after
     * that, and restores the saved scroll position. Then any auto-play request runs, but only when
     * the service is stopped or paused on another playlist. Example: with the service paused on
     * this same playlist, playing is false, so the request is dropped and playback is not
     * interrupted.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627250));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            boolean playing = false;
            if (autoPlayTrack >= 0)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                playing = audioService.isStopped() || (audioService.isPaused() && !isPlaying);
                if (playing)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                playing = audioService.isStopped() || (audioService.isPaused() && !isPlaying);
                if (playing)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Uses the activity-private preferences; without a saved value it scrolls to the top.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 if there is none, together with the playlist's
     * player state and current track. onPause calls it, and so does the refresh action, so the
     * list can return to the same spot after reloading.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a stale adapter position, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts a track at the given adapter position. The playlist's current index is set first. The
     * item comes from the adapter, and nothing plays if that lookup fails or no service reference
     * exists. The title view reference is dropped so that the next title update looks it up again.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
                startService(startIntent);

                trackTitleView = null;
                // A service reference can remain after a disconnect while serviceBound is false.
                // In that case the start intent is also used to bind again, and the connection
                // callback redraws the UI; otherwise the UI redraws at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Sets up the screen: inflates the player bar, wires the buttons, prepares the list and
     * restores the saved dialog, title and menu state. It then loads, expands or builds the
     * playlist, unless the manager is already loading, and finally applies theme colors. Binding
     * and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627250_activity_title);
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
            // of taking a new one.
            musicControlsStub.setInflatedId(-1);
            View inflated = musicControlsStub.inflate();
            if (inflated == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip relayout of itself when only the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            appNameRes = AppIconHelper.getAppNameResId(Audio627250.this);
        }

        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState. A restored pendingItem
            // means a lookup was in progress, and that affects the load age chosen below.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a recreated activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not loading, an expandable playlist is loaded from its saved file
        // through a LOAD intent, and the result comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED. Otherwise the playlist is built straight from the resource arrays
        // and shown at once.
        if (!Audio627250_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio627250_track_types, R.array.Audio627250_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // MAX_AGE_MILLISECS is 1000*60*60*24 = 86,400,000 ms, one day, on a normal start.
                // It is 0 when the info dialog was showing or a lookup was in progress before
                // recreation.
                long maxAgeMillis = showingTrackInfo ? 0 : 0;
                if (!showingTrackInfo)
                {
                    if (isGettingTrackInfo)
                    {
                        maxAgeMillis = 0;
                    }
                    else
                    {
                        maxAgeMillis = 1000 * 60 * 60 * 24;
                    }
                }
                Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager.action.LOAD", null, this, Audio627250_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627250_playlist.json");
                loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio627250/playlist_34";
                expander = expander
                        .addTracks(this, R.array.Audio627250_track_files, R.array.Audio627250_track_titles, R.array.Audio627250_track_descriptions, R.array.Audio627250_track_types);
                expander.kind = Playlist.PlaylistKind.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is still loading, its broadcast will supply the playlist. On a
            // fresh start only the flags are worked out again, since a restart restores them from
            // the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio627250_track_types, R.array.Audio627250_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio627250_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Lets the volume keys on this screen adjust the music stream even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyTheme to take its colors from the toolbar theme; onToolbarSwatchReady calls
        // it again later with a real color.
        applyTheme(-1);
    }

    /**
     * Works out the active color, from the argument or the toolbar theme's text color when -1 is
     * passed, and a secondary inactive color, then tints the player controls and texts. If no
     * toolbar theme resolves, the colors keep their previous values. Shuffle and repeat start
     * inactive here, and their update methods retint them according to mode.
     */
    private void applyTheme(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context themeContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                color = ThemeUtils.getTextColor(themeContext);
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context themeContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryTextColor(themeContext, activeColor);
        }
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
        v = (ImageView)findViewById(R.id.prev);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Builds the options menu. Share is pinned as an action with its icon or removed, and refresh
     * is kept only when needRefresh is set. A refresh animation requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Runs before each display of the menu and checks the shuffle and repeat submenu entries that
     * match the current saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffler = getShuffleMode();
                int shuffleItemId;
                if (shuffler == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                else
                {
                    shuffleItemId = R.id.shuffle_mode_on;
                }

                MenuItem subItem = submenu.findItem(shuffleItemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                }

                MenuItem subItem = submenu.findItem(repeatItemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items. The shuffle items leave handled false, so the superclass also
     * receives them after the mode is set. The repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // The share text prefers the service's now-playing text while it is prepared, plus the
            // uri for remote items. Otherwise the local current item is described. If both are
            // empty, the app's name is used. Example: a prepared remote stream titled "X" gives
            // the listening_to text for "X", a space and its uri.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = buildTrackDescription(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppIconHelper.getAppName(Audio627250.this, appNameRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The position is saved before expanding so that refreshList, called when the new
                // playlist arrives, scrolls back to the same rows.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Managed dialogs are created once per id and then reused, with onPrepareDialog run before
     * every display. removeDialog discards the cached one, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;
        switch (id)
        {
            case IDD_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                int layout = R.layout.audio_track_info;
                // The view is kept in infoView so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                infoView = inflater.inflate(layout, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlg, int button)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlg)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case IDD_PENDING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dlg = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        // Cancelling the progress dialog cancels the running lookup and discards
                        // the dialog. If no task is pending, the dialog just closes.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(IDD_PENDING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Starts the lookup each time the pending dialog is shown. Live streams use a
     * ShoutcastInfoTask unless their uri equals lastBadHtml. Asset items read an
     * AssetFileDescriptor with AssetMetadataTask, and other items use HtmlTrackInfoTask. Every
     * outcome removes the progress dialog and shows either the info dialog or a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        switch (id)
        {
            case IDD_PENDING_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            MetadataTask.Callbacks listener = new MetadataTask.Callbacks()
                            {
                                public void onTrackInfoReady(TrackInfo2 trackInfo)
                                {
                                    // Both live-stream callbacks go through showTrackInfo, which
                                    // posts to the handler; a cancelled lookup shows an info
                                    // dialog built from empty data rather than an error.
                                    showTrackInfo(item, trackInfo);
                                }

                                public void onTrackInfoCancelled(TrackInfo2 trackInfo)
                                {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        MetadataTask.Callbacks listener = new MetadataTask.Callbacks()
                        {
                            public void onTrackInfoReady(final TrackInfo2 trackInfo)
                            {
                                pendingTask = null;
                                pendingItem = null;
                                // Task callbacks may arrive off the main thread, so the dialog and
                                // field changes are run on the UI thread.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(IDD_PENDING_TRACK_INFO);
                                        infoTitle = item.title;
                                        // A null result falls back to the item's own album, artist
                                        // and year. The stream-info text is cleared because it
                                        // applies only to live streams.
                                        infoAlbum = trackInfo != null ? trackInfo.album : item.album;
                                        infoArtist = trackInfo != null ? trackInfo.artist : item.artist;
                                        infoYear = trackInfo != null ? trackInfo.year : item.year;
                                        infoShoutcast = "";
                                        infoDescription = item.description;
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(IDD_TRACK_INFO);
                                    }
                                });
                            }

                            public void onTrackInfoCancelled(TrackInfo2 trackInfo)
                            {
                                pendingTask = null;
                                pendingItem = null;
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(IDD_PENDING_TRACK_INFO);
                                        Toast.makeText(Audio627250.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try
                            {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio627250/playlist_34";
                                // Example: folder "Audio627250/playlist_34" and uri "a.mp3" give
                                // "Audio627250/playlist_34/a.mp3". A null or empty folder uses the
                                // uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                // The removal and toast are posted, so they run after the current
                                // showDialog call has returned rather than in the middle of
                                // preparing this dialog.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(IDD_PENDING_TRACK_INFO);
                                            String message = getString(R.string.unable_to_get_track_info);
                                            showToast(message);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item the dialog cannot show anything, so it is removed
                    // through a posted runnable and the user sees the cancelled toast.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(IDD_PENDING_TRACK_INFO);
                                String message = getString(R.string.getting_track_info_canceled);
                                showToast(message);
                            }
                        });
                    }
                }
                break;
            }

            // Fills the info dialog from the info fields. Each section's heading, divider and text
            // are shown together only when its text is non-empty and hidden together otherwise. A
            // missing title falls back to track_has_no_title.
            case IDD_TRACK_INFO:
                if (showingTrackInfo && infoView != null)
                {
                    TextView title = (TextView)infoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        if (infoTitle != null && infoTitle.length() > 0)
                        {
                            title.setText(infoTitle);
                        }
                        else
                        {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so that it runs after the new description
                                // has been laid out; infoScrollY restores the offset saved in
                                // onSaveInstanceState, or 0 for a fresh dialog.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    // Hands the loaded playlist to the playback service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist list)
    {
        if (audioService != null && list != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // When the service's list differs from the local one but is the same playlist, the
                // current track is carried across into the new list. When it is a different
                // playlist, the method returns and the service keeps it.
                if (!serviceList.matches(playlist))
                {
                    if (!serviceList.isSamePlaylist(list))
                    {
                        return;
                    }
                    int playingIndex = serviceList.getCurrentIndex();
                    // The service list's own index is trusted only if its item equals the
                    // service's current item. Otherwise the new list is searched by item and then
                    // by uri. Example: if the playing item's uri sits at position 4 of the new
                    // list, index 4 becomes current.
                    if (playingIndex == -1 || !AudioItem.areSame(serviceList.getItem(playingIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            playingIndex = list.indexOf(currentItem);
                            if (playingIndex == -1)
                            {
                                playingIndex = list.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            playingIndex = -1;
                        }
                    }
                    if (list.isValidIndex(playingIndex))
                    {
                        list.setCurrentIndex(playingIndex);
                    }
                }
                // The player state is copied so that the new list reports the service's state;
                // saveListPosition later stores it.
                list.playerState = audioService.getState();
            }
            // With no service list, the new list is handed over directly.
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies playback broadcasts to the player bar. Every broadcast is ignored unless the service
     * holds this playlist, so events from another playlist leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for null or an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, but a title already reading no_track is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlayerUi restarts the progress loop and reads the new duration.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change the list is redrawn, so its rows are bound again against
                // the new service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                final String text = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                String title = null;
                // An empty text shows no_track. While the service is stopped, a non-empty text is
                // replaced with "", unless the title currently reads no_track. Example: stopped
                // with title "Song" gives an empty title.
                if (text == null || text.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    title = text;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line; a missing message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    final String message = error;
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Checks every playlist item's cache record against disk and against playback state in the
     * background, and returns whether any record changed; onPostExecute then redraws the list.
     * With no playback service connected, only the file checks run.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio627250 owner;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.cacheService != null)
            {
                // When the cache is reported unavailable, no file is checked, so fileExists stays
                // false for each entry in the branches below.
                boolean canStream = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    Playlist serviceList = owner.audioService.getPlaylist();
                    boolean isCurrentPlayingList = playlist.isSamePlaylist(serviceList);
                    // For a playlist other than the service's, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentTrack = isCurrentPlayingList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(currentTrack);
                            if (owner.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A complete record whose file cannot be found is marked
                                // incomplete.
                                if (cacheItem.complete)
                                {
                                    boolean fileExists = false;

                                    if (canStream)
                                    {
                                        if (owner.cacheService != null)
                                        {
                                            String path = cacheItem.fileName;
                                            if (path != null && path.length() > 0)
                                            {
                                                String fullPath = owner.cacheService.getItemFilePath(path);
                                                File file = new File(fullPath);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        owner.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;

                                    if (canStream)
                                    {
                                        if (owner.cacheService != null)
                                        {
                                            String path = cacheItem.fileName;
                                            if (path != null && path.length() > 0)
                                            {
                                                String fullPath = owner.cacheService.getItemFilePath(path);
                                                File file = new File(fullPath);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        owner.cacheService.setItemComplete(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read again after the updates above, before queueing
                                // and stale-playback checks.
                                cacheState = cacheItem.state;
                                // With auto-download on, queued entries are queued again, unless
                                // they are not cacheable or are live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            owner.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrentPlayingList || !isPlayingItem)
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused; in any other state its record is left
                            // unchanged.
                            if (isCurrentPlayingList)
                            {
                                if (isPlayingItem)
                                {
                                    if (owner.audioService.isPlaying())
                                    {
                                        if (owner.audioService.isStreaming())
                                        {
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        }
                                        else
                                        {
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    }
                                    else if (owner.audioService.isPaused())
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.complete)
                                {
                                    boolean fileExists = false;
                                    if (canStream)
                                    {
                                        if (owner.cacheService != null)
                                        {
                                            String path = cacheItem.fileName;
                                            if (path != null && path.length() > 0)
                                            {
                                                String fullPath = owner.cacheService.getItemFilePath(path);
                                                File file = new File(fullPath);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        owner.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if (canStream)
                                    {
                                        if (owner.cacheService != null)
                                        {
                                            String path = cacheItem.fileName;
                                            if (path != null && path.length() > 0)
                                            {
                                                String fullPath = owner.cacheService.getItemFilePath(path);
                                                File file = new File(fullPath);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        owner.cacheService.setItemComplete(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The task returns a Boolean, which is unboxed here; onPostExecute runs on the UI
            // thread, so the adapter can be touched directly.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles playlist-manager results. LOADED and EXPANDED install the manager's playlist with
     * the saved modes, sync it to the service, refresh list and icons, and give it to the service
     * again when the service was already on this playlist. LOADED also saves and redraws the
     * player. NOT_LOADED falls back to expansion. EXPANDED and ERROR_EXPANDING stop the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean serviceIsSet = true;
                // Worked out before the playlist field is replaced, so the comparison is with the
                // previous local playlist. Example: a service holding no playlist, or the same
                // one, gives true; a missing service, or one on another playlist, gives false.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    serviceIsSet = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio627250_PlaylistManager.getCurrentPlaylist();

                if (list != null)
                {
                    playlist = list;
                    // The saved modes override whatever the loaded file holds, so the user's
                    // latest choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after loading writes the playlist back with the modes just
                    // applied.
                    savePlaylist();

                    if (serviceIsSet)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or outdated file leads to a rebuild from the resource arrays, with a
                // save after expanding.
                expandPlaylist();
            }
            else if ("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceIsSet = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    serviceIsSet = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio627250_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceIsSet)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing special to do
            }
            else if ("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The STATUS extra must be a PlaylistStatus name; statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background of -1 leaves the controls bar as it is; any other value paints it. The title
     * color is always passed to applyTheme, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controlView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlView != null)
            {
                controlView.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(titleColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper, using the "material" key, whether the parent screen can be
        // reached.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screen class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        // The layout set here must contain the ids that onCreate looks up, including the recycler,
        // which onCreate uses without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used in startSetRingtoneWithPermission. A grant
     * continues with the saved pendingIndex. The pending request is cleared in every case,
     * including denial and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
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
     * Request code 50 returns from the system write-settings screen. The result code is not used;
     * the permission is read again. If it is now granted and a request is pending, the flow
     * continues into the storage-permission step. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingIndex != -1)
                    {
                        startSetRingtoneWithPermission(pendingType, pendingIndex);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the playback service unless it is already bound or a bind is pending. It then starts
     * and binds the cache service, registers the receivers, and redraws the player bar with
     * whatever state is known so far.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind when playTrack has already started one that has not
        // connected yet.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // startService runs before bindService, so the cache service stays started after
            // onStop unbinds it, unlike a service that is only bound with BIND_AUTO_CREATE.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only if absent, so each one is registered at most once. The
        // service receivers are unregistered in onStop; the playlist receiver stays until
        // onDestroy, so a result that comes while the screen is away is not lost.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving one, cancels the cache
     * pass, unbinds both services and unregisters the playback and ringtone receivers. Cached view
     * references are cleared so the lazy getters look them up again after a restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio627250_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        // The task reads the services through owner, so it is cancelled before they are unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so rotation or leaving the screen keeps the
        // scroll position.
        saveListPosition();

        retainedInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Cancels an unfinished lookup so its callbacks do not reach a destroyed screen, and
     * unregisters the playlist receiver that onStop left in place. The service reference is
     * dropped before the superclass call.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the dialog, title and menu state that onCreate reads back under the same keys. The
     * scroll offset is captured only while the info dialog is showing, and pendingItem is written
     * only when a lookup is active, so a restore sees null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (infoView != null)
            {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Puts the local playlist in the manager's static slot and then sends SAVE with the playlist
     * file name; the manager reports back with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627250.PlaylistManager.action.SAVE", null, this, Audio627250_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627250_playlist.json");
        Audio627250_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Prepares and shows the info dialog for a live stream. It can be called from task callbacks
     * on other threads, so everything after clearing the pending fields is posted to the
     * main-thread handler. Artist, album and year are blanked, and the stream details go into the
     * stream-info section.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(IDD_PENDING_TRACK_INFO);
                    String title = "";
                    String info = "";
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String linefeed = System.getProperty("line.separator");
                        title = trackInfo.getSongTitle();
                        if (title.length() > 0)
                        {
                            // When the stream reports a song title, it goes under the item title
                            // after two line separators. Example: item "Radio" and song "Tune"
                            // give "Radio", a blank line, then "Tune".
                            title = item.title + linefeed + linefeed + title;
                        }
                        else
                        {
                            title = item.title;
                        }
                        info = "";
                        // A non-zero status shows the online text, and zero shows offline. The
                        // listener counts and bitrate follow, each on its own line.
                        if (trackInfo.status != 0)
                        {
                            info = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            info = getString(R.string.metadata_status_offline);
                        }
                        info += linefeed + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        info += linefeed + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        info += linefeed + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        info += linefeed + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        title = item.title;
                    }
                    infoTitle = title;
                    infoShoutcast = info;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(IDD_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true when the uri is non-null and differs from lastBadHtml. Example: with
     * lastBadHtml null, any non-null uri gives true, and a null uri always gives false.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNew = false;
        if (html != null)
        {
            if (!html.equals(lastBadHtml))
            {
                isNew = true;
            }
        }
        return isNew;
    }
}
