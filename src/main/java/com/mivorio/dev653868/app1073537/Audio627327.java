/*
 * Shows one playlist of audio tracks, drives a bound playback service and a bound cache service,
 * and keeps the transport controls, seek bar and title in step with them through local broadcasts.
 * onCreate either builds the playlist at once from resource arrays or asks the playlist manager
 * service to load or expand it, and the answer comes back through PlaylistManagerReceiver. onStart
 * binds both services and registers receivers, and onStop saves, cancels the cache sync, unbinds
 * and unregisters. When the playback service connects, its playlist and this screen's are
 * reconciled, and when the cache service connects, CacheSyncTask corrects each cache entry against
 * the files on disk and the service's current item. Menu actions cover playback, downloads,
 * sharing, track info and setting a track as a system sound, with pendingRequestCode and
 * pendingSoundType carrying that request across permission prompts.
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
 * Receives row clicks and row context-menu creation from PlaylistAdapter, and clicks from the
 * play, pause, previous, next, shuffle and repeat buttons wired in onCreate.
 */
public class Audio627327 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
  
  /**
   * -1 means not yet set; onCreate replaces it with AppIconHelper.getAppNameResId(this), and the
   * share paths later pass it to AppIconHelper.getAppName for the fallback message.
   */
  int accentColor = -1;
  
  /**
   * Codes 1 to 3 serve twice: as the ActivityCompat.requestPermissions code, and as the key that
   * later picks the RingtoneManager type in setItemAsSound. Code 50 marks the return from the
   * system write-settings screen in onActivityResult.
   */
  private static final int SET_AS_RINGTONE_REQUEST_CODE = 1;
  private static final int SET_AS_NOTIFICATION_REQUEST_CODE = 2;
  private static final int SET_AS_ALARM_REQUEST_CODE = 3;
  private static final int MODIFY_SYSTEM_REQUEST_CODE = 50;
  
  /**
   * Ids for the managed showDialog/onCreateDialog pair: 2 is the finished track-info dialog, 3 is
   * the indeterminate progress dialog shown while metadata is fetched.
   */
  private static final int SHOW_TRACK_INFO_DIALOG = 2;
  private static final int GETTING_TRACK_INFO_DIALOG = 3;
  
  /**
   * Hold the requested sound type code and the track index while a rationale dialog, a permission
   * prompt or the settings screen is open. -1 means nothing is pending, and every exit path of
   * those flows resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingSoundType = -1;
  
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created lazily by showToast and reused, so each new shuffle or repeat message replaces the
   * text of the same Toast instead of creating another.
   */
  private Toast toast = null;
  
  /**
   * Tint colours that applyThemeColors overwrites. Primary tints the play/pause/prev/next
   * controls, the time and title texts and an active indicator; secondary tints an inactive
   * shuffle or repeat indicator.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Last swatch colour from onToolbarSwatchReady, applied as the background of the music controls
   * bar.
   */
  private int toolbarColor;
  
  /**
   * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
   * bindService is called, so onStart does not bind a second time before the callback arrives.
   * onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  
  /**
   * Gates for the context-menu entries and the share action; all start true and nothing shown
   * changes them.
   */
  private boolean contextRingtoneEnabled = true;
  private boolean contextNotificationEnabled = true;
  private boolean contextAlarmEnabled = true;
  private boolean contextShareEnabled = true;
  private boolean shareMenuEnabled = true;
  
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  
  private PlaylistManagerReceiver playlistReceiver;
  
  private LocalBroadcastManager broadcastManager;
  
  private SetRingtoneReceiver ringtoneReceiver;
  
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  
  private static boolean enabled = true;
  
  private CacheSession pendingTask;
  
  /**
   * Views looked up lazily by the setters below; onStop nulls titleView and seekBar so they are
   * found again after the activity returns.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView;
  private CacheSyncTask cacheTask;
  
  /**
   * Last text passed to setTrackTitle. It is saved in instance state, and several paths compare it
   * with the no_track string to decide whether a new title may overwrite it.
   */
  private String statusText;
  
  /**
   * State of the track-info dialog. onSaveInstanceState stores it and onCreate restores it, so the
   * dialog content survives a configuration change.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose metadata is being fetched; non-null while the progress dialog is up and cleared by
   * showTrackInfo, by cancel and by onDestroy.
   */
  AudioItem pendingItem;
  MetadataTask metadataTask;
  /**
   * URI of the last live stream whose info fetch returned nothing; hasChangedHtml uses it to skip
   * fetching that same stream again. It is volatile, so a write from whichever thread runs the
   * metadata callback is seen by later reads.
   */
  volatile String lastBadHtml;
  
  /**
   * playlistExpandable is true when the playlist comes from the playlist manager service rather
   * than being built in place. retainingConfig is set in onRetainCustomNonConfigurationInstance
   * and cleared in onPause.
   */
  private boolean playlistExpandable;
  private boolean playPending;
  private boolean retainingConfig;
  
  /**
   * Shared across instances; used here only to answer isParentReachable.
   */
  private static MivorioActivity.ActivityHelper appConfig = new MivorioActivity.ActivityHelper();
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * progressWhenReady records a refresh-animation request made before the refresh menu item
   * existed; onCreateOptionsMenu starts the animation once the item is there.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu; set in onCreate when the playlist
   * is expandable and saved in instance state.
   */
  private boolean needRefresh;
  
  private Playlist playlist;
  
  /**
   * Binding to the playback service. On connect it reconciles playlists and runs any deferred play
   * request; it is unbound in onStop.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The service instance is read from the binder's serviceRef; the code below checks
      // audioService for null before using it.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      
      // Refresh seek bar, times, title and buttons now that the service can be queried.
      updatePlaybackUi();
      
      // Playback on this playlist was left paused, so the current-time blinking is restarted to
      // show the paused state again after reconnecting.
      if (audioService != null && isCurrentPlaylistPlaying()) {
          AudioService.PlaybackState playerState = audioService.getState();
          if (playerState == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
                blinker.start();
            }
          }
        }
      
      // Reconciles the two playlists. If the service has none or an empty one, it gets ours
      // without autoplay. If it holds the same playlist, the service's instance becomes ours,
      // since it carries the live current index and player state, and the adapter is pointed at
      // it. Any other playlist in the service is left playing untouched.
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
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
          
          // A track index from the launching intent wins over playPending; either request is
          // cleared after one use, so reconnecting does not replay it. Nothing is played while
          // playlist is still null; refreshPlaylistView handles the request once the playlist
          // arrives.
          if (autoPlayTrack >= 0) {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              playPending = false;
            } else if (playPending) {
              playTrack(0);
              playPending = false;
            }
        }
      
      // The indicators are refreshed here because getShuffleMode and getRepeatMode may fall back
      // to values from the now-available service.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
      serviceBound = false;
    }
  };
  
  /**
   * Binding to the cache service. Each connect starts a fresh CacheSyncTask, which onStop cancels.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      
      // The cache is selected and the second file merged before the sync task starts, so the task
      // works on the cache state these calls set up.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeCachedFile("Audio627327_cache.dat");
      // The task reads playlist and service fields through this activity reference from its
      // background thread.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio627327.this;
      cacheTask.execute();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Disconnect clears the bound flag and the pending cache session; audioCacheService itself
      // is left as is.
      cacheBound = false;
      pendingTask = null;
    }
  };
  
  private boolean blinkVisible = false;
  // Toggles the current time display while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        
        // Flipping after each tick alternates the view between visible and invisible; nothing
        // flips when the view has not been looked up yet.
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  /**
   * Created on the thread that constructs the activity, so posts from metadata callbacks run
   * dialog and view work on that thread.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
   * means none, and it is reset to -1 once used.
   */
  private int autoPlayTrack = -1;
  
  /**
   * Polls the service position once a second. It re-posts itself only while the service reports
   * isPlaying, so pausing or stopping ends the loop; updatePlaybackUi starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService == null) {
        return;
      }
      
      if (seekBar != null) {        
        int pos = audioService.getPosition();
        // -1 means the service has no position; the time then reads 0:00.
        if(pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        } else {
          seekBar.setProgress(pos);
          setCurrentTime("0:00");
        }
        
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  
  /**
   * Builds the event name from the lower-cased type, for example "Audio" becomes "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio627327_activity_title);
  }
  
  /**
   * Delegates to the shared static helper, passing this activity and the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return appConfig.isParentReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  /**
   * Class names of possible parent activities come from a string-array resource rather than from
   * code.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }
  
  /**
   * Handles playback-service broadcasts registered in onStart: state, position, now-playing text,
   * track change and error. Every action is ignored while the service holds another playlist, so
   * another screen's playback never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if (!isCurrentPlaylistPlaying()) {
          return;
        }
      
      if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
          intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
          // The STATE extra must hold the exact name of a PlaybackState constant; Enum.valueOf
          // throws for any other text.
          AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
          
          switch(playerState) {
            // Preparing shows the pause button, stops blinking and resets progress to zero while
            // the new track loads.
            case Preparing:
              if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
                }
              
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                  seekBar.setProgress(0);
                }
              setCurrentTime("0:00");
              break;
            case Stopped:
              // onStop nulls seekBar, so it is looked up again here.
              if (seekBar == null) {
                  seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
              
              if (seekBar != null) {
                  seekBar.setProgress(0);
                }
              
              setCurrentTime("0:00");
              updatePlayPauseButtons(false);
              stopBlinking();
              
              // The title is cleared after a stop unless it already shows the no_track text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
                }
              break;
            case Playing:
              // Playing runs the full refresh, which also sets the seek bar maximum and restarts
              // progressUpdater.
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            // Paused shows the play button and starts the current-time blinking; the blinking
            // stops on the next Preparing, Playing or Stopped.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinker != null) {
                  blinker.start();
                }
              break;
            default:
              break;
          }
          
          // Rows are redrawn after every state change so each row's play state follows the
          // service.
          RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
          if (rawAdapter != null) {
              rawAdapter.notifyDataSetChanged();
            }
        } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
              int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.format(position));
            }
        } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
          // A missing or empty text becomes the no_track string; otherwise the text is blanked
          // while the service is stopped and a title is already shown.
          if (text == null || text.length() == 0) {
              text = getString(R.string.no_track);
            } else {
              // Keep the title blank while the service is stopped.
              if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  text = "";
                }
            }
          
          setTrackTitle(text);
        } else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
          // Track changes need no handling here.
        } else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
          
          // An error message replaces the title; a broadcast without a message changes nothing.
          if (errorMessage != null) {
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
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      }
  }
  
  /**
   * Handles the playlist manager's replies to LOAD, EXPAND and SAVE requests. It is registered in
   * onStart and unregistered only in onDestroy, so replies that arrive while the activity is
   * stopped are still applied.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
          // Worked out before the field is replaced: true when the service has no playlist or
          // holds the same one as the old playlist, meaning the service may be given the new one.
          boolean serviceHasSamePlaylist = 
            audioService != null && 
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSamePlaylist(playlist));
          
          // Modes are read before the swap, so the new playlist takes the current saved or live
          // modes instead of its own.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          // The manager hands back its result through a static holder rather than the intent.
          Playlist newPlaylist = Audio627327_PlaylistManager.getCurrentPlaylist();
          if (newPlaylist != null) {
            playlist = newPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            adoptPlaylist(playlist);
            
            refreshPlaylistView();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            // Only the LOADED path saves here; openPlaylistManager asks the service to save after
            // expanding through its SAVE_AFTER_EXPANDING extra.
            savePlaylist();
            
            // adoptPlaylist has already passed the playlist to the service when it is bound; this
            // repeats the hand-off and the start index reset whenever the service held no playlist
            // or the old one.
            if (serviceHasSamePlaylist) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }
            
            updatePlaybackUi();
            
            if (audioService != null && isCurrentPlaylistPlaying()) {
              AudioService.PlaybackState playerState = audioService.getState();
              if (playerState == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                  }
              }
            }
          }
        } else if ("com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          // With nothing loaded, the playlist is rebuilt from resources through an EXPAND request.
          openPlaylistManager();
        } else if ("com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          // Same reconciliation as for LOADED, but this path neither saves nor refreshes the
          // playback UI.
          boolean serviceHasSamePlaylist = 
            audioService != null && 
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSamePlaylist(playlist));
            
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist newPlaylist = Audio627327_PlaylistManager.getCurrentPlaylist();
          if (newPlaylist != null) {
            playlist = newPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            adoptPlaylist(playlist);
            
            refreshPlaylistView();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            
            if (serviceHasSamePlaylist) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }
          }
          
          // The spinner stops even when no playlist came back.
          stopRefreshAnimation();
        } else if ("com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
          // Ignored.
        } else if ("com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.broadcast.ERROR".equals(action)) {
          String errorStatus = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
          if (errorStatus != null) {
            // The STATUS extra must be a PlaylistStatus constant name; only ERROR_EXPANDING is
            // acted on, by stopping the spinner.
            PlaylistStatus statusCode = PlaylistStatus.valueOf(errorStatus);
            
            switch (statusCode) {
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
  
  /**
   * Background pass that matches cache entries to the files on disk and to the service's current
   * item, and returns a Boolean telling whether anything changed. onPostExecute redraws the list
   * only when something changed and the task was not cancelled.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
    
    /**
     * Set by the cache connection before execute; all playlist and service access goes through it.
     */
    Audio627327 activity;
    
    @Override
    protected void onCancelled() {
      }
    
    @Override
    protected Object doInBackground(Object... params) {
      // Without a playlist or cache service the pass reports no change, so nothing is redrawn.
      Playlist playlist = activity.playlist;
      if (playlist == null || activity.audioCacheService == null) {
        return false;
      }
      
      boolean changed = false;
      // When isCacheAvailable is false no file is checked. Then every complete entry is marked
      // incomplete and every DOWNLOADED entry drops to NONE. With it true, a complete entry whose
      // file exists is left alone.
      boolean deleteWhenMissing = CacheSettings.isCacheAvailable();
      boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
      CacheItem.CacheState cacheState;
      
      if (activity.audioService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
        // When the service plays another playlist, AudioItem.empty() stands in for its current
        // item, so no row counts as current.
        AudioItem playerItem = (samePlaylist? activity.audioService.getCurrentItem() : AudioItem.empty());
        
        // The loop checks isCancelled on each step, so onStop's cancel ends the pass between
        // items.
        for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
          AudioItem audioItem = playlist.getItem(i);
          if (audioItem == null) {
              continue;
            }
          
          String source = audioItem.uri;
          
          // Computed once per item; it decides both the stale PLAYING/STREAMING cleanup and the
          // current-item status below.
          boolean itemIsCurrent = audioItem.isSameAs(playerItem);
          
          if (activity.audioCacheService.hasItem(source)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(source);
              // Complete entry: the file is checked when the cache is available. If it is missing,
              // the entry is marked incomplete and a change is recorded.
              if (cacheItem.complete) {
                  boolean itemInProgress = false;
                  if (deleteWhenMissing) {
                      if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                          File file = new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName));
                          itemInProgress = file.exists();
                        }
                    }
                  
                  if (!itemInProgress) {
                      activity.audioCacheService.setItemComplete(source, false);
                      changed = true;
                    }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean itemIsComplete = false;
                  if (deleteWhenMissing) {
                      if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                          File file = new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName));
                          itemIsComplete = file.exists();
                        }
                    }

                  if (itemIsComplete) {
                      activity.audioCacheService.setItemComplete(source, true);
                    } else {
                      activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                    }

                  changed = true;
                }
              
              // State as read from the cache entry at the start of this item's step.
              cacheState = cacheItem.state;
              // With auto-download on, a QUEUED entry is queued for download again if it is
              // cacheable and not a live stream.
              if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                      activity.audioCacheService.queueDownload(audioItem.uri);
                    }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!itemIsCurrent || !samePlaylist)) {
                  activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
            }
          
          // The current item's status is set whether or not the cache already has an entry for it:
          // STREAMING or PLAYING while playing, PAUSED while paused, and nothing otherwise.
          if (itemIsCurrent && samePlaylist) {
              if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                      activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STREAMING);
                    } else {
                      activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.PLAYING);
                    }

                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
            }
        }
      } else {
        // No playback service: only the file checks run, with no status changes tied to playback.
        for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
          AudioItem audioItem = playlist.getItem(i);
          if (audioItem == null) {
              continue;
            }
          
          String source = audioItem.uri;
          
          if (activity.audioCacheService.hasItem(source)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(source);
              if (cacheItem.complete) {
                  boolean itemInProgress = false;
                  if (deleteWhenMissing) {
                      if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                          File file = new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName));
                          itemInProgress = file.exists();
                        }
                    }
                  
                  if (!itemInProgress) {
                      activity.audioCacheService.setItemComplete(source, false);
                      changed = true;
                    }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean itemIsComplete = false;
                  if (deleteWhenMissing) {
                      if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                          File file = new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName));
                          itemIsComplete = file.exists();
                        }
                    }

                  if (itemIsComplete) {
                      activity.audioCacheService.setItemComplete(source, true);
                    } else {
                      activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                    }

                  changed = true;
                }
            }
        }
      }
      
      return changed;
    }
    
    @Override
    protected void onPostExecute(Object result) {
      // doInBackground returns a Boolean on each path, so this cast holds.
      Boolean changed = (Boolean)result;
      
      // A cancelled or unchanged pass leaves the list as it is.
      if (isCancelled() || !changed) {
          return;
        }
      if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
        }
    }
  }
  
  /**
   * The share item is shown as an action with its icon when sharing is enabled. The refresh item
   * stays only when needRefresh is set, and a spinner request recorded earlier by
   * startRefreshAnimation is carried out now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    if (shareMenuEnabled) {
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
    
    // refreshMenuItem is cleared when the item is removed, so the animation helpers do nothing.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      
      if (progressWhenReady) {
          startRefreshAnimation();
        }
    } else {
      refreshMenuItem = null;
      
      menu.removeItem(R.id.refresh);
    }
    
    boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
    
    return handled;
  }
  
  /**
   * Checks the submenu entries that match the current modes each time the menu opens. For example,
   * repeat ONE_TRACK checks repeat_mode_single; an OFF mode keeps the default repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
        SubMenu subMenu = shuffleMenuItem.getSubMenu();
        if (subMenu != null) {
            // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
            MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                                    ? R.id.shuffle_mode_off
                                                    : R.id.shuffle_mode_on);
            if (checkedItem != null) {
                checkedItem.setChecked(true);
              }
          }
      }
    
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
        SubMenu subMenu = repeatMenuItem.getSubMenu();
        if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (repeatMode) {
              case ONE_TRACK:
                checkedId = R.id.repeat_mode_single;
                break;
              case ALL_TRACKS:
                checkedId = R.id.repeat_mode_all;
                break;
              default:
                break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) {
                checkedItem.setChecked(true);
              }
          }
      }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * The item id carries the track index and the group id selects the action. Groups 1 to 4 and 6
   * come from onCreateItemContextMenu; the others are handled below as their comments say. An item
   * id of -1 and unknown groups go to the superclass; every other group reports the event as
   * handled, even when its enable flag blocks the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemIndex = menuItem.getItemId();
    
    if (itemIndex != -1) {
        int groupId = menuItem.getGroupId();
        switch (groupId) {
          case 1:
            if (contextRingtoneEnabled) {
                // The system-sound flow has two steps: without write-settings access the user is
                // first sent to the settings screen, and onActivityResult resumes with the storage
                // permission step.
                if (canWriteSettings()) {
                    requestWriteSettingsPermissionOrStorage(SET_AS_RINGTONE_REQUEST_CODE, itemIndex);
                  } else {
                    requestWriteSettingsPermission(SET_AS_RINGTONE_REQUEST_CODE, itemIndex);
                  }
              }
            break;
          case 2:
            if (contextNotificationEnabled) {
                if (canWriteSettings()) {
                    requestWriteSettingsPermissionOrStorage(SET_AS_NOTIFICATION_REQUEST_CODE, itemIndex);
                  } else {
                    requestWriteSettingsPermission(SET_AS_NOTIFICATION_REQUEST_CODE, itemIndex);
                  }
              }
            break;
          case 3:
            if (contextAlarmEnabled) {
                if (canWriteSettings()) {
                    requestWriteSettingsPermissionOrStorage(SET_AS_ALARM_REQUEST_CODE, itemIndex);
                  } else {
                    requestWriteSettingsPermission(SET_AS_ALARM_REQUEST_CODE, itemIndex);
                  }
              }
            break;
          case 4:
            // A share builds plain text from the track's title, artist, album, year and remote
            // URI, or shows a toast when the playlist or item is missing.
            if (contextShareEnabled) {
                Intent sendIntent = null;
                int errorId = 0;
                String message = "";
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(itemIndex);
                    if (item != null) {
                        message = describeTrack(item);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AppIconHelper.getAppName(this, accentColor));
                          }
                        
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                      } else {
                        errorId = R.string.error_could_not_get_selected_item;
                      }
                  } else {
                    errorId = R.string.error_no_playlist;
                  }
                
                if (errorId > 0) {
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                  } else if (sendIntent != null) {
                    startActivity(sendIntent);
                  }
              }
            break;
          case 6:
            // The item is parked in pendingItem, and onPrepareDialog for the progress dialog
            // starts the fetch that matches its type.
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    pendingItem = item;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                  }
              }
            break;
          default:
            {
              // Play the track.
              if (groupId == 14 || groupId == 15) {
                  playTrack(itemIndex);
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                }
              // Pause the track.
              else if (groupId == 16) {
                  if (audioService != null && playlist != null) {
                      boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        playlist.isCurrentIndex(itemIndex);
                        
                      if(currentlyPlaying) {
                          audioService.startIndex = 0;
                          audioService.setAutoPlay(false);
                          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio627327.this, audioService.getClass());
                          startService(serviceIntent);
                        }
                    }
                }
              // Stop the track.
              else if (groupId == 17) {
                  if (audioService != null && playlist != null) {
                      boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        playlist.isCurrentIndex(itemIndex);
                      
                      if (currentlyPlaying) {
                          audioService.startIndex = 0;
                          audioService.setAutoPlay(false);
                          Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio627327.this, audioService.getClass());
                          startService(serviceIntent);
                        }
                    }
                }
              // Reset the playback position.
              else if (groupId == 18) {
                  // Rewinding the current track seeks the service to 0 as well as resetting the
                  // cached progress; any other track only has its cached progress reset. The list
                  // is redrawn in both cases.
                  if (audioService != null && playlist != null) {
                      boolean needNotifyAdapter = false;
                      boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        playlist.isCurrentIndex(itemIndex);
                      
                      if (currentlyPlaying) {
                          audioService.startIndex = 0;
                          audioService.setAutoPlay(false);
                          audioService.seekTo(0);
                          if (audioCacheService != null) {
                              audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                            }
                          needNotifyAdapter = true;
                        } else if (audioCacheService != null) {
                          audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                          needNotifyAdapter = true;
                        }
                      
                      if (needNotifyAdapter) {
                          RecyclerView.Adapter adapter = recyclerView.getAdapter();
                          if (adapter != null) {
                              adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
              // Queue a download.
              else if (groupId == 12) {
                  // Without a bound cache service, the download is requested with an intent to the
                  // cache service, with AUTOPLAY false.
                  if (playlist != null) {
                      AudioItem item = playlist.getItem(itemIndex);
                      if (item != null) {
                          if (item.isCacheable() && !item.type.isLiveStream()) {
                              if (audioCacheService != null) {
                                  audioCacheService.queueDownload(item.uri);
                                } else {
                                  Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                  downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                                  downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                                  startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
              // Download and play when finished.
              else if (groupId == 11) {
                  if (playlist != null) {
                      AudioItem item = playlist.getItem(itemIndex);
                      if (item != null) {
                          if (item.isCacheable() && !item.type.isLiveStream()) {
                              // Builds a PLAY intent for the playback service and wraps it in a
                              // PendingIntent that the cache service fires when the download ends.
                              // Fresh request codes keep separate downloads' PendingIntents apart,
                              // since Android reuses a PendingIntent whose intent differs only in
                              // extras.
                              int requestCode = IdGenerator.next();
                              Playlist currentPlaylist = playlist;
                              String title = item.title;
                              Intent autoStartIntent =
                                new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
                              autoStartIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", itemIndex);
                              autoStartIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                              if (currentPlaylist != null) {
                                  autoStartIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID",
                                                           currentPlaylist.id);
                                }
                              autoStartIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX",
                                                       Audio627327_PlaylistManager.getActionPrefix());
                              if (title != null && !title.isEmpty()) {
                                  autoStartIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
                                }
                              
                              // A second PendingIntent, to reload the saved playlist JSON, rides
                              // along so the playback service can get the playlist back when it
                              // starts without this screen.
                              Intent retrieveIntent =
                                Audio627327_PlaylistManager.createLoadIntent(this,
                                                                           "Audio627327_playlist.json");
                              
                              PendingIntent loadIntent =
                                PendingIntent.getService(this, IdGenerator.next(), retrieveIntent, 0);
                              
                              autoStartIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                              // Flags 0 with a new request code yields a new PendingIntent for
                              // this track.
                              PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoStartIntent, 0);
                              
                              // If the PendingIntent cannot be made, only a toast is shown and no
                              // download starts.
                              if (autoPlayIntent != null) {
                                  if (audioCacheService != null) {
                                      audioCacheService.downloadItem(item.uri, false, true, autoPlayIntent);
                                    } else {
                                      Intent downloadIntent =
                                        new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                      downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                                      downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                      downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                      startService(downloadIntent);
                                    }
                                  
                                  getAnalyticsEventName();
                                  getActivityTitleForAnalytics();
                                } else {
                                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
              // Cancel a download.
              else if (groupId == 13) {
                  // Cancelling needs the bound cache service; without it the request is dropped.
                  if (playlist != null && audioCacheService != null) {
                      AudioItem item = playlist.getItem(itemIndex);
                      if (item != null) {
                          audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
              // Delete the downloaded file.
              else if (groupId == 19) {
                  if (playlist != null) {
                      AudioItem item = playlist.getItem(itemIndex);
                      if (item != null) {
                          if (audioCacheService != null) {
                              audioCacheService.deleteItem(item.uri);
                            } else {
                              Intent deleteIntent =
                                new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                              deleteIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", item.uri);
                              startService(deleteIntent);
                            }
                        }
                    }
                }
              else {
                // Groups handled nowhere in this method go to the superclass.
                return super.onContextItemSelected(menuItem);
              }
            }
        }
      } else {
      return super.onContextItemSelected(menuItem);
    }
    
    // Reached by every handled group, including ones whose enable flag blocked the action.
    return true;
  }
  
  /**
   * Passes a new playlist to the service while keeping the service's place in it. If the service
   * already holds a different playlist, it returns early and the service keeps its own. With no
   * service playlist, the new one is set directly.
   */
  void adoptPlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
        return;
      }
    
    Playlist oldPlaylist = audioService.getPlaylist();
    if (oldPlaylist != null) {
        // The result of oldPlaylist.matches(playlist) is compared against the field, not the
        // argument. Callers assign the field first, so both are the same instance at that point.
        Playlist.prepare();
        
        // When the playlists are the same but do not match, the current track is found again in
        // the new playlist. The old index is used if it still names the service's item; otherwise
        // the item is searched by identity, then by URI. For example, an item moved from index 3
        // to 5 gives indexOf 5, and 5 becomes current.
        if (!oldPlaylist.matches(playlist)) {
            if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                return;
              }
            
            // -1 means the old playlist had no current track, which also triggers the search.
            int currentIndex = oldPlaylist.getCurrentIndex();
            if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                AudioItem currentItem = audioService.getCurrentItem();
                
                if (currentItem != null) {
                    currentIndex = newPlaylist.indexOf(currentItem);
                    if (currentIndex == -1) {
                        currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                      }
                  } else {
                    currentIndex = -1;
                  }
              }
            
            if (newPlaylist.isValidIndex(currentIndex)) {
                newPlaylist.setCurrentIndex(currentIndex);
              }
          }
        
        // The new playlist takes on the service's playback state whenever the service held any
        // playlist.
        newPlaylist.playerState = audioService.getState();
      }
    
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }
  
  /**
   * Creates the adapter the first time and later swaps the playlist into it, then restores the
   * saved scroll position and runs any deferred play request.
   */
  void refreshPlaylistView() {
    if (recyclerView == null) {
        return;
      }
    
    // This activity is passed three times because it serves as the context and as both listeners
    // the adapter takes.
    if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(
            this, this, this, playlist, R.layout.audio_list_row_audio627327));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setPlaylist(playlist);
        }
      }
    
    // Scrolls to the first fully visible row stored by saveListState; 0 when nothing is stored.
    restoreListIndex();
    
    if (playlist != null && audioService != null) {
        // A deferred request starts only if the service is stopped, or paused on a different
        // playlist, so live playback of this playlist is not restarted. The request is dropped
        // after this check either way.
        if (autoPlayTrack >= 0) {
            boolean originalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            
            // Because the test needs the service, a request made before binding waits for
            // onServiceConnected instead.
            if (audioService.isStopped() || 
                (audioService.isPaused() && !originalPlaylist)) {
              playTrack(autoPlayTrack);
            }
            
            autoPlayTrack = -1;
            playPending = false;
          } else if (playPending) {
            boolean originalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            
            if (audioService.isStopped() || 
                (audioService.isPaused() && !originalPlaylist)) {
              playTrack(0);
            }
            
            playPending = false;
          }
      }
  }
  
  /**
   * -1 means no colour was supplied, so the primary colour comes from the text colour of the
   * toolbar theme, if the theme attribute resolves. The secondary colour starts equal to the
   * primary and is refined from the same theme.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
          }
      } else {
        primaryColor = color;
      }
    
    // If the theme attribute does not resolve, both tints end up the same colour.
    secondaryColor = primaryColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
        secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
      }
    
    ImageView iv = (ImageView)findViewById(R.id.play);
    if (iv != null) {
        iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    
    iv = (ImageView)findViewById(R.id.pause);
    if (iv != null) {
        iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    
    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) {
        tv.setTextColor(primaryColor);
      }
    
    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) {
        tv.setTextColor(primaryColor);
      }
    
    iv = (ImageView)findViewById(R.id.prev);
    if (iv != null) {
        iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    
    iv = (ImageView)findViewById(R.id.next);
    if (iv != null) {
        iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    
    iv = (ImageView)findViewById(R.id.indicator_shuffle);
    if (iv != null) {
        iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    
    iv = (ImageView)findViewById(R.id.indicator_repeat);
    if (iv != null) {
        iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    
    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null) {
        tv.setTextColor(primaryColor);
      }
  }
  
  /**
   * Stores the first fully visible row (0 when none is fully visible), plus the playlist's player
   * state and current index, in this activity's private preferences. Only listIndex is read back
   * here, by restoreListIndex.
   */
  private void saveListState() {
    if (layoutManager == null) {
        return;
      }
    // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
    // in an empty list.
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1) {
        index = 0;
      }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", index);
            
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
              }
            
            // commit writes synchronously, so the values are stored before onPause returns.
            editor.commit();
          }
      }
  }
  
  private void restoreListIndex() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
          }
      }
  }
  
  /**
   * Named preferences file that holds the shuffle and repeat modes, so they can be read back
   * before a playlist or service exists.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Dispatches the control-bar buttons. Play hands our playlist to the service with the current
   * index, previous and next go to the service only while it holds this playlist and otherwise
   * just move the local cursor, shuffle toggles, and repeat cycles through its three modes.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
        return;
      }
    
    int id = view.getId();
    Intent serviceIntent;
    
    // Play always makes this playlist the service's, even when another one was playing, and starts
    // at playlist.getCurrentIndex(), or at 0 without a playlist.
    if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          serviceIntent = new Intent(audioService.getPlayAction(), null, Audio627327.this, audioService.getClass());
          serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);
          
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
    } else if (id == R.id.pause) {
        if (audioService != null) {
          serviceIntent = new Intent(audioService.getPauseAction(), null, Audio627327.this, audioService.getClass());
          startService(serviceIntent);
        }
    } else if (id == R.id.stop) {
        if (audioService != null) {
          serviceIntent = new Intent(audioService.getStopAction(), null, Audio627327.this, audioService.getClass());
          startService(serviceIntent);
        }
    } else if (id == R.id.prev) {
        RecyclerView.Adapter adapter;
        // When the service plays another playlist, previous and next only move this playlist's own
        // cursor and redraw the rows; nothing is played.
        if (isCurrentPlaylistPlaying()) {
          serviceIntent = new Intent(audioService.getRewindAction(), null, Audio627327.this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.previous();
          adapter = recyclerView.getAdapter();
          if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    } else if (id == R.id.next) {
        RecyclerView.Adapter adapter;
        if (isCurrentPlaylistPlaying()) {
          serviceIntent = new Intent(audioService.getSkipAction(), null, Audio627327.this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          adapter = recyclerView.getAdapter();
          if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    } else if (id == R.id.indicator_shuffle) {
        // Shuffle flips between SEQUENTIAL and SHUFFLE; any other mode turns into SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        
        // Cycle: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS becomes OFF,
        // each with a toast naming the new mode.
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
  }
  
  /**
   * Exactly one of play and pause is visible: pause while this playlist is the one playing, play
   * otherwise.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // The caller's flag is combined with the ownership check, so the play button stays visible
    // while the service plays another playlist.
    playing = playing && isCurrentPlaylistPlaying();
    
    if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
      }
    if (playButton != null) {
        if (playing) {
            playButton.setVisibility(View.GONE);
          } else {
            playButton.setVisibility(View.VISIBLE);
          }
      }
    
    if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
      }
    if (pauseButton != null) {
        if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
          } else {
            pauseButton.setVisibility(View.GONE);
          }
      }
  }
  
  /**
   * True whenever the bound service holds a playlist that isSamePlaylist reports equal to ours,
   * whatever its playback state.
   */
  private boolean isCurrentPlaylistPlaying() {
    return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  /**
   * Stopping also forces the time back to visible, since the last blink may have left it hidden.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
  }
  
  /**
   * Negative indexes from the adapter are ignored.
   */
  @Override
  public void onItemClick(int idx) {
    if (idx < 0) {
        return;
      }
    
    playTrack(idx);
    
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * The playlist to save is published through the manager's static setter before the SAVE request
   * starts, and the intent itself carries only the file name.
   */
  private void savePlaylist() {
    Intent serviceIntent =
      new Intent("com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.action.SAVE", null,
                 Audio627327.this, Audio627327_PlaylistManager.class);
    serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627327_playlist.json");
    // Set before startService so the playlist is in place when the manager handles the request.
    Audio627327_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }
  
  /**
   * Builds a row's context menu with the track index as every entry's item id and the group
   * numbers onContextItemSelected switches on. An invalid index gets no menu. Track info is added
   * only when the item exists.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int viewId) {
    if (playlist == null || !playlist.isValidIndex(viewId)) {
        return;
      }
    AudioItem item = playlist.getItem(viewId);
    
    if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
    
    // The ringtone entry is offered only on devices that report phone service.
    if (contextRingtoneEnabled && hasPhoneService()) {
        menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
      }
    if (contextNotificationEnabled) {
        menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
      }
    
    if (contextAlarmEnabled) {
        menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
      }
    
    if (contextShareEnabled) {
        menu.add(4, viewId, 0, R.string.audio_context_menu_share);
      }
    
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    
  }
  
  /**
   * Second step of the system-sound flow: it needs WRITE_EXTERNAL_STORAGE. With the permission
   * granted it sets the sound at once; otherwise it shows a rationale dialog or asks directly, and
   * onRequestPermissionsResult finishes the request. soundId here is the track index that
   * setItemAsSound receives.
   */
  private void requestWriteSettingsPermissionOrStorage(int requestCode, int soundId) {
    pendingRequestCode = requestCode;
    pendingSoundType = soundId;
    
    // Saves the request first so the dialog callbacks and the permission result can finish it
    // later.
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Reads the pending code at click time, which the permission result then
                    // matches against.
                    ActivityCompat.requestPermissions(Audio627327.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                    return;
                  default:
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                    return;
                }
              }
            };
            
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
              }
            };
            
            showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
          } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
          }
      } else {
        // Request codes other than the three sound types do nothing here except clear the pending
        // request.
        switch (requestCode) {
          case SET_AS_RINGTONE_REQUEST_CODE:
            setItemAsSound(soundId, RingtoneManager.TYPE_RINGTONE);
            break;
          case SET_AS_NOTIFICATION_REQUEST_CODE:
            setItemAsSound(soundId, RingtoneManager.TYPE_NOTIFICATION);
            break;
          case SET_AS_ALARM_REQUEST_CODE:
            setItemAsSound(soundId, RingtoneManager.TYPE_ALARM);
            break;
          default:
            ;
          }
        pendingRequestCode = -1;
        pendingSoundType = -1;
      }
  }
  
  /**
   * Finishes the storage permission step: a grant for one of the three codes sets the pending
   * track as that sound type, and a denial does nothing. Other codes go to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case SET_AS_RINGTONE_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
          }
        break;
      case SET_AS_NOTIFICATION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
          }
        break;
      case SET_AS_ALARM_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
          }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared on each path, including denial and unknown codes.
    pendingRequestCode = -1;
    pendingSoundType = -1;
  }
  
  /**
   * Treats a missing TelephonyManager as having phone service; only a device that reports
   * PHONE_TYPE_NONE counts as having none.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return (telephonyManager == null ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }
  
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Checks in order: external storage mounted, playlist present, valid index, item present, not a
   * live stream, and phone service for a ringtone. The first failure shows a toast. A request that
   * passes goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager
   * type.
   */
  private void setItemAsSound(int trackIndex, int soundType) {
    if (!isExternalStorageMounted()) {
        Toast.makeText(this,
                       getString(R.string.unable_to_set_no_external_storage,
                                 getSoundTypeLabel(soundType)),
                       Toast.LENGTH_LONG).show();
        return;
      }
    if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    AudioItem item = null;
    if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
    if (item == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
    
    // Live streams are refused for every sound type, before the phone check.
    if (item.type.isLiveStream()) {
        Toast.makeText(this,
                       getString(R.string.unable_to_set_live_stream,
                                 getSoundTypeLabel(soundType)),
                       Toast.LENGTH_LONG).show();
        return;
      } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }
    
    // The actual setting happens in the service; its result broadcasts reach SetRingtoneReceiver.
    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
    serviceIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
    serviceIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    serviceIntent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(serviceIntent);
  }
  
  /**
   * Maps a RingtoneManager type to its display string. Any other value throws, and the callers
   * here pass only the three types.
   */
  private String getSoundTypeLabel(int ringtoneType) {
    int stringId;
    
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    
    return getString(stringId);
  }
  
  /**
   * Before Android M there is no runtime write-settings check, so this returns true there.
   */
  private boolean canWriteSettings() {
    boolean hasPermission = true;
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        hasPermission = Settings.System.canWrite(this);
      }
    
    return hasPermission;
  }
  
  /**
   * First step of the system-sound flow. A confirm dialog explains the need, and OK opens the
   * system screen for this app's write-settings access, which returns to onActivityResult with
   * MODIFY_SYSTEM_REQUEST_CODE. Cancel or dismissal clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int soundId) {
    pendingRequestCode = requestCode;
    pendingSoundType = soundId;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package: scheme makes the settings screen open on this application's entry.
              intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
            startActivityForResult(intent, MODIFY_SYSTEM_REQUEST_CODE);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingSoundType = -1;
            return;
          default:
            pendingRequestCode = -1;
            pendingSoundType = -1;
            return;
        }
      }
    };
    
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingSoundType = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * The settings screen's result code does not report whether access was granted, so the check is
   * run again. On success the saved request moves on to the storage step; otherwise it is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == MODIFY_SYSTEM_REQUEST_CODE) {
      // Other request codes fall through to the superclass below.
      boolean success = canWriteSettings();
      if (success) {
        if (pendingRequestCode != -1 && pendingSoundType != -1) {
            requestWriteSettingsPermissionOrStorage(pendingRequestCode, pendingSoundType);
          }
      } else {
        pendingRequestCode = -1;
        pendingSoundType = -1;
      }
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Expands the refresh item's action view as a spinner, or records the request in
   * progressWhenReady when the menu has not been created yet.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressWhenReady = false;
      } else {
        progressWhenReady = true;
      }
  }
  
  /**
   * Also clears any recorded request, so a later onCreateOptionsMenu does not start the spinner.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
    
    progressWhenReady = false;
  }
  
  /**
   * Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoView for
   * onPrepareDialog to fill, and closing it clears showingTrackInfo. Cancelling the progress
   * dialog cancels the metadata task.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    
    switch (id) {
      case SHOW_TRACK_INFO_DIALOG:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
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
      case GETTING_TRACK_INFO_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Back on the progress dialog cancels the fetch and removes the dialog, so the next
        // showDialog builds it fresh; with no task running, the dialog is only cancelled.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
              if (metadataTask != null) {
                metadataTask.cancel(true);
                metadataTask = null;
                pendingItem = null;
                removeDialog(GETTING_TRACK_INFO_DIALOG);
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
   * Runs each time a managed dialog is shown. The info dialog is filled from the trackInfo fields,
   * which may have been restored after rotation. The progress dialog starts the metadata fetch for
   * pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    if (id == SHOW_TRACK_INFO_DIALOG) {
        if (showingTrackInfo && trackInfoView != null) {
            View titleHeading = null;
            View contentLine = null;
            TextView contentView = null;
            
            contentView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (contentView != null) {
                // The title section is always shown, with a placeholder when the title is empty.
                // The artist, album, year, stream and description sections are hidden entirely
                // when their text is empty.
                String title = trackInfoTitle;
                if (title == null || title.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                  }
                contentView.setText(title);
              }

            titleHeading = trackInfoView.findViewById(R.id.artist_heading);
            contentLine = trackInfoView.findViewById(R.id.artist_line);
            contentView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Heading, divider line and text are shown or hidden together so no empty heading is
            // left behind.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.VISIBLE);
                  }
                if (contentLine != null) {
                    contentLine.setVisibility(View.VISIBLE);
                  }
                if (contentView != null) {
                    contentView.setText(trackInfoArtist);
                    contentView.setVisibility(View.VISIBLE);
                  }
              } else {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.GONE);
                  }
                if (contentLine != null) {
                    contentLine.setVisibility(View.GONE);
                  }
                if (contentView != null) {
                    contentView.setVisibility(View.GONE);
                  }
              }

            titleHeading = trackInfoView.findViewById(R.id.album_heading);
            contentLine = trackInfoView.findViewById(R.id.album_line);
            contentView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.VISIBLE);
                  }
                if (contentLine != null) {
                    contentLine.setVisibility(View.VISIBLE);
                  }
                if (contentView != null) {
                    contentView.setText(trackInfoAlbum);
                    contentView.setVisibility(View.VISIBLE);
                  }
              } else {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.GONE);
                  }
                if (contentLine != null) {
                    contentLine.setVisibility(View.GONE);
                  }
                if (contentView != null) {
                    contentView.setVisibility(View.GONE);
                  }
              }

            titleHeading = trackInfoView.findViewById(R.id.year_heading);
            contentLine = trackInfoView.findViewById(R.id.year_line);
            contentView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.VISIBLE);
                  }
                if (contentLine != null) {
                    contentLine.setVisibility(View.VISIBLE);
                  }
                if (contentView != null) {
                    contentView.setText(trackInfoYear);
                    contentView.setVisibility(View.VISIBLE);
                  }
              } else {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.GONE);
                  }
                if (contentLine != null) {
                    contentLine.setVisibility(View.GONE);
                  }
                if (contentView != null) {
                    contentView.setVisibility(View.GONE);
                  }
              }

            titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            contentLine = trackInfoView.findViewById(R.id.shoutcast_line);
            contentView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.VISIBLE);
                  }
                if (contentLine != null) {
                    contentLine.setVisibility(View.VISIBLE);
                  }
                if (contentView != null) {
                    contentView.setText(trackInfoShoutcast);
                    contentView.setVisibility(View.VISIBLE);
                  }
              } else {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.GONE);
                  }
                if (contentLine != null) {
                    contentLine.setVisibility(View.GONE);
                  }
                if (contentView != null) {
                    contentView.setVisibility(View.GONE);
                  }
              }

            titleHeading = trackInfoView.findViewById(R.id.description_heading);
            contentLine = trackInfoView.findViewById(R.id.description_line);
            contentView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.VISIBLE);
                  }
                if (contentLine != null) {
                    contentLine.setVisibility(View.VISIBLE);
                  }
                if (contentView != null) {
                    contentView.setText(trackInfoDescription);
                    contentView.setVisibility(View.VISIBLE);
                    
                    // Restore the saved scroll position of the dialog.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its content;
                        // scrolling earlier would be limited by a not-yet-measured height.
                        scrollView.post(new Runnable() {
                          public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                          }
                        });
                      }
                  }
              } else {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.GONE);
                  }
                if (contentLine != null) {
                    contentLine.setVisibility(View.GONE);
                  }
                if (contentView != null) {
                    contentView.setVisibility(View.GONE);
                  }
              }
          }
      } else if (id == GETTING_TRACK_INFO_DIALOG) {
        // Copied into a final local so the callbacks refer to this item even if pendingItem
        // changes while the fetch runs.
        final AudioItem pendingTrackInfoItem = pendingItem;
        if (pendingTrackInfoItem != null) {
            if (pendingTrackInfoItem.type.isLiveStream()) {
                // A stream whose last fetch failed is not fetched again; its dialog opens straight
                // away with only the title and description.
                if (hasChangedHtml(pendingTrackInfoItem.uri)) {
                    MetadataTask.Callbacks communicator = new MetadataTask.Callbacks() {
                      @Override
                      public void onTrackInfoCancelled(TrackInfo2 trackInfo) {
                      }
                      
                      @Override
                      public void onTrackInfoReady(TrackInfo2 trackInfo) {
                          // An empty result records the URI, so reopening info for this stream
                          // skips the network.
                          if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                              lastBadHtml = pendingTrackInfoItem.uri;
                            }
                          showTrackInfo(pendingTrackInfoItem, trackInfo);
                        }
                      };
                    
                    pendingItem = pendingTrackInfoItem;
                    ShoutcastInfoTask streamTask = new ShoutcastInfoTask(communicator);
                    metadataTask = streamTask;
                    streamTask.execute(new String[]{ pendingTrackInfoItem.uri });
                  } else {
                    showTrackInfo(pendingTrackInfoItem, TrackInfo2.empty());
                  }
                return;
              }
            
            pendingItem = pendingTrackInfoItem;
            MetadataTask.Callbacks communicator = new MetadataTask.Callbacks() {
              @Override
              public void onTrackInfoCancelled(TrackInfo2 trackInfo) {
              }
              
              @Override
              public void onTrackInfoReady(TrackInfo2 trackInfo) {
                  showTrackInfo(pendingTrackInfoItem, trackInfo);
                }
              };
            
            // Asset tracks are read through an AssetFileDescriptor. Other non-stream items go to
            // HtmlTrackInfoTask with their URI.
            if (pendingTrackInfoItem.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(communicator);
                metadataTask = assetTask;
                try {
                    String assetPath = pendingTrackInfoItem.uri;
                    // The path is folder + "/" + uri, for example
                    // "Audio627327/playlist_100/track.mp3" for a uri of "track.mp3" when no
                    // playlist is loaded. An empty folder leaves the uri as is.
                    String folder = playlist != null ? playlist.folder : "Audio627327/playlist_100";
                    if (folder != null && !"".equals(folder)) {
                        assetPath = folder + "/" + assetPath;
                      }
                    AssetFileDescriptor fd = getAssets().openFd(assetPath);
                    assetTask.execute(new AssetFileDescriptor[] { fd });
                  } catch (IOException e) {
                    e.printStackTrace();
                    metadataTask = null;
                    pendingItem = null;
                    
                    if (handler != null) {
                        handler.post(new Runnable() {
                          public void run() {
                              removeDialog(GETTING_TRACK_INFO_DIALOG);
                              showTrackInfo(pendingTrackInfoItem, TrackInfo2.empty());
                            }
                          });
                      }
                  }
                return;
              }
            
            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(communicator);
            metadataTask = htmlTask;
            htmlTask.execute(new String[]{pendingTrackInfoItem.uri});
          } else {
            // With no pending item, for example after a restore with nothing in flight, the
            // progress dialog is removed on the next handler turn.
            if (handler != null) {
                handler.post(new Runnable() {
                  public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                  }
                });
              }
          }
      }
  }

  /**
   * Saves the dialog state, refresh flags, expandability and the shown title. The scroll position
   * is taken from the live dialog view only while the info dialog is showing; otherwise the key is
   * skipped and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    
    if (pendingItem != null) {
        state.putParcelable("GettingTrackInfo", pendingItem);
      }
    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            // The field is updated as well, so it matches what was saved.
            trackInfoScrollY = scrollView.getScrollY();
            state.putInt("TrackInfoScrollY", trackInfoScrollY);
          }
      }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    state.putBoolean("NeedRefreshAction", needRefresh);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }
  
  /**
   * Marks a configuration-change restart; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Builds the screen: inflates the controls stub, wires the buttons, sets up the list, restores
   * saved state and reads the autoplay extra on a fresh start. It then gets the playlist either by
   * requesting the playlist manager or by building it here, and finally sets volume keys, ads and
   * theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio627327_activity_title);
    
    // The controls bar is a ViewStub replaced by the music_controls layout; if inflation yields
    // nothing, the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout instead of taking the
        // stub's.
        stub.setInflatedId(View.NO_ID);
        View stubView = stub.inflate();
        if (stubView == null) {
            stub.setVisibility(View.GONE);
          }
      }
    
    if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
      }
    if (playButton != null) {
        playButton.setOnClickListener(this);
      }
    
    if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
      }
    if (pauseButton != null) {
        pauseButton.setOnClickListener(this);
      }

    ImageButton imgBtn = (ImageButton)findViewById(R.id.prev);
    if (imgBtn != null) {
        imgBtn.setOnClickListener(this);
      }
    
    imgBtn = (ImageButton)findViewById(R.id.next);
    if (imgBtn != null) {
        imgBtn.setOnClickListener(this);
      }
    
    imgBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imgBtn != null) {
        imgBtn.setOnClickListener(this);
      }
    
    imgBtn = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imgBtn != null) {
        imgBtn.setOnClickListener(this);
      }
    
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // recyclerView must exist in the layout; several methods use it without a null check.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    
    recyclerView.setLayoutManager(layoutManager);
    
    // Runs once per instance; the value is reused by the share fallbacks.
    if (accentColor == -1) {
        accentColor = AppIconHelper.getAppNameResId(this);
      }
    
    // Set when track info is showing or being fetched.
    boolean trackInfoPending = false;
    // A restored info dialog or in-flight fetch marks track info as pending, which makes a new
    // playlist load ask for a max age of 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
          trackInfoPending = true;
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
      
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh start, so rotation does not replay the track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    
    playPending = false;
    // If the manager is already loading, no second request is sent; the spinner resumes if it is
    // expanding, and the playlist arrives through PlaylistManagerReceiver.
    if (!Audio627327_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio627327_track_types, R.array.Audio627327_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        long maxAge;
        // Max age is 0 when track info is pending, otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms,
        // one day, passed as MAX_AGE_MILLISECS.
        if (showingTrackInfo || trackInfoPending) {
            maxAge = 0;
        } else {
          maxAge = 24 * 60 * 60 * 1000L;
        }
        
        Intent serviceIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.action.LOAD", null,
                                          this, Audio627327_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627327_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
      } else {
        // A non-expandable playlist is built here from the resource arrays, with the saved modes
        // and this class name as id, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio627327/playlist_100";
        Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio627327_track_files, R.array.Audio627327_track_titles, R.array.Audio627327_track_descriptions, R.array.Audio627327_track_types);
        trackExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.id = getClass().getName();
        playlist = trackExpander.build();
        refreshPlaylistView();
      }
    } else {
      // After a restore these flags already came from the saved state, so they are recomputed only
      // on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio627327_track_types, R.array.Audio627327_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio627327_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd();
    
    // The display rotation is recorded once at creation.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    
    if (display != null) {
        rotation = display.getRotation();
    }
    
    // Theme-derived tints are applied first; onToolbarSwatchReady may replace them later.
    applyThemeColors(-1);
  }
  
  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument;
   * dismissing by back goes to the cancel listener.
   */
  private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(prompt)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create();
    dialog.show();
  }

  /**
   * SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL and any other mode
   * reset the drawable and use the secondary tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
        switch (shuffleMode) {
          case SEQUENTIAL:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
          case SHUFFLE:
            shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
          default:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
      }
  }
  
  /**
   * Sets the mode on our playlist and on the service's playlist, shuffling each when turning
   * shuffle on. The service's playlist is shuffled only if its order differs from ours afterwards,
   * so one shared instance is not shuffled twice. The mode name is persisted and an optional toast
   * shown.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    Playlist servicePlaylist = null;
    
    if (playlist != null) {
        playlist.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
          }
      }
    
    if (audioService != null) {
        servicePlaylist = audioService.getPlaylist();
      }
    
    if (servicePlaylist != null) {
        servicePlaylist.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // With no local playlist the service's playlist is always shuffled.
            if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                servicePlaylist.shuffle();
              }
          }
      }
    
    updateShuffleIndicator(shuffleMode);
    
    // Stored under PLAYLIST_MODE, which readSavedShuffleMode reads back first.
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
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
   * ONE_TRACK gets the repeat-one icon; OFF, ALL_TRACKS and any other mode use the plain repeat
   * icon. ONE_TRACK and ALL_TRACKS end up with the primary tint, the others with the secondary
   * tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
        switch (repeatMode) {
          case OFF:
            repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
          case ONE_TRACK:
            repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
          case ALL_TRACKS:
            repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
          default:
            repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
      }
  }

  /**
   * The service takes the mode through its setter and our playlist through its field; then the
   * indicator, the REPEAT_MODE preference and the optional toast follow.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
        audioService.setRepeatMode(repeatMode);
      }
    
    if (playlist != null) {
        playlist.repeatMode = repeatMode;
      }
    
    updateRepeatIndicator(repeatMode);
    
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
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
   * The saved preference wins. Because readSavedShuffleMode defaults to SEQUENTIAL when nothing is
   * stored, the playlist and service values are consulted only when no preferences object is
   * returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode result = readSavedShuffleMode();
    
    if (result == null) {
        if (playlist != null) {
            result = playlist.shuffleMode;
          } else {
            if (audioService != null) {
                result = audioService.getShuffleMode();
              } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
              }
          }
      }
    
    return result;
  }

  /**
   * The stored text must be a ShuffleMode constant name; Enum.valueOf throws for anything else.
   */
  private Playlist.ShuffleMode readSavedShuffleMode() {
    Playlist.ShuffleMode result = null;
    
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
        // A missing key yields SEQUENTIAL.
        String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        result = Playlist.ShuffleMode.valueOf(mode);
      }
    
    return result;
  }

  /**
   * Same precedence as getShuffleMode: the saved REPEAT_MODE, defaulting to OFF, comes before the
   * playlist and then the service.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode result = readSavedRepeatMode();
    
    if (result == null) {
        if (playlist != null) {
            result = playlist.repeatMode;
          } else {
            if (audioService != null) {
                result = audioService.getRepeatMode();
              } else {
                result = Playlist.RepeatMode.OFF;
              }
          }
      }
    
    return result;
  }
  
  /**
   * Empty messages are ignored; other messages reuse the single Toast created here.
   */
  private void showToast(String message) {
    if (message == null || message.length() == 0) {
        return;
      }
    if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
    if (toast != null) {
        toast.setText(message);
        toast.show();
      }
  }

  /**
   * The stored text must be a RepeatMode constant name; a missing key yields OFF.
   */
  private Playlist.RepeatMode readSavedRepeatMode() {
    Playlist.RepeatMode result = null;
    
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
        String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        result = Playlist.RepeatMode.valueOf(mode);
      }
    
    return result;
  }

  /**
   * True for any non-null URL except the last one whose fetch came back empty. For example, with
   * lastBadHtml null, every non-null URL returns true.
   */
  private boolean hasChangedHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }
  
  /**
   * Clears the fetch state at once, then on the handler's thread removes the progress dialog,
   * fills the trackInfo fields and shows the info dialog. Artist, album and year are set empty
   * here, so those sections stay hidden.
   */
  private void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo2 trackInfo) {
    metadataTask = null;
    pendingItem = null;
    
    // Posting lets metadata callbacks from any thread end up running the dialog work on the
    // handler's thread.
    if (handler != null) {
        handler.post(new Runnable() {
          public void run() {
            removeDialog(GETTING_TRACK_INFO_DIALOG);
            
            String title = "";
            String name = "";
            String artist = "";
            String album = "";
            String year = "";
            String shoutcast = "";
            
            // An empty or null result leaves only the item's title, with no stream section.
            if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                String lineSeparator = System.getProperty("line.separator");
                
                title = trackInfoItem.title;
                name = trackInfo.getSongTitle();
                if (name.length() > 0) {
                  title += lineSeparator + lineSeparator + trackInfo.getSongTitle();
                }
                
                // A nonzero status shows the online text, zero shows the offline text.
                int station = trackInfo.status != 0?
                  R.string.metadata_status_online :
                  R.string.metadata_status_offline;
                
                // Stream details become five lines: status, current and unique listeners, peak,
                // maximum and bitrate, joined by the platform line separator. A song title, when
                // present, goes two line breaks under the item title.
                shoutcast = getString(station) + lineSeparator +
                  getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                  getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) + lineSeparator +
                  getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) + lineSeparator +
                  getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
            } else {
              title = trackInfoItem.title;
            }

            // trackInfoScrollY is reset so a newly opened dialog starts at the top; only a
            // restored dialog scrolls back.
            trackInfoTitle = title;
            trackInfoShoutcast = shoutcast;
            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year;
            trackInfoDescription = trackInfoItem.description;
            trackInfoScrollY = 0;
            
            showingTrackInfo = true;
            showDialog(SHOW_TRACK_INFO_DIALOG);
            
            hasChangedHtml(trackInfoItem.uri);
          }
        });
      }
  }

  /**
   * Binds the playback service unless a bind is already bound or requested. Starts and binds the
   * cache service, so it keeps running after onStop unbinds. Registers the three receivers once
   * each.
   */
  @Override
  public void onStart() {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // The START intent is used only for binding, so the playback service is not started by this
    // call.
    if (!serviceBound && !bindRequested) {
        bindRequested = true;
        Intent myIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, Audio627327.this, AudioService.class);
        myIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
        
        bindService(myIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    // startService before bindService keeps the cache service alive beyond the binding.
    if (!cacheBound) {
        Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, Audio627327.this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
      }
    
    if (audioReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
        intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
        intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
        intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
        audioReceiver = new AudioServiceReceiver();
        if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
          }
      }
    
    if (ringtoneReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
        intentFilter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
          }
      }
    
    // This receiver stays registered until onDestroy, unlike the other two, which onStop removes.
    if (playlistReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
          }
      }
    
    updatePlaybackUi();
  }

  /**
   * Looks up the seek bar again on every call. While the service holds this playlist, the bar is
   * enabled, its maximum, position, times and title come from the service once prepared, progress
   * polling starts during playback and user drags seek. Otherwise every control is reset to its
   * idle state.
   */
  private void updatePlaybackUi() {
    
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    
    if (seekBar != null) {
        // Not prepared yet: the bar is enabled but its progress stays at 0 until a later refresh.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                
                // The service's text replaces the title only when no title is shown or it reads
                // no_track, so a message already shown, such as an error, is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                  }

                // -1 from the service means no position or duration, shown as 0:00.
                int pos = audioService.getPosition();
                if(pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                  } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                  }
                
                duration = audioService.getDuration();
                if(duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                  } else {
                    setTotalTime("0:00");
                  }
                
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                  }
                
              } else {
                seekBar.setProgress(0);
              }
            
            // A fresh listener is attached on each refresh. Only user drags are acted on; progress
            // set by code does not seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar, int progress,
                                            boolean fromUser) {
                // The time text follows the drag even when the service is not seeking.
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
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
            
            updatePlayPauseButtons(audioService.isPlaying());
          } else {
            // Idle state: disabled bar, play button, zero times, no_track title, no blinking and
            // redrawn rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
          }
      }
  }
  
  /**
   * Caches the view once it is found; onStop does not clear this one.
   */
  private void setCurrentTime(String timeValue) {
    if (currentTimeView == null) {
        currentTimeView = (TextView)findViewById(R.id.time_current);
      }
    if (currentTimeView != null) {
        currentTimeView.setText(timeValue);
      }
  }
  
  private void setTotalTime(String timeValue) {
    if (totalTimeView == null) {
        totalTimeView = (TextView)findViewById(R.id.time_total);
      }
    if (totalTimeView != null) {
        totalTimeView.setText(timeValue);
      }
  }
  
  /**
   * statusText is updated even when the view cannot be found, so the text is still saved and
   * restored.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
        titleView = (TextView)findViewById(R.id.track_title);
      }
    if (titleView != null) {
        titleView.setText(title);
      }
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    
    // Ads are refreshed on restart only for an expandable playlist.
    if (playlistExpandable) {
        AdManager.refresh();
      }
  }
  
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The list position is saved on each pause so restoreListIndex can scroll back.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    
    retainingConfig = false;
  }
  
  /**
   * Tears down what onStart set up: saves an expandable playlist unless a save is already running,
   * cancels the cache sync, unbinds both services and unregisters the playback and ringtone
   * receivers. Clearing bindRequested lets the next onStart bind again.
   */
  @Override
  public void onStop() {
    super.onStop();
    
    // Built-in playlists are not saved, since onCreate rebuilds them from resources.
    if (playlistExpandable &&
        !Audio627327_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    
    // The task is cancelled before unbinding so the pass stops touching the cache service.
    if (cacheTask != null) {
        cacheTask.cancel(true);
        cacheTask = null;
      }
    
    if (serviceBound) {
        unbindService(audioConnection);
        serviceBound = false;
        bindRequested = false;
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
    
    // These views are looked up again on the next use.
    titleView = null;
    
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * -1 means no swatch colour, which leaves the controls background unchanged; the text colour is
   * applied either way, and -1 there falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
    int selectedColor = swatchColor;
    
    // The bar is found by the music_controls id that the inflated stub layout keeps.
    if (selectedColor != -1) {
        toolbarColor = selectedColor;
        LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
        if (llayout != null) {
            llayout.setBackgroundColor(toolbarColor);
          }
      }
    
    applyThemeColors(primaryTextColor);
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    
    findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd();
  }
  
  /**
   * Cancels any metadata fetch and unregisters the playlist receiver, which onStop left
   * registered, then drops the service reference.
   */
  @Override
  public void onDestroy() {
    if (metadataTask != null) {
        metadataTask.cancel(true);
        metadataTask = null;
      }
    pendingItem = null;
    
    // Unregistered here rather than in onStop so playlist replies arriving while stopped still
    // update the playlist.
    if (playlistReceiver != null) {
        broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
      }
    
    audioService = null;
    
    super.onDestroy();
  }
  
  /**
   * Refresh, goto and share report themselves handled, and so does stop; a repeat choice is
   * handled only when a playlist exists. Shuffle choices return false, so the superclass also sees
   * them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = false;
    
    if (id == R.id.refresh) {
        // The scroll position is saved before the playlist is rebuilt.
        saveListState();

        openPlaylistManager();        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        handled = true;
      }
    else if (id == R.id.shuffle_mode_off) {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      }
    else if (id == R.id.shuffle_mode_on) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      }
    else if (id == R.id.repeat_mode_off) {
        // Without a playlist the repeat choice is not applied and the superclass gets the item.
        handled = playlist != null;
        if (handled) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
          }
      }
    else if (id == R.id.repeat_mode_single) {
        handled = playlist != null;
        if (handled) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          }
      }
    else if (id == R.id.repeat_mode_all) {
        handled = playlist != null;
        if (handled) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          }
      }
    else if (id == R.id.goto_current_track) {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
      }
    else if (id == R.id.share) {
        // With a prepared service, the message uses the now-playing text unless it is empty or
        // no_track, plus the URI of a remote item. Otherwise the playlist's current item is
        // described. An empty result falls back to the app name.
        String message = "";
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null &&
                title.length() > 0 &&
                !title.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, title);
              }
            
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
                if (message.length() > 0) {
                    message += " ";
                  }
                message += currentItem.uri;
              }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // describeTrack wraps its text in the listening_to string, so this branch never leaves
            // the message empty.
            message = describeTrack(playlist.getCurrentItem());
          }
        if (message.length() == 0) {
            message = getString(R.string.listening_to, AppIconHelper.getAppName(this, accentColor));
          }
        
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
        handled = true;
      }
    else if (id == R.id.stop) {
        if (audioService != null) {
            Intent serviceIntent =
              new Intent(audioService.getStopAction(), null, Audio627327.this, audioService.getClass());
            startService(serviceIntent);
          }
        handled = true;
      }
    
    return handled || super.onOptionsItemSelected(item);
  }
  
  /**
   * Seeds the manager with an empty playlist carrying the name, kind, saved modes and this class
   * name as id, then asks it to expand that playlist from the resource arrays and save it as JSON.
   * The reply reaches PlaylistManagerReceiver, and the spinner runs until then.
   */
  private void openPlaylistManager() {
      Intent serviceIntent =
        new Intent("com.mivorio.dev653868.app1073537.Audio627327.PlaylistManager.action.EXPAND", null,
                   getApplicationContext(), Audio627327_PlaylistManager.class);
      // The seed must be published before startService so the manager finds it when it handles
      // EXPAND.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Audio627327/playlist_100";
      expander.kind = Playlist.PlaylistKind.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.id = getClass().getName();
      Playlist newPlaylist = expander.build();
      Audio627327_PlaylistManager.setCurrentPlaylist(newPlaylist);
      
      serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627327_track_files);
      serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627327_track_titles);
      serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627327_track_descriptions);
      serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627327_track_types);
      serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627327_playlist.json");
      // Saving is delegated to the manager after expansion, which is why the EXPANDED handler does
      // not save.
      serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(serviceIntent);
      startRefreshAnimation();
  }
  
  /**
   * Builds "title (artist, album, year)" using only the parts present, then adds the URI for
   * remote items, and wraps the result in listening_to. For example, title "Song", artist "A",
   * year "1999" gives "Song (A, 1999)". An item without a title uses its URI alone.
   */
  private String describeTrack(AudioItem item) {
    String result = "";
    
    if (item != null && item.title != null && item.title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        result += item.title;
        // The parentheses appear only when at least one of artist, album or year is present.
        if (hasArtist || hasAlbum || hasYear) {
            result += " (";
            
            if (hasArtist) {
                result += artist;
                if (hasAlbum) {
                  result += ", " + album;
                  if (hasYear) {
                  result += ", " + year;
                    }
                } else if (hasYear) {
                  result += ", " + year;
                }
              } else if (hasAlbum) {
                result += album;
                if (hasYear) {
                    result += ", " + year;
                  }
              } else if (hasYear) {
                result += year;
              }
            result += ")";
          }
        // Remote items add their URI after a space, so the receiver can open the stream.
        if (item.isRemote()) {
            if (result.length() > 0) {
                result += " ";
              }
            result += item.uri;
          }
      } else if (item != null && item.uri != null && item.uri.length() > 0) {
        result = item.uri;
      }
    
    // The formatted string is returned even when the text is empty, for example for a null item.
    return getString(R.string.listening_to, result);
  }
  
  /**
   * Moves the local cursor, then asks the service to play the index, but only when the adapter has
   * an item there and the service is bound. The service takes this playlist first, so its index
   * refers to the same list.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
        playlist.setCurrentIndex(trackIndex);
      }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    PlaylistAdapter podcastAdapter = (PlaylistAdapter)adapter;
    // The item is read from the adapter, so an index outside it yields null and nothing is played.
    AudioItem item = podcastAdapter != null ? podcastAdapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio627327.this, audioService.getClass());

        serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
        startService(serviceIntent);
        titleView = null;
        // If the service is not yet bound, the play intent is also used to bind, and
        // onServiceConnected refreshes the UI; otherwise it is refreshed at once.
        if (!serviceBound) {
            bindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
          } else {
            updatePlaybackUi();
          }
      }
  }
}
