/*
 * Runs a music-player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloaded copies, and asks Audio627260_PlaylistManager to
 * load, expand or save the playlist as Audio627260_playlist.json. Commands go to the services as
 * intents passed to startService. State comes back through local broadcasts, which the inner
 * receivers turn into seek bar, time, title and play/pause updates. Once both sides refer to the
 * same list, the playlist object is shared with the service, and isPlayingPlaylist gates most use
 * of service state. onStart binds and registers, and onStop undoes that, except for the playlist
 * receiver, which stays until onDestroy.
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
import android.graphics.drawable.Drawable;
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
 * Implements the row-click and context-menu callbacks of PlaylistAdapter, which
 * refreshPlaylistView wires to this activity. Control-strip buttons reach onClick.
 */
public class Audio627260 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;

  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * LocalBroadcastManager used for all three receivers; it is set first in onCreate so onStart can
   * register with it.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Cleared when the cache service disconnects.
   */
  private CacheSession viewState;

  /**
   * Group ids for the track context menu. onCreateItemContextMenu adds each entry with one of
   * these as group id and the row position as item id, and onContextItemSelected switches on the
   * group. The values 1 to 3 also serve as runtime-permission request codes.
   */
  private final static int CONTEXT_MENU_TRACK_INFO = 6;
  private final static int CONTEXT_MENU_SET_AS_RINGTONE = 1;
  private final static int CONTEXT_MENU_SET_AS_SOUND = 2;
  private final static int CONTEXT_MENU_SET_AS_ALARM = 3;
  private final static int CONTEXT_MENU_SHARE = 4;
  private final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private final static int CONTEXT_MENU_DELETE_CACHE = 19;
  private final static int CONTEXT_MENU_DOWNLOAD_CACHE = 12;
  private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private final static int CONTEXT_MENU_PLAY_NOW = 14;
  private final static int CONTEXT_MENU_PLAY_SMALLEST = 15;
  private final static int CONTEXT_MENU_PAUSE = 16;
  private final static int CONTEXT_MENU_STOP = 17;
  private final static int CONTEXT_MENU_RESET_POSITION = 18;
  /**
   * -1 marks that no sound request is waiting; the dialog, permission-result and activity-result
   * paths reset both pending fields to these values.
   */
  private final static int PENDING_REQUEST_CODE_NONE = -1;
  private final static int PENDING_PERMISSION_ITEM_NONE = -1;

  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   */
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Shuffle and repeat are stored in the named PREFS_NAME file, while the list index, player state
   * and current track go to the activity-private getPreferences file.
   */
  private final static String PREF_SHUFFLE = "PLAYLIST_MODE";
  private final static String PREF_REPEAT = "REPEAT_MODE";
  private final static String PREF_LIST_INDEX = "listIndex";
  private final static String PREF_CURRENT_TRACK = "currentTrack";
  private final static String PREF_PLAYER_STATE = "playerState";

  private final static String PREFS_NAME = "com.mivorio.dev653868.app1073537.AudioActivity";

  /**
   * Resource id of the app name used in share text; -1 until onCreate resolves it.
   */
  int appNameId = -1;
  private static boolean initialized = true;

  /**
   * Menu code (1, 2 or 3) and row of a sound request that is waiting for a permission answer or a
   * return from the write-settings screen; -1 when none is waiting.
   */
  private int pendingRequestCode = PENDING_REQUEST_CODE_NONE;
  private int pendingPermissionItem = PENDING_PERMISSION_ITEM_NONE;
  private int toolbarColor;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Last text given to setTrackTitle; saved in the bundle and compared with the no_track string to
   * decide whether a title gets replaced.
   */
  private String statusText;
  private Toast toast = null;
  /**
   * Control colours, replaced by applyThemeColors; primary marks active controls and secondary
   * marks inactive indicators.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;

  /**
   * serviceBound follows the AudioService connection; serviceStarting marks a bind that has
   * already been requested. onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * True while AudioCacheService is connected; the menu actions call cacheService directly then,
   * and send intents otherwise.
   */
  private boolean cacheBound;
  /**
   * These flags decide which context-menu entries are added and acted on; shareActionEnabled
   * decides whether the toolbar share action is kept.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  private Playlist playlist;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Visibility that the blink runnable applies on its next tick.
   */
  private boolean blinkVisible = false;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  /**
   * Created along with the activity, so runnables posted to it run on the main thread; lookup
   * results reach the UI through it.
   */
  private final Handler handler = new Handler();

  /**
   * Inflated content of the info dialog and the values shown in it; all of them are saved to and
   * restored from the bundle.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched; non-null while a lookup is pending, and saved under
   * GettingTrackInfo.
   */
  AudioItem pendingTrackItem;
  /**
   * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can stop
   * it.
   */
  MetadataTask trackInfoTask;
  /**
   * URI compared by isNewBadHtml; restored from the bundle.
   */
  volatile String lastBadUrl;
  /**
   * Cache reconciliation task started by the cache connection and cancelled in onStop.
   */
  private PlaylistCacheSyncTask cacheSyncTask;

  /**
   * playlistExpandable means the tracks must be expanded through the manager,
   * startProgressWhenReady records a spinner request made before the refresh item existed, and
   * needRefreshAction keeps the refresh item. All three are saved in the bundle.
   */
  private boolean playlistExpandable;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * Asks the service connection or refreshPlaylistView to start row 0 once playback can begin.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  /**
   * Row from the launch intent's AutoPlayTrack extra, -1 when none; reset by the service
   * connection or refreshPlaylistView after one attempt.
   */
  private int autoPlayTrack = -1;
  /**
   * True while the info dialog shows; saved so a recreated activity keeps this state.
   */
  boolean showingTrackInfo;
  private int displayRotation = -1;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Refresh item of the options menu; null until the menu is built, and kept null when refresh is
   * removed.
   */
  private MenuItem refreshItem;

  /**
   * Maps a RingtoneManager type to the user-facing name used in toasts. Any type other than
   * ringtone, notification or alarm throws IllegalArgumentException, so callers must pass one of
   * those three.
   */
  private String getSoundTypeName(int soundType) {
    int resId;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(resId);
  }

  /**
   * Second step of setting a sound, after write-settings access. It stores the menu code and row
   * so the asynchronous permission answer can finish the job. It then asks for storage write
   * access, with a rationale dialog when the platform says one is due. When access is already
   * granted it calls setAsSound at once and clears the pending pair.
   */
  private void requestSoundPermission(int requestCode, int index)
  {
    // Stored before any prompt, because onRequestPermissionsResult and the dialog listener read
    // these fields instead of the arguments.
    pendingRequestCode = requestCode;
    pendingPermissionItem = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses the stored code, so the answer arrives in onRequestPermissionsResult
                    // under the same value of 1, 2 or 3.
                    ActivityCompat.requestPermissions(Audio627260.this,
                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      pendingRequestCode
                    );
                    break;
                  case DialogInterface.BUTTON_NEUTRAL:
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining leaves nothing pending, so a later callback cannot replay this
                    // request.
                    pendingRequestCode = PENDING_REQUEST_CODE_NONE;
                    pendingPermissionItem = PENDING_PERMISSION_ITEM_NONE;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override public void onCancel(DialogInterface dialog)
              {
                pendingRequestCode = PENDING_REQUEST_CODE_NONE;
                pendingPermissionItem = PENDING_PERMISSION_ITEM_NONE;
              }
            }
        );
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          requestCode
        );
      }
    }
    else
    {
      // Access already granted: the code picks the RingtoneManager type, e.g.
      // CONTEXT_MENU_SET_AS_SOUND (2) gives TYPE_NOTIFICATION. Any other code sets nothing.
      switch (requestCode)
      {
        case CONTEXT_MENU_SET_AS_RINGTONE:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case CONTEXT_MENU_SET_AS_SOUND:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case CONTEXT_MENU_SET_AS_ALARM:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = PENDING_REQUEST_CODE_NONE;
      pendingPermissionItem = PENDING_PERMISSION_ITEM_NONE;
    }
  }

  /**
   * Finishes a storage-permission request started by requestSoundPermission, using the row stored
   * in pendingPermissionItem. A denial, or an empty result array from a cancelled request, skips
   * setAsSound. Other request codes go to the superclass, and the pending pair is cleared in every
   * case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case CONTEXT_MENU_SET_AS_RINGTONE:
      {
        // If the request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case CONTEXT_MENU_SET_AS_SOUND:
      {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case CONTEXT_MENU_SET_AS_ALARM:
      {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = PENDING_REQUEST_CODE_NONE;
    pendingPermissionItem = PENDING_PERMISSION_ITEM_NONE;
  }

  /**
   * Request code for the system write-settings screen; it differs from the codes 1 to 3 used for
   * runtime permissions, so onActivityResult can tell the two apart.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * First step when the app may not modify system settings. It records the request and explains
   * with a dialog; on OK it opens the system write-settings screen for this package.
   * onActivityResult then checks again and continues with requestSoundPermission.
   */
  private void requestWriteSettingsPermission(int requestCode, int index)
  {
    pendingRequestCode = requestCode;
    pendingPermissionItem = index;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI makes the settings screen show this app's own toggle.
                intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEUTRAL:
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = PENDING_REQUEST_CODE_NONE;
                pendingPermissionItem = PENDING_PERMISSION_ITEM_NONE;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = PENDING_REQUEST_CODE_NONE;
            pendingPermissionItem = PENDING_PERMISSION_ITEM_NONE;
          }
        }
    );
  }

  @Override protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * From API 23 on, the runtime answer of Settings.System.canWrite decides; below that, no check
   * is made here and true is returned.
   */
  private boolean canWriteSettings() {
    //noinspection SimplifiableIfStatement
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
   * Checks the row and hands the copy-and-register work to SetRingtoneService. Each failed check
   * ends in a long toast instead: storage not mounted, no playlist, a bad index, a live stream, or
   * a ringtone on a device without telephony. The service reports back later through its own
   * broadcasts.
   */
  private void setAsSound(int index, int type)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = null;
        // An out-of-range index leaves item null, which leads to the could-not-get-item toast.
        if (playlist.isValidIndex(index))
          item = playlist.getItem(index);

        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // Playing a live stream so can't set it as a sound
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)
                ),
                Toast.LENGTH_LONG
            ).show();
          }
          else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
          {
            // No telephony on this device, can't set a ringtone
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG
            ).show();
          }
          else
          {
            // The service receives the item, the playlist's folder and the sound type as extras.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(
                "com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra(
                "com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra(
                "com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
    {
      // External storage is not available, unable to set ringtone.
      Toast.makeText(
          this,
          getString(
              R.string.unable_to_set_no_external_storage,
              getSoundTypeName(type)
          ),
          Toast.LENGTH_LONG
      ).show();
    }
  }

  /**
   * True when the device reports any phone type. A missing TelephonyManager also counts as true,
   * so only PHONE_TYPE_NONE blocks ringtones.
   */
  private boolean isPhoneAvailable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Named preferences file shared by the shuffle and repeat settings; the scroll and playback
   * state use the activity-private file instead.
   */
  private SharedPreferences getPreferences3() {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Stores the shuffle mode by its enum name. commit writes synchronously, so the next
   * getShuffleMode reads the new value.
   */
  private void savePlaylistMode(Playlist.ShuffleMode mode)
  {
    SharedPreferences prefs = getPreferences3();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_SHUFFLE, mode.name());
        editor.commit();
      }
    }
  }

  private void saveRepeatMode(Playlist.RepeatMode mode)   {
    SharedPreferences prefs = getPreferences3();
    if (prefs != null)   {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)   {
        editor.putString(PREF_REPEAT, mode.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the saved shuffle mode and defaults to SEQUENTIAL when nothing is stored. Enum.valueOf
   * throws if the stored string names no constant; null comes back only when the preferences
   * object is null.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getPreferences3();
    if (prefs != null)
      mode = Playlist.ShuffleMode.valueOf(
          prefs.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name())
      );
    return mode;
  }

  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getPreferences3();
    if (prefs != null)
      mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
    return mode;
  }

  /**
   * A saved mode wins over the playlist's and the service's own. Those are consulted only when
   * loadSavedShuffleMode returns null, with SEQUENTIAL as the last resort.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();
    if (mode == null)
    {
      if (this.playlist != null)
        mode = this.playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Same order as getShuffleMode: the saved value first, then the playlist, then the service, and
   * OFF last.
   */
  private Playlist.RepeatMode getRepeatMode()   {
    Playlist.RepeatMode mode = loadSavedRepeatMode();
    if (mode == null)   {
      if (playlist != null)
        mode = this.playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Scrolls to the row saved by savePlaybackState, or to row 0 when nothing is saved yet.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int pos = prefs.getInt(PREF_LIST_INDEX, 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(pos);
    }
  }

  /**
   * Records the first fully visible row and, when a playlist exists, the name of its player state
   * and its current index in the activity-private preferences. Called from onPause and before a
   * refresh.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // Save the first completely visible item as the playlist's scroll position.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION (-1) comes back when no row is completely visible, for example in an empty
      // list; 0 is saved then.
      if (pos == -1)
        pos = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(PREF_LIST_INDEX, pos);
          if (playlist != null)
          {
            editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when a service reference is held and its playlist is the same list as this screen's; the
   * UI ignores playback state from the service otherwise.
   */
  private boolean isPlayingPlaylist()
  {
    return (
        audioService != null &&
            (playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())));
  }

  /**
   * Bind callback for AudioService. It takes the service from the binder, refreshes the controls
   * and restarts the blink when this list is paused. It then reconciles playlists: a service with
   * no list or an empty one is given this screen's list, and a service already holding the same
   * list lends its instance to the activity and the adapter. A pending auto-play request runs
   * last.
   */
  private ServiceConnection playlistConnection = new ServiceConnection()
  {
    @Override public void onServiceConnected(ComponentName className, IBinder iBinder)
    {
      // The binder exposes the service through serviceRef; the result may be null, which the
      // checks below allow for.
      audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (blinker != null)
          blinker.start();
      }
      if (playlist != null && audioService != null)
      {
        Playlist p = audioService.getPlaylist();
        if (p == null || p.size() == 0)
        {
          // Handing over the list without auto-play prepares the service but does not start
          // playback.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSamePlaylist(p))
        {
          // Adopting the service's instance keeps the current index and player state identical on
          // both sides.
          playlist = p;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(p);
        }

        // An explicit track from the launch intent takes precedence over plain auto-play, which
        // starts at row 0; both requests are consumed here.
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
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override public void onServiceDisconnected(ComponentName componentName)
    {
      serviceBound = false;
    }
  };

  /**
   * Bind callback for AudioCacheService. It selects the shared cache file, merges in the entries
   * of this screen's own cache file, then starts a background pass that reconciles cache entries
   * with the playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override public void onServiceConnected(ComponentName className, IBinder iBinder)
    {
      cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
      cacheBound = true;
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeCachedFile("Audio627260_cache.dat");
      cacheSyncTask = new PlaylistCacheSyncTask();
      // Must be set before execute, because doInBackground reads the playlist and both services
      // through this reference.
      cacheSyncTask.activity = Audio627260.this;
      cacheSyncTask.execute();
    }

    @Override public void onServiceDisconnected(ComponentName componentName)
    {
      cacheBound = false;
      viewState = null;
    }
  };

  /**
   * Builds the analytics event name "audio_event".
   */
  private static String getEventName()
  {
    return ("Audio".toLowerCase() + "_event");
  }

  /**
   * True for a non-null URI that differs from lastBadUrl; onPrepareDialog uses this to decide
   * whether a stream gets a fresh lookup.
   */
  private boolean isNewBadHtml(String newHtml)
  {
    return newHtml != null && !newHtml.equals(lastBadUrl);
  }

  /**
   * Finishes a stream lookup. It clears the task and pending item at once, so a recreated activity
   * does not fetch again. Then, on the main thread, it closes the progress dialog, fills the track
   * info fields and shows the info dialog, whose rows onPrepareDialog fills from those fields.
   */
  void getTrackInfoFromHtml2(final AudioItem item, final TrackInfo2 info)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null)
    {
      handler.post(
          new Runnable()
          {
            @Override public void run()
            {
              removeDialog(DIALOG_GETTING_TRACK_INFO);

              String shoutcast;
              // TrackInfo2.empty() is compared by reference; a null or empty result keeps just the
              // item title and no listener block.
              if (info != null && info != TrackInfo2.empty())
              {
                // Example: item title "Radio" with song "Hit" becomes "Radio", two line
                // separators, then "Hit".
                String lineFeed = System.getProperty("line.separator");
                if (info.getSongTitle().length() > 0)
                  trackInfoTitle = item.title + lineFeed + lineFeed + info.getSongTitle();
                else
                  trackInfoTitle = item.title;
                // The listener block has five lines: online or offline depending on a non-zero
                // status, then current and unique listeners, peak, maximum, and bitrate.
                shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                                             : R.string.metadata_status_offline) + lineFeed +
                    getString(
                        R.string.metadata_current_listeners,
                        info.currentListeners,
                        info.uniqueListeners
                    ) +
                    lineFeed +
                    getString(
                        R.string.metadata_peak_listeners,
                        info.peakListeners
                    ) +
                    lineFeed +
                    getString(
                        R.string.metadata_max_listeners,
                        info.maxListeners
                    ) +
                    lineFeed + getString(R.string.metadata_bitrate, info.bitrate);
              }
              else
              {
                trackInfoTitle = item.title;
                shoutcast = "";
              }

              trackInfoShoutcast = shoutcast;

              // Streams carry no tag data here, so artist, album and year are blanked and
              // onPrepareDialog hides their rows.
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              // A new dialog starts scrolled to the top.
              trackInfoScrollY = 0;
              showingTrackInfo = true;

              showDialog(DIALOG_TRACK_INFO);
              isNewBadHtml(item.uri);
            }
          }
      );
    }
  }

  /**
   * The look-up behind the getting-track-info dialog (a stream's Icecast page or a file's tags)
   * has ended: it is cleared, so a restored activity does not fetch it again.
   */
  void removeIcecastDialog()
  {
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  /**
   * Saved dialog data (the scroll position restored from the bundle) is dropped, so the dialog
   * shows the new values from their top.
   */
  void removeSavedDialogData()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Fills the title and description of a track info dialog already built from the fields; the
   * other rows are filled when the dialog is shown.
   */
  void fillInTrackInfoDialog()
  {
    if (trackInfoView != null)
    {
      TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleText != null)
        titleText.setText(trackInfoTitle);
      TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (descriptionText != null)
        descriptionText.setText(trackInfoDescription);
    }
  }

  /**
   * Shows an OK/Cancel dialog with the same listener on both buttons, so the listener must switch
   * on the button id. Back or a touch outside goes to the cancel listener.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener canceler)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(canceler)
        .create()
        .show();
  }

  /**
   * Row tap from PlaylistAdapter; negative indexes such as RecyclerView.NO_POSITION are ignored.
   */
  @Override public void onItemClick(int index)
  {
    if (index >= 0)
    {
      // Play the selected track
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Plays a row. It moves the playlist cursor, gives the playlist to the service and sends a play
   * intent naming the row. Nothing is sent while the adapter has no item at that index or the
   * service reference is still null.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = adapter.getItem(index);

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(
          audioService.getPlayAction(), null, this, audioService.getClass()
      );
      intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
      startService(intent);

      // Dropping the cached view makes setTrackTitle look it up again, and lets updateSeekBar
      // replace the title with the service's now-playing text.
      trackTitleView = null;
      // When not yet bound, the same intent is used to bind; serviceStarting stops onStart from
      // binding a second time before the callback arrives.
      if (!serviceBound)
      {
        serviceStarting = true;
        bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
      }
      else
        updateSeekBar();
    }
  }

  /**
   * Shows exactly one of play and pause: pause only when show is true and the service plays this
   * list. Example: show true while another list plays leaves play VISIBLE and pause GONE.
   */
  private void updatePlayButtons(boolean show)
  {
    boolean playing = show && isPlayingPlaylist();

    if (playButton == null)
      this.playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Brings the whole control strip in line with the service. When the service is prepared on this
   * list, the bar range becomes the track duration, the bar and time labels follow the position,
   * and the title is filled if it is missing or still no_track. progressUpdater is scheduled while
   * playing. Otherwise the strip is reset to a disabled bar, zero times and the no_track title,
   * and the list is redrawn.
   */
  private void updateSeekBar()
  {
    // Looked up on every call, because onStop drops the reference.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null ||
              (statusText == null || statusText.equals(getString(R.string.no_track))))
            setTrackTitle(audioService.getNowPlayingText());
          String position;
          int progress = audioService.getPosition();
          // A position of -1 means none is known; the bar and the label fall back to zero.
          if (progress != -1)
          {
            seekBar.setProgress(progress);
            position = TimeFormatter.format(progress);
          }
          else
          {
            seekBar.setProgress(0);
            position = "0:00";
          }
          setCurrentTime(position);
          progress = audioService.getDuration();
          if (progress != -1)
            position = TimeFormatter.format(progress);
          else
            position = "0:00";
          setTotalTime(position);
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
          seekBar.setProgress(0);
        // Only user drags seek, and only while this list is the one playing; setProgress calls
        // made in code arrive with fromUser false.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
            {
              @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
              {
                if (fromUser)
                {
                  if (audioService != null)
                  {
                    if (isPlayingPlaylist())
                      audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                  }
                }
              }

              @Override public void onStartTrackingTouch(SeekBar seekBar)
              {
              }

              @Override public void onStopTrackingTouch(SeekBar seekBar)
              {
              }
            }
        );
        updatePlayButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Once started, it posts itself on the seek bar again every 1000 ms while the service reports
   * playing, and stops rescheduling as soon as it does not, so a pause or stop ends the loop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          String position;
          int progress = audioService.getPosition();
          if (progress != -1)
          {
            seekBar.setProgress(progress);
            position = TimeFormatter.format(progress);
          }
          else
          {
            seekBar.setProgress(progress);
            position = "0:00";
          }
          setCurrentTime(position);
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Each time the BlinkTimer fires, the current-time label switches between visible and invisible;
   * it is started while the player is paused.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Stops the blink and leaves the time label visible; does nothing before the label has been
   * looked up.
   */
  private void resetBlink()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Asks the playlist manager to expand this screen's playlist from the track resource arrays and
   * save the result as Audio627260_playlist.json. The expander is handed over through a static
   * setter before the service starts, and the refresh spinner then runs until PLAYLIST_EXPANDED or
   * an expansion error arrives.
   */
  private void launchPlaylistManager()
  {
    Intent intent = new Intent(
        "com.mivorio.dev653868.app1073537.Audio627260.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Audio627260_PlaylistManager.class
    );
    // The expander carries only the name, kind, modes and id; the tracks come from the four
    // resource arrays passed as extras.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio627260/playlist_104";
    expander.kind = Playlist.PlaylistKind.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    // Stored before startService, so the manager finds the playlist when it handles the intent.
    Audio627260_PlaylistManager
        .setCurrentPlaylist(expander.build());
    intent.putExtra(
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio627260_track_files
    );
    intent.putExtra(
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio627260_track_titles
    );
    intent.putExtra(
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio627260_track_descriptions
    );
    intent.putExtra(
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio627260_track_types
    );
    intent.putExtra(
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
        "Audio627260_playlist.json"
    );
    intent.putExtra(
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true
    );
    startService(intent);
    // Starts the spinner now, or at the next options-menu build if the refresh item is not there
    // yet.
    showRefreshMenu();
  }

  /**
   * Dispatches the control-strip buttons. Play, pause and stop go to the service as intents. Prev
   * and next act on the service when it plays this list, and otherwise only move the local cursor.
   * The two indicators cycle shuffle and repeat.
   */
  @Override public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(
              audioService.getPlayAction(), null, this, audioService.getClass()
          );
          // Resumes at the playlist's current row, or at row 0 without a playlist.
          intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX",
                          playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      else if (id == R.id.prev)
      {
        // Rewind goes to the service only for this list; otherwise the local cursor steps back and
        // the list is redrawn so the highlight moves.
        if (isPlayingPlaylist())
          startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingPlaylist())
          startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between SEQUENTIAL and SHUFFLE, with a toast either way.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
        switch (getRepeatMode())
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
          default:
            break;
        }
      }
    }
  }

  /**
   * Handles the track context menu. The group id selects the action and the item id is the
   * playlist row, as added by onCreateItemContextMenu; e.g. group 4 with id 7 shares row 7.
   * Service intents built in the cases are collected in intent and started once after the switch.
   */
  @Override public boolean onContextItemSelected(MenuItem item)
  {
    boolean result = true;
    final int itemPosition = item.getItemId();
    // -1 is not a row from this menu, so such items go to the superclass.
    if (itemPosition != -1)
    {
      Intent intent = null;
      switch (item.getGroupId())
      {
        case CONTEXT_MENU_SET_AS_RINGTONE:
          if (ringtoneMenuEnabled)
          {
            // Sound actions first secure write-settings access, then storage permission; both
            // steps remember the code and the row.
            if (canWriteSettings())
              requestSoundPermission(CONTEXT_MENU_SET_AS_RINGTONE, itemPosition);
            else
              requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_RINGTONE, itemPosition);
          }
          break;
        case CONTEXT_MENU_SET_AS_SOUND:
          if (notificationMenuEnabled)
          {
            if (canWriteSettings())
              requestSoundPermission(CONTEXT_MENU_SET_AS_SOUND, itemPosition);
            else
              requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_SOUND, itemPosition);
          }
          break;
        case CONTEXT_MENU_SET_AS_ALARM:
          if (alarmMenuEnabled)
          {
            if (canWriteSettings())
              requestSoundPermission(CONTEXT_MENU_SET_AS_ALARM, itemPosition);
            else
              requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_ALARM, itemPosition);
          }
          break;
        case CONTEXT_MENU_SHARE:
          if (shareMenuEnabled)
          {
            Intent shareIntent = null;
            String shareText = "";
            int errorMessage = 0;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemPosition);
              if (audioItem != null)
              {
                // The share text is the formatted track label; the app-name text is used if that
                // label comes back empty.
                shareText = buildTrackLabel(audioItem);
                if (shareText.length() == 0)
                  shareText = getString(R.string.listening_to, AppIconHelper.getAppName(this, appNameId));
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else errorMessage = R.string.error_could_not_get_selected_item;
            }
            else errorMessage = R.string.error_no_playlist;
            if (errorMessage != 0)
              Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            if (shareIntent != null)
              startActivity(shareIntent);
          }
          break;

        case CONTEXT_MENU_TRACK_INFO:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemPosition);
            if (audioItem != null)
            {
              // Showing the progress dialog starts the lookup, because onPrepareDialog launches
              // the task for pendingTrackItem.
              pendingTrackItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemPosition);
            // Only cacheable items that are not live streams are downloaded.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
            {
              // Fresh request codes from IdGenerator keep each PendingIntent separate.
              // PendingIntents whose intents differ only in extras would otherwise match an
              // existing one and keep its old extras.
              int pendingId = IdGenerator.next();
              Playlist autoplayPlaylist = playlist;

              String trackName = audioItem.title;

              // This play intent runs after the download completes. It names the row, playlist id,
              // manager action prefix and title, and nests a PendingIntent that reloads
              // Audio627260_playlist.json.
              Intent pendingIntent = new Intent(
                  "com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class
              );
              pendingIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", itemPosition);
              pendingIntent.putExtra(
                  "com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE",
                  0
              );
              if (autoplayPlaylist != null)
                pendingIntent.putExtra(
                    "com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID",
                    autoplayPlaylist.id
                );
              pendingIntent.putExtra(
                  "com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio627260_PlaylistManager.getActionPrefix()
              );
              if (trackName != null && !trackName.isEmpty())
                pendingIntent.putExtra(
                    "com.mivorio.dev653868.app1073537.extra.TITLE", trackName
                );

              Intent loadIntent = Audio627260_PlaylistManager.createLoadIntent(
                  this, "Audio627260_playlist.json"
              );
              pendingIntent.putExtra(
                  "com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
              );

              PendingIntent autoplay = PendingIntent.getService(
                  this, pendingId, pendingIntent, 0
              );

              if (autoplay != null)
              {
                // With the cache service bound, the download is requested directly. Otherwise a
                // DOWNLOAD intent carrying the URI and the autoplay PendingIntent is started after
                // the switch.
                if (cacheService != null)
                  cacheService.downloadItem(
                      audioItem.uri, false, true, autoplay
                  );
                else
                {
                  intent = new Intent(
                      "com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class
                  );
                  intent.putExtra(
                      "com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri
                  );
                  intent.putExtra(
                      "com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                  intent.putExtra(
                      "com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT",
                      autoplay
                  );
                }

                getEventName();
                getActivityTitleForAnalytics();
              }
              else
                Toast.makeText(
                    this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG
                ).show();
            }
          }
          break;

        case CONTEXT_MENU_DOWNLOAD_CACHE:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemPosition);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
            {
              // Queues the download without autoplay; the intent path sends AUTOPLAY false to
              // match.
              if (cacheService != null)
                cacheService.queueDownload(audioItem.uri);
              else
              {
                intent = new Intent(
                    "com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
                );
                intent.putExtra(
                    "com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri
                );
                intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
              }
            }
          }
          break;

        case CONTEXT_MENU_CANCEL_DOWNLOAD:
          // Cancelling needs a bound cache service; this case builds no intent.
          if (playlist != null && cacheService != null)
          {
            AudioItem audioItem = playlist.getItem(itemPosition);
            if (audioItem != null)
            {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Both play choices simply play the chosen row.
        case CONTEXT_MENU_PLAY_NOW:
        case CONTEXT_MENU_PLAY_SMALLEST:
          playTrack(itemPosition);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        case CONTEXT_MENU_PAUSE:
          // Pause applies only when this list is playing and the chosen row is its current track;
          // for any other row the choice sends nothing. Stop below follows the same rule.
          if (audioService != null && playlist != null &&
              (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(
                audioService.getPauseAction(), null, this, audioService.getClass()
            );
          }
          break;

        case CONTEXT_MENU_STOP:
          if (audioService != null && playlist != null &&
              (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(
                audioService.getStopAction(), null, this, audioService.getClass()
            );
          }
          break;

        // Resets the saved position. For the track now playing, the service also seeks to 0 and
        // the cache progress is cleared if the cache is bound. For any other row only the cache
        // progress is cleared, which needs the cache service. The list redraws only when something
        // changed.
        case CONTEXT_MENU_RESET_POSITION: {
          boolean changed = false;
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getItemUri(itemPosition), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setItemProgress(playlist.getItemUri(itemPosition), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
          break;

        case CONTEXT_MENU_DELETE_CACHE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemPosition);
            if (audioItem != null) {
              // Deletes through the bound service, or else through a DELETE intent started after
              // the switch.
              if (cacheService != null)
                cacheService.deleteItem(audioItem.uri);
              else {
                intent = new Intent(
                    "com.mivorio.dev653868.app1073537.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
                );
                intent.putExtra(
                    "com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri
                );
              }
            }
          }
          break;

        default:
          result = super.onContextItemSelected(item);
          break;
      }

      // Starts whichever intent a case above chose.
      if (intent != null)
        startService(intent);
    }
    else result = super.onContextItemSelected(item);
    return (result);
  }

  /**
   * Sets the control colours. A toolbarColor of -1 takes the primary colour from the toolbar
   * theme's text colour; any other value is used as given. Secondary is derived from primary
   * through the theme. Buttons, title and times get primary; the shuffle and repeat indicators get
   * secondary.
   */
  private void applyThemeColors(final int toolbarColor)
  {
    if (toolbarColor == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
    }
    else
      primaryColor = toolbarColor;
    // Secondary starts equal to primary, so it stays equal when the theme attribute cannot be
    // resolved.
    secondaryColor = primaryColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);

    // Colorize indicators
    ImageView iv = (ImageView)findViewById(R.id.play);
    if (iv != null)
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null)
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null)
      tv.setTextColor(primaryColor);

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null)
      tv.setTextColor(primaryColor);

    iv = (ImageView)findViewById(R.id.prev);
    if (iv != null)
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    iv = (ImageView)findViewById(R.id.next);
    if (iv != null)
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    iv = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null)
      iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null)
      iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null)
      tv.setTextColor(primaryColor);
  }

  /**
   * Caches the label on first use; later calls only set the text. Without the view the call
   * changes nothing.
   */
  private void setCurrentTime(String time)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  private void setTotalTime(String time)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(time);
  }

  /**
   * statusText is updated even when the view is missing, so the title survives recreation through
   * the bundle and comparisons with no_track stay accurate.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    public SetRingtoneReceiver()
    {
    }

    @Override public void onReceive(Context context, Intent intent)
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

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes each time the menu
   * opens. Example: ONE_TRACK checks repeat_mode_single, and any shuffle mode other than
   * SEQUENTIAL checks shuffle_mode_on.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        int whichItem = R.id.shuffle_mode_off;
        if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
          whichItem = R.id.shuffle_mode_on;
        }
        item = submenu.findItem(whichItem);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int whichItem = R.id.repeat_mode_off;
        switch (mode) {
          case OFF:
            whichItem = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            whichItem = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            whichItem = R.id.repeat_mode_single;
            break;
          default:
        }
        item = submenu.findItem(whichItem);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override protected void onUserLeaveHint() {
  }

  /**
   * Marks that a configuration change is retaining this instance; the next onPause clears the
   * flag.
   */
  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the scroll row and playback state whenever the screen leaves the foreground.
   */
  @Override public void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Reverses onStart: unbinds, unregisters the service receivers and drops cached views. An
   * expandable playlist is saved first unless the manager is already saving it. The playlist
   * receiver stays until onDestroy, so a result that comes while the screen is away is not lost.
   */
  @Override public void onStop() {
    super.onStop();
    // Skipped while the manager is already saving or expanding, because that work writes the same
    // file.
    if (playlistExpandable && !Audio627260_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The sync task reads the services through the activity. Cancelling with interruption ends its
    // loop, which checks isCancelled on every row, before the bindings go away.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(playlistConnection);
      serviceBound = false;
      serviceStarting = false;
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

    // These views are looked up again after a restart.
    trackTitleView = null;
    seekBar = null;

    // Also clears startProgressWhenReady.
    hideRefreshMenu();
  }

  /**
   * Binds both services and registers the three receivers, each only when not already in place,
   * then refreshes the controls. AudioService is only bound here. AudioCacheService is also
   * started, so it keeps running after this screen unbinds.
   */
  @Override public void onStart() {
    super.onStart();

    // Read on every start, so a changed preference takes effect.
    playerType = PodcastPreferences.getPlayerType(this);

    // serviceStarting also covers a bind already begun by playTrack.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent = new Intent(
          "com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class
      );
      intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);

      bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      Intent cacheIntent = new Intent(
          "com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class
      );
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // LocalBroadcastManager delivers only in-process broadcasts; each filter lists the actions its
    // receiver handles.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter(
          "com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED"
      );
      audioFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter(
          "com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET"
      );
      ringtoneFilter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    // The playlist receiver is unregistered only in onDestroy, so this null check keeps it from
    // being registered twice across stop and start.
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "com.mivorio.dev653868.app1073537.Audio627260.PlaylistManager.broadcast.PLAYLIST_LOADED"
      );
      playlistFilter.addAction(
          "com.mivorio.dev653868.app1073537.Audio627260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction(
          "com.mivorio.dev653868.app1073537.Audio627260.PlaylistManager.broadcast.PLAYLIST_SAVED"
      );
      playlistFilter.addAction(
          "com.mivorio.dev653868.app1073537.Audio627260.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
      );
      playlistFilter.addAction(
          "com.mivorio.dev653868.app1073537.Audio627260.PlaylistManager.broadcast.ERROR"
      );
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // Update player controls
    updateSeekBar();

  }

  /**
   * Cancels a running metadata lookup, drops the pending item and the playlist receiver, and
   * clears the service reference. The bindings and the other receivers are released in onStop.
   */
  @Override public void onDestroy()   {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    audioService = null;
    super.onDestroy();
  }

  /**
   * Sets up the views and listeners, restores the dialog and refresh state from the bundle, and
   * gets a playlist by one of three routes. It waits for a manager that is already busy, asks the
   * manager to LOAD the saved file when the tracks are expandable, or builds the playlist from
   * resources at once. Theme colours are applied last.
   */
  @Override public void onCreate(Bundle savedInstanceState)   {
    super.onCreate(savedInstanceState);

    // Needed before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio627260_activity_title);

    ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
    if (audioControls != null) {
      audioControls.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated controls with the id set in their own layout.
      audioControls.setInflatedId(View.NO_ID);
      if (audioControls.inflate() == null) {
        audioControls.setVisibility(View.GONE);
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

    ImageButton ib = (ImageButton) findViewById(R.id.prev);
    if (ib != null) {
      ib.setOnClickListener(this);
    }

    ib = (ImageButton) findViewById(R.id.next);
    if (ib != null) {
      ib.setOnClickListener(this);
    }

    ib = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      ib.setOnClickListener(this);
    }

    ib = (ImageButton) findViewById(R.id.indicator_repeat);
    if (ib != null) {
      ib.setOnClickListener(this);
    }

    playlistView = (RecyclerView)findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    // Resolved once; -1 means it has not been looked up yet.
    if (appNameId == -1)
      appNameId = AppIconHelper.getAppNameResId(this);

    Display display;
    // A local copy that also turns true when a lookup was running, so the load below passes a zero
    // age.
    boolean showingTrackInfo = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup that was still running counts as showing track info.
      if (pendingTrackItem != null) {
        showingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Restores the title through setTrackTitle, which also finds the view.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Save the jump-to track index
    Intent intent = getIntent();
    // The launch intent's track is read only on a fresh start, so a rotation does not replay it.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // The manager is still loading for an earlier activity instance. Expandability is recomputed only on
    // a fresh start; after recreation it comes from the bundle.
    if (Audio627260_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Audio627260_track_types,
            R.array.Audio627260_track_files
        );
        needRefreshAction = playlistExpandable;
      }

      // The spinner shows only for an expansion, not for a plain load.
      if (Audio627260_PlaylistManager.isExpanding(this)) {
        showRefreshMenu();
      }
    } else {

      // Check whether the playlist can be expanded
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio627260_track_types,
          R.array.Audio627260_track_files
      );
      // Expandable tracks: the refresh action is offered and the saved JSON is loaded through the
      // manager. The answer, PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, reaches playlistReceiver. The
      // age limit of 86400000 ms equals 24 × 60 × 60 × 1000 and drops to 0 while track info is
      // showing.
      if (playlistExpandable) {
        needRefreshAction = true;
        long loadIfNewerThan = 86400000L; // one day
        if (this.showingTrackInfo || showingTrackInfo) {
          loadIfNewerThan = 0L;
        }
        // Load the locally saved playlist
        intent = new Intent(
            "com.mivorio.dev653868.app1073537.Audio627260.PlaylistManager.action.LOAD", null, this,
            Audio627260_PlaylistManager.class
        );
        intent.putExtra(
            "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
            "Audio627260_playlist.json"
        );
        intent.putExtra(
            "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS",
            loadIfNewerThan
        );
        startService(intent);
      } else {
        // Build the playlist from the bundled resources
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio627260/playlist_104";
        // The four arrays give each track's file, title, description and type; addTracks returns
        // the expander that is used from here on.
        expander = expander.addTracks(
            this,
            R.array.Audio627260_track_files,
            R.array.Audio627260_track_titles,
            R.array.Audio627260_track_descriptions,
            R.array.Audio627260_track_types);
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // Built synchronously, so the list can be shown right away.
        playlist = expander.build();
        refreshPlaylistView();
      }
    }

    // The hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd();

    // The rotation is read from the default display once, at creation.
    display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)   {
      displayRotation = display.getRotation();
    }

    // -1 selects the theme's toolbar text colour; onToolbarSwatchReady may call this again with a
    // palette colour.
    applyThemeColors(-1);
  }

  /**
   * Builds the two managed dialogs. Cancelling the progress dialog stops any running lookup. The
   * info dialog inflates audio_track_info into trackInfoView, which is kept so onPrepareDialog can
   * fill it and onSaveInstanceState can read its scroll position.
   */
  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                if (Audio627260.this.trackInfoTask != null) {
                  Audio627260.this.trackInfoTask.cancel(true);
                  Audio627260.this.trackInfoTask = null;
                  pendingTrackItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            }
        );
        dialog = progress;
        break;

      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);
        dialog = (
            new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView).setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override public void onClick(
                          DialogInterface dialog, int whichButton
                      ) {
                        // OK and cancel both end the showing state, so a closed dialog is not
                        // brought back after recreation.
                        Audio627260.this.showingTrackInfo = false;
                      }
                    }
                )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override public void onCancel(DialogInterface dialog) {
                    Audio627260.this.showingTrackInfo = false;
                  }
                })
                .create());
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Fills a dialog each time it is shown. For track info, each optional row (artist, album, year,
   * listener block, description) shows its heading, divider and text only when the value is
   * non-empty. For the progress dialog, it starts the lookup that fits pendingTrackItem.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          View view = null;
          View line = null;
          // A null or empty title shows the track_has_no_title text instead.
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            tv.setText(
                ((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                                                         : getString(R.string.track_has_no_title))
            );
          }
          view = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          view = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          view = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          view = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          view = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              // Posted so the scroll runs after the description has been laid out.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
                scrollView.post(
                    new Runnable()
                    {
                      @Override public void run()
                      {
                        scrollView.scrollTo(0, trackInfoScrollY);
                      }
                    }
                );
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        if (pendingTrackItem != null)
        {
          final AudioItem item = pendingTrackItem;
          if (item.type.isLiveStream())
          {
            // isNewBadHtml says whether this stream URI differs from lastBadUrl. A URI equal to
            // it skips the fetch and shows the basic info.
            boolean showDog = isNewBadHtml(item.uri);
            if (showDog)
            {
              pendingTrackItem = item;
              // Kept in trackInfoTask, so the dialog's cancel listener and onDestroy can stop it.
              ShoutcastInfoTask streamTask = new ShoutcastInfoTask(
                  new Audio627260TrackInfoStreamListener(this,
                                            item
                  )
              );
              trackInfoTask = streamTask;
              streamTask.execute(new String[]{item.uri});
            }
            else
              getTrackInfoFromHtml2(item, TrackInfo2.empty());
          }
          else
          {
            // Files report through Audio627260TrackInfoFileListener; AssetMetadataTask reads
            // assets, and HtmlTrackInfoTask handles other URIs.
            pendingTrackItem = item;
            Audio627260TrackInfoFileListener callbacks = new Audio627260TrackInfoFileListener(this, item);
            if (item.isAsset())
            {
              AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
              trackInfoTask = assetTask;
              String assetFilename = null;

              try
              {
                assetFilename = item.uri;
                // The asset path is the folder plus the URI; e.g. folder
                // "Audio627260/playlist_104" with URI "a.mp3" opens
                // "Audio627260/playlist_104/a.mp3". An empty folder leaves the URI alone.
                String assetFolder = playlist != null ? playlist.folder : "Audio627260/playlist_104";
                if (assetFolder != null && !"".equals(assetFolder))
                  assetFilename = assetFolder + "/" + assetFilename;
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
              }
              catch (IOException e)
              {
                // When the asset cannot be opened, the lookup is dropped and
                // Audio627260TrackInfoFallback is posted to the main thread.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null)
                  handler.post(
                      new Audio627260TrackInfoFallback(this,
                                               item
                      )
                );
              }
            }
            else
            {
              HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callbacks);
              trackInfoTask = htmlTask;
              htmlTask.execute(new String[]{item.uri});
            }
          }
        }
        else if (handler != null)
          handler.post(new Audio627260TrackInfoErrorToast(this));
        break;

      default:
        break;
    }
  }

  /**
   * Saves the pending lookup, the dialog contents and the refresh flags for onCreate. The scroll
   * offset is written only while the info dialog shows, so a dialog restored otherwise starts at
   * 0.
   */
  @Override public void onSaveInstanceState(Bundle outState)   {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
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

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Expands the refresh item's action view when the menu exists. Otherwise it sets
   * startProgressWhenReady, so onCreateOptionsMenu expands the item once it is built; the flag is
   * also saved in the bundle.
   */
  private void showRefreshMenu()
  {
    boolean progress = true;
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progress = false;
    }
    startProgressWhenReady = progress;
  }

  /**
   * Collapses the action view and clears any deferred spinner request.
   */
  private void hideRefreshMenu()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Inflates the options menu. Share is kept as an always-visible action or removed, and refresh
   * is kept only when needRefreshAction is set, replaying a spinner request made before the menu
   * existed.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          {
            item.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      // Remembered so showRefreshMenu and hideRefreshMenu can reach it later.
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        showRefreshMenu();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return (super.onCreateOptionsMenu(inflater, menu, false));
  }

  @Override public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd();
  }

  /**
   * Builds the context menu for a valid row. Each entry uses its action as group id and the row as
   * item id, which onContextItemSelected decodes. Track info needs a non-null item, and the
   * ringtone entry needs a phone.
   */
  @Override public void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
  {
    if (playlist != null && playlist.isValidIndex(itemPosition))
    {
      AudioItem item = playlist.getItem(itemPosition);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneMenuEnabled && isPhoneAvailable())
        menu.add(CONTEXT_MENU_SET_AS_RINGTONE, itemPosition, 0,
                 R.string.audio_context_menu_ringtone);
      if (notificationMenuEnabled)
        menu.add(CONTEXT_MENU_SET_AS_SOUND, itemPosition, 0, R.string.audio_context_menu_notification_sound);
      if (alarmMenuEnabled)
        menu.add(CONTEXT_MENU_SET_AS_ALARM, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
      if (shareMenuEnabled)
        menu.add(CONTEXT_MENU_SHARE, itemPosition, 0, R.string.audio_context_menu_share);

    }
  }

  /**
   * Handles options items; a true result skips the superclass call at the end. Stop sends its
   * service intent after the switch.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    Intent intent = null;
    switch (item.getItemId()) {
      case R.id.refresh:
      {
        // Saves the scroll and playback state before the playlist is rebuilt.
        savePlaybackState();
        launchPlaylistManager();
        getEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;
      }

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;

      case R.id.share:
      {
        String shareText = "";
        // Share text prefers the service's now-playing text unless it is no_track, followed by a
        // space and the URI for a remote item. Without a prepared service it uses the label of the
        // playlist's current row, and the app-name text is the last fallback.
        if (audioService != null && audioService.isPrepared())
        {
          String text = audioService.getNowPlayingText();
          if (text != null && text.length() > 0 &&
              !text.equals(getString(R.string.no_track)))
            shareText = getString(R.string.listening_to, text);
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            if (shareText.length() > 0)
              shareText += " ";
            shareText += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          AudioItem currentItem = playlist.getCurrentItem();
          shareText = buildTrackLabel(currentItem);
        }
        if (shareText.length() == 0)
          shareText = getString(R.string.listening_to, AppIconHelper.getAppName(this, appNameId));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        result = true;
        break;
      }

      case R.id.stop:
        if (audioService != null)
        {
          intent = new Intent(
              audioService.getStopAction(), null, this, audioService.getClass()
          );
        }
        result = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        // The repeat choices take effect only when a playlist exists.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
    }

    if (intent != null) {
      startService(intent);
    }

    return result || super.onOptionsItemSelected(item);
  }

  /**
   * Applies a shuffle mode to the activity's playlist and to the service's, reshuffling for
   * SHUFFLE, then updates the indicator, saves the mode and shows the toast if one is given. The
   * service list is reshuffled only when its order differs from the activity's, so a shared
   * instance is shuffled once.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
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
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
        serviceList.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    savePlaylistMode(mode);
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * The mode goes to the service through its setter and to the playlist's field, then the
   * indicator, preferences and toast follow.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    saveRepeatMode(mode);
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }


    /**
     * Reuses one Toast, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * SEQUENTIAL shows the plain shuffle icon in the secondary colour; SHUFFLE keeps the current
   * icon and tints it with the primary colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    Drawable d;
    int color;
    ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      switch (mode) {
        case SEQUENTIAL:
          d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          ib.setImageDrawable(d);
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          ib.setImageDrawable(d);
          color = secondaryColor;
          ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
      }
      ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF shows the repeat icon in secondary, ALL_TRACKS the same icon in primary, and ONE_TRACK the
   * repeat-one icon in primary.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    Drawable d;
    int color;
    ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      switch (mode) {
        case OFF:
          d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          iv.setImageDrawable(d);
          color = secondaryColor;
          break;
        case ALL_TRACKS:
          d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          iv.setImageDrawable(d);
          iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        case ONE_TRACK:
          d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
          iv.setImageDrawable(d);
          color = primaryColor;
          break;
        default:
          d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          iv.setImageDrawable(d);
          color = secondaryColor;
          iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
      }
      iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Attaches an adapter for the current playlist, or points the existing one at it, and restores
   * the scroll row. If a service is known, it then runs a pending auto-play, but only when the
   * service is stopped or paused on another list, so it does not take over playback in progress.
   * The requested track is consumed either way.
   */
  private void refreshPlaylistView() {
    if (playlistView == null)
      return;
    if (playlistView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(
          this, this, this, playlist, R.layout.audio_list_row_audio627260);
      playlistView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    if (playlist == null || audioService == null) {
      return;
    }

    if (autoPlayTrack >= 0) {
      boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() ||
          (audioService.isPaused() && !playingList)) {
        // Jump to the requested track
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else if (autoPlayPending) {
      boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() ||
          (audioService.isPaused() && !playingList)) {
        playTrack(0);
      }
    } else {
      return;
    }

    autoPlayPending = false;
  }

  // Passes a newly loaded playlist on to the audio service.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Acts only with a service and a new list. The receivers assign the new list to playlist
    // before calling, so playlist and newPlaylist are the same object here.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        // When the service's list does not match and is not the same playlist either, the service
        // is left alone. Otherwise the service's current track is found in the new list. Its own
        // index is trusted if it still points at the current item; if not, the item is searched by
        // value and then by URI. Example: index 5 holds another item, indexOf finds the current
        // one at 2, and the new cursor becomes 2.
        if (!serviceList.matches(playlist)) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }
          int serviceIndex = serviceList.getCurrentIndex();
          if (serviceIndex == -1 ||
              !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              serviceIndex = newPlaylist.indexOf(currentTrack);
              if (serviceIndex == -1) {
                serviceIndex = newPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              serviceIndex = -1;
            }
          }
          // An index of -1 or one out of range leaves the new list's cursor as it was.
          if (newPlaylist.isValidIndex(serviceIndex)) {
            newPlaylist.setCurrentIndex(serviceIndex);
          }
        }
        // Whenever the service has a list, its playback state is copied into the new list.
        newPlaylist.playerState = audioService.getState();
      }

      // The new list replaces the service's, with startIndex reset to 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  @Override protected void onRestart() {
    super.onRestart();
    // Ads are refreshed on return only for expandable playlists.
    if (playlistExpandable) {
      AdManager.refresh();
    }
  }

  @Override protected String getActivityTypeForAnalytics()
  {
    return ("Audio");
  }

  @Override protected String getActivityTitleForAnalytics()
  {
    return (this.getString(R.string.Audio627260_activity_title));
  }

  @Override public void onResume() {
    super.onResume();
  }

  /**
   * Saves through the manager. The playlist object is passed by static setter before the SAVE
   * intent names the file, and PLAYLIST_SAVED later reaches playlistReceiver.
   */
  private void savePlaylist() {
    // Save current playlist state
    Intent intent = new Intent(
        "com.mivorio.dev653868.app1073537.Audio627260.PlaylistManager.action.SAVE",
        null,
        this,
        Audio627260_PlaylistManager.class
    );
    intent.putExtra(
        "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
        "Audio627260_playlist.json"
    );
    Audio627260_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override protected boolean isDetailActivity()
  {
    return false;
  }

  @Override public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isParentReachable()
  {
    return activityHelper.isParentReachable(this, "material");
  }

  @Override protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Return from the write-settings screen. If access is now granted and a request is pending, the
   * flow continues with the storage permission; otherwise the pending request is dropped. Every
   * code also reaches the superclass.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch(requestCode)
    {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings())
        {
          if (pendingRequestCode != PENDING_REQUEST_CODE_NONE && pendingPermissionItem != PENDING_PERMISSION_ITEM_NONE)
          {
            requestSoundPermission(pendingRequestCode, pendingPermissionItem);
          }
        }
        else
        {
          pendingRequestCode = PENDING_REQUEST_CODE_NONE;
          pendingPermissionItem = PENDING_PERMISSION_ITEM_NONE;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Palette callback. The muted colour becomes the control strip's background, and the vibrant one
   * recolours the controls; -1 falls back to the theme text colour.
   */
  @Override protected void onToolbarSwatchReady(int mutedColor, int vibrantColor)
  {
    if (mutedColor != -1)
    {
      toolbarColor = mutedColor;
      {
        LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
        if (ll != null)
          ll.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(vibrantColor);
  }

  /**
   * Reacts to AudioService broadcasts, all of which are ignored unless the service plays this
   * screen's list. STATE_CHANGED sets buttons, blink and progress for the new state and redraws
   * the list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
   * shows the message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver   {
    public AudioServiceReceiver()   {
    }

    @Override public void onReceive(Context context, Intent intent)   {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action))   {
        String state = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
        intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
        // PlaybackState.valueOf requires the extra to name a state. Paused starts the blink;
        // Preparing, Playing and Stopped stop it.
        switch (AudioService.PlaybackState.valueOf(state))   {
          case Paused:
            updatePlayButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          case Preparing:
            if (audioService != null)   {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            updateSeekBar();
            updatePlayButtons(true);
            resetBlink();
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            resetBlink();
            // After a stop, a real title is blanked, while the no_track text is left as it is.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }   else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))   {
        String text = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. Non-empty text that arrives while the service is stopped
        // blanks the title, unless the title already shows no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            (statusText != null &&
                !statusText.equals(getString(R.string.no_track))))   {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
   * saved modes, sync it into the service and refresh the screen. NOT_LOADED starts an expansion,
   * and an ERROR_EXPANDING status hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver   {
    public PlaylistManagerReceiver() {
    }

    @Override public void onReceive(Context context, Intent intent) {
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      Playlist newPlaylist;
      boolean mustResetService = false;
      String action = intent.getAction();
      if ("com.mivorio.dev653868.app1073537.Audio627260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))   {
        // Decided before playlist is replaced: the service is pointed at the new list later only
        // if it had no list or held this screen's old one.
        if (audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist)))
          mustResetService = true;
        // The saved modes are read first and override whatever modes the loaded file carries.
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        newPlaylist = Audio627260_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)   {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the loaded list back with the modes just applied.
          savePlaylist();
          if (mustResetService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // A service paused on this list restarts the time blink after the refresh.
          if (audioService != null && isPlayingPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev653868.app1073537.Audio627260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file: the playlist is expanded from the resource arrays instead.
        launchPlaylistManager();
      } else if ("com.mivorio.dev653868.app1073537.Audio627260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))   {
        if (audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist)))
          mustResetService = true;
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        newPlaylist = Audio627260_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)   {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Unlike the loaded case there is no savePlaylist here; the expansion request already
          // asks the manager to save after expanding.
          if (mustResetService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner stops whether or not a playlist came back.
        hideRefreshMenu();
      } else if ("com.mivorio.dev653868.app1073537.Audio627260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev653868.app1073537.Audio627260.PlaylistManager.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
        if (text != null) {
          // PlaylistStatus.valueOf expects a known status name; only ERROR_EXPANDING has an effect
          // here.
          PlaylistStatus status = PlaylistStatus.valueOf(text);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshMenu();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass, started by the cache connection, that aligns cache entries with the playlist.
   * It corrects completion flags against the files on disk and queues again any queued downloads
   * when auto-download is on. It marks only the playing track as playing, streaming or paused. It
   * returns whether anything changed, and onPostExecute then redraws the list.
   */
  final class PlaylistCacheSyncTask extends AsyncTask   {
    Audio627260 activity;

    public PlaylistCacheSyncTask() {
    }

    @Override protected Object doInBackground(Object[] params) {
      // Reads the activity's fields from the background thread; the loops check isCancelled on
      // every row, so onStop can end them.
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      if (playlist != null &&
          this.activity.cacheService != null) {
        boolean checkFiles = CacheSettings.isCacheAvailable();
        boolean scheduleDownloads = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          boolean playingPlaylist = playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When another playlist is playing, AudioItem.empty() is compared instead of a real
          // current item.
          AudioItem playingItem = (playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty());
          int count = playlist.size();
          AudioItem playlistTrack;
          for (int i = 0; !isCancelled() && i < count; i++) {
            playlistTrack = playlist.getItem(i);
            if (playlistTrack != null) {
              String uri = playlistTrack.uri;
              boolean playing = playlistTrack.isSameAs(playingItem);
              if (this.activity.cacheService.hasItem(uri)) {
                CacheItem item = this.activity.cacheService.getItem(uri);
                if (item.complete) {
                  // A complete entry is marked incomplete when file checks are off, its file name
                  // is missing or empty, or the file no longer exists.
                  if (!checkFiles || (this.activity.cacheService == null ||
                      item.fileName == null || item.fileName.length() <= 0 ||
                      !new File(this.activity.cacheService.getItemFilePath(item.fileName)).exists())) {
                    // Invalidate the cache
                    this.activity.cacheService.setItemComplete(uri, false);
                    changed = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (!checkFiles || (this.activity.cacheService == null || item.fileName == null ||
                      item.fileName.length() <= 0 ||
                      !new File(this.activity.cacheService.getItemFilePath(item.fileName)).exists())) {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  } else {
                    this.activity.cacheService.setItemComplete(uri, true);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = item.state;
                // Queued entries are queued again only with auto-download on, and only for
                // cacheable tracks that are not live streams.
                if (scheduleDownloads && state == CacheItem.CacheState.QUEUED) {
                  if (playlistTrack.isCacheable() && !playlistTrack.type.isLiveStream()) {
                    this.activity.cacheService.queueDownload(playlistTrack.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!playingPlaylist || !playing) {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The playing track's status follows the service: STREAMING or PLAYING while it
              // plays and PAUSED while paused. In any other state the entry is left untouched.
              if (playingPlaylist && playing) {
                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else if (this.activity.audioService.isPaused()) {
                  newState = CacheItem.CacheState.PAUSED;
                } else {
                  continue;
                }
                this.activity.cacheService.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {   // Playlist is not playing
          // Without a service, only completion flags are corrected; entries that need no change
          // are skipped and not counted.
          int count = playlist.size();
          for (int i = 0; !isCancelled() && i < count; i++) {
            AudioItem playlistTrack = playlist.getItem(i);
            if (playlistTrack != null) {
              String uri = playlistTrack.uri;
              if (this.activity.cacheService.hasItem(uri)) {
                CacheItem item = this.activity.cacheService.getItem(uri);
                if (item.complete) {
                  if (!checkFiles || (this.activity.cacheService == null ||
                      item.fileName == null || item.fileName.length() <= 0 ||
                      !new File(this.activity.cacheService.getItemFilePath(item.fileName)).exists())) {
                    // Invalidate the cache
                    this.activity.cacheService.setItemComplete(uri, false);
                  } else {
                    continue;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (!checkFiles || (this.activity.cacheService == null || item.fileName == null ||
                      item.fileName.length() <= 0 ||
                      !new File(this.activity.cacheService.getItemFilePath(item.fileName)).exists())) {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  } else {
                    this.activity.cacheService.setItemComplete(uri, true);
                  }
                } else {
                  continue;
                }
                changed = true;
              }
            }
          }
        }
      } else if (this.activity.playlist != null) {
        AudioCacheService service = this.activity.cacheService;
      }
      return changed;
    }

    /**
     * Redraws the list only after a pass that was not cancelled and changed something.
     */
    @Override protected void onPostExecute(Object result) {
      boolean changed = (Boolean)result;
      if (!isCancelled() && changed && this.activity.playlistView != null) {
        RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override protected void onCancelled() {
    }
  }

  /**
   * Builds share text: the title followed by whichever of artist, year and album are present, in
   * parentheses, plus the URI for remote items; without a title, the URI alone. The result is
   * wrapped in the listening_to string. Example: "Song" with artist "Ann", year "1999" and no
   * album gives "Song (Ann, 1999)"; with only album "Live" it gives "Song (Live)".
   */
  private String buildTrackLabel(AudioItem item) {
    String result = "";

    String title;

    if (item != null && (title = item.title) != null && title.length() > 0) {
      String artist = item.artist;
      String year = item.year;
      String album = item.album;

      boolean haveArtist = (artist != null && artist.length() > 0);
      boolean haveYear = (year != null && year.length() > 0);
      boolean haveAlbum = (album != null && album.length() > 0);

      if (haveArtist || haveYear || haveAlbum) {
        title += " (";
        if (haveArtist) {
          title += artist;
          if (haveYear) {
            title += ", " + year;
          }
          if (haveAlbum) {
            title += ", " + album;
          }
        } else {
          if (haveYear) {
            title += year;
            if (haveAlbum) {
              title += ", " + album;
            }
          } else {
            if (haveAlbum) {
              title += album;
            }
          }
        }
        title += ")";
      }
      if (item.isRemote()) {
        if (title.length() > 0) {
          title += " ";
        }
        title += item.uri;
      }
      result = title;
    } else {
      // Without a title, the URI is used, or an empty string when there is no URI either.
      if (item != null && (item.uri != null && item.uri.length() > 0)) {
        result = item.uri;
      }
    }
    return (getString(R.string.listening_to, result));
  }

}
