/*
 * Runs a music-player screen. It lists the audio items of a playlist in a RecyclerView and mirrors
 * a bound AudioService in a control bar with a seek bar, times, a title, play/pause buttons and
 * shuffle and repeat indicators. User actions reach the service as started-service intents. The
 * playlist is built directly from resource arrays, or, when it is expandable, loaded and expanded
 * by Audio627314_PlaylistManager, whose local broadcasts replace the playlist field and push it
 * back into the service. onStart binds the player and cache services and registers the receivers;
 * onStop saves state, unbinds both services and unregisters two of the receivers, so service and
 * view references are reliable only between those calls. Long-press menu groups route a row
 * position into track-info lookups, cache downloads, ringtone setting behind permission checks,
 * sharing and per-row playback control, and shuffle and repeat modes are read first from a private
 * preferences file.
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
import android.graphics.Color;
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
 * Implements the click listener for the control-bar buttons and the adapter's item-click and
 * context-menu callbacks, so PlaylistAdapter reports row taps and long-press menu creation back to
 * this activity with the row position.
 */
public class Audio627314 extends MivorioActivity implements View.OnClickListener,
                                                         PlaylistAdapter.ItemClickListener,
                                                         PlaylistAdapter.ContextMenuListener
{
    /**
     * Each receiver is created and registered in onStart only while its field is null, and set
     * back to null after it is unregistered, so a non-null field means the receiver is currently
     * registered with localBroadcastManager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Unlike the audio and ringtone receivers, this one is unregistered only in onDestroy, so
     * playlist-manager broadcasts keep updating the playlist field while the activity is stopped
     * in the background.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the background pass started each time the cache service connects; onStop cancels it
     * and clears the field so a stopped activity does not keep reconciling cache entries.
     */
    private CacheRefreshTask cacheTask;

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable delegates to
     * it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Inflated once when dialog 2 is first created and kept, because onPrepareDialog fills its
     * fields before each showing and onSaveInstanceState reads the scroll position from it.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the description area in the info dialog. It is captured in
     * onSaveInstanceState, restored in onCreate and reapplied after the dialog is prepared, and
     * showTrackInfoDialog resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold what the info dialog displays; showTrackInfoDialog fills them
     * and they are saved and restored across recreation, so the dialog can be rebuilt without
     * repeating the lookup. A null or empty value hides the matching row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfoDialog until the dialog is closed with OK or cancelled. onCreate also
     * uses it to choose a max age of 0 for the playlist load request.
     */
    boolean showingTrackInfo;

    /**
     * Running metadata lookup for pendingItem. It is cleared when a result is delivered, when the
     * progress dialog is cancelled, or in onDestroy, and it is the object that cancellation acts
     * on.
     */
    MetadataTask pendingTask;
    /**
     * Item whose info is being fetched. The context menu sets it before showDialog(3), and
     * onSaveInstanceState stores it as a Parcelable so a recreated activity shows the progress
     * dialog and starts the lookup again.
     */
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose lookup gave no info. While a request is for this same URI,
     * onPrepareDialog skips the network and shows empty info. Declared volatile so a write made on
     * one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track type and file arrays describe a playlist that the playlist manager must
     * expand. It decides whether the list is loaded through the manager, saved in onStop and
     * refreshed with AdManager in onRestart, and it is preserved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next refreshList or player connection plays index 0 (if the player state
     * allows it there) and then clears the flag.
     */
    private boolean autoPlayFirst;
    /**
     * Set when non-configuration state is retained during a configuration change and cleared again
     * in onPause.
     */
    private boolean configChanging;

    /**
     * Found in onCreate and dereferenced directly by many handlers, so the audio_main layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view is expanded as a progress indicator. It is null when the
     * menu has not been built yet or the refresh action was removed because the playlist is not
     * expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu starts the animation once the item is available, and the flag is saved
     * across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * restored from saved state on recreation.
     */
    private boolean needRefreshAction;

    /**
     * -1 means not resolved yet; onCreate fills it from AppIconHelper, and the share fallbacks
     * pass it to getAppName.
     */
    int themeIndex = -1;

    /**
     * Last non-white toolbar swatch color, applied as the control bar background.
     */
    private int toolbarColor;
    /**
     * Last text written to the title view. Handlers compare it with the no-track string to decide
     * whether service updates may overwrite it, and it is saved and restored with the instance
     * state.
     */
    private String statusText;

    /**
     * Both services come from binder callbacks in the ServiceConnections; each field is null until
     * its connection's callback has run.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Remember the requested sound kind (1 ringtone, 2 notification, 3 alarm, which are the same
     * numbers as the context-menu group ids and the permission request codes) and the row, across
     * a permission round trip; -1 means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * List shown in the RecyclerView. It is replaced when the manager broadcasts a loaded or
     * expanded list, or by the service's own instance when the player already holds the same
     * playlist on connection.
     */
    private Playlist playlist;

    private CacheSession playlistLoader;
    /**
     * True between the cache connection's connect callback and onStop or a disconnect; onStart
     * starts and binds the cache service only while it is false.
     */
    private boolean cacheBound;

    /**
     * One Toast reused by showToast, so quick mode toggles replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * View references are looked up lazily on first use; onStop nulls the title view and seek bar
     * so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for play, pause, prev, next, the title and both times, and for an active shuffle or
     * repeat indicator. applyThemeColors replaces the initial value during onCreate.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from the
     * toolbar theme's secondary text color, or copies primaryColor when no theme resolves.
     */
    private int accentColor = -536870913;

    /**
     * serviceBound turns true only in the player connection callback. bindRequested stops onStart
     * from binding a second time while a bind is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag gates one context-menu entry: it is checked both when the entry is added and again
     * when the entry is selected. All start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Chooses between pinning the share item to the toolbar and removing it from the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Toggled on every blink tick to switch the current-time view between visible and invisible
     * while playback is paused.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread, where dialogs are shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * and reset by refreshList or by the player connection, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Records the text in statusText even when no view is found, so later comparisons and the
     * saved state still see it. The view is looked up again when the cached reference is null,
     * which is the case after onStop.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    /**
     * Looks the current-time view up once and caches it; if the layout has no such view the text
     * is dropped.
     */
    private void setCurrentTime(final String s)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(final String s)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    /**
     * Applies player broadcasts to the control bar. State changes set the buttons, the seek bar
     * and blinking; position updates move the seek bar; now-playing text and error messages
     * replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback started from another list cannot overwrite this control bar.
            if(!isPlaylistPlaying()) return;
            if("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the state extra is absent.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state)
                {
                    // Stopped rewinds the bar to 0:00, shows the play button and stops blinking.
                    // The title is blanked unless it already shows the no-track text, which stays
                    // in place.
                    case Stopped:
                    {
                        if(seekBar == null)
                        {
                            // onStop nulls seekBar, so it is looked up again before it is reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // A full refresh reloads duration, position and title and restarts the
                    // one-second progress updates before the buttons are switched.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused keeps the last position and starts blinking the current-time view to
                    // mark the pause; updatePlayPauseButtons(false) brings back the play button.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    // While preparing, the new track's text and the pause button appear at once,
                    // before any duration is known, and the displayed position is rewound to 0:00.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                }
                // Rows reflect the playing state, so the whole list is rebound after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlaybackUi takes from getDuration, and TimeFormatter renders it in
                    // the same style as the 0:00 default.
                    int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formatted = TimeFormatter.format(position);
                    setCurrentTime(formatted);
                }
            }
            else if("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked instead when
                // the player is stopped and the title shows something other than that string, so a
                // stopped player does not bring back an old track name.
                if(text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null &&
                                 audioService.getState() == AudioService.PlaybackState.Stopped &&
                                 statusText != null &&
                                 !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action))
            {
                // Errors replace the title; a broadcast without a message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                if(error != null)
                {
                    setTrackTitle(error);
                }
            }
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
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the shown
     * playlist and is pushed to the service. A not-loaded result starts an expansion. An expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old shown list. A service holding no list also counts, so the new
                // list gets installed there too.
                boolean wasPlaying = audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap and written onto the loaded list, so the user's
                // current shuffle and repeat choices win over whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through a static accessor rather than the
                // broadcast intent, so the list is fetched here right after the broadcast arrives.
                Playlist loaded = Audio627314_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithService runs before the adapter is rebound, so the current index
                    // carried over from the service is already set when the rows are drawn.
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager with the modes just applied.
                    savePlaylist();
                    // If the service was on this playlist, or had none, it gets the new instance,
                    // so skip and rewind follow the refreshed items.
                    if(wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused player on this playlist restarts the blinking time, because the
                    // playing branch of refreshPlaybackUi does not start blinking by itself.
                    if(audioService != null && isPlaylistPlaying() &&
                       (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list is available, so an expansion from the resource arrays is
                // requested; its PLAYLIST_EXPANDED result is handled by the next branch.
                expandPlaylist();
            }
            else if("com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as PLAYLIST_LOADED, but without saving, because expandPlaylist asks
                // the manager to save after expanding, and without the playback refresh and blink
                // restart.
                boolean wasPlaying = audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio627314_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list came back, so the spinner stops after every expansion
                // result.
                stopRefreshAnimation();
            }
            else if("com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String json = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if(json != null)
                {
                    // The status extra carries a PlaylistStatus constant name, and valueOf throws
                    // if it names none. Only ERROR_EXPANDING triggers an action, which is stopping
                    // the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(json);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Installs newPlaylist in the service. When the service plays a different instance of the same
     * playlist, its current track and player state are carried over first, so replacing the shown
     * list keeps the playing position. If the service holds an unrelated list, nothing is changed.
     */
    private void syncWithService(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                // The match check is against the old shown list, not newPlaylist. When they match,
                // the index search is skipped and only the player state is copied.
                if(!servicePlaylist.matches(playlist))
                {
                    // An unrelated playlist in the service is left alone; returning here also
                    // skips setPlaylist below.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept only if its item there is still the item the
                    // service reports as current. Otherwise that item is searched in the new list,
                    // first with indexOf, then by URI. Example: service index 3 no longer holds
                    // current track X, and X sits at 5 in newPlaylist, so the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                             audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // -1 or any index outside the new list leaves the new list's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carry the service's player state over to the new playlist
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so an idle service receives the shown
            // list here.
            audioService.setPlaylist(newPlaylist);
            // Every setPlaylist call in this class is followed by resetting startIndex to 0.
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the first visible row and the current track, which restoreListScroll uses the next
        // time the list is rebuilt.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Turns control-bar taps into service actions. Prev and next move the player when it holds
     * this playlist, and otherwise only move the shown list's selection.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();
            if(id == R.id.play)
            {
                // Play installs the shown list in the service and then sends the play action with
                // the list's current index, or 0 without a list. Nothing happens before the
                // service is bound.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Actions are delivered with startService rather than through the binding, so
                    // the service becomes started and stays alive after the activity unbinds in
                    // onStop.
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                // Pause and stop act on whatever the service is playing, without checking that it
                // is this playlist.
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev)
            {
                // When the player holds another list or none, previous only moves the highlighted
                // row locally and no audio starts; the rows are redrawn to show the new selection.
                if(isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                if(isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        // MANUAL is passed as the advance reason because the user pressed next.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast confirming the
                // new state.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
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
     * The item id carries the row position and the group id chooses the action, as set up in
     * onCreateItemContextMenu. An id of -1, or an unknown group, falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId())
        {
            // Groups 1 to 3 set the row as ringtone, notification or alarm sound. Without
            // WRITE_SETTINGS the user is first sent to the system settings screen, and the request
            // is remembered in pendingType and pendingTrackIndex.
            case 1:
            {
                if(ringtoneMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        setMediaWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2:
            {
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        setMediaWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3:
            {
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        setMediaWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Share sends the row's title, album, artist and year, plus the URI of a remote item,
            // as plain text through ACTION_SEND. A missing item or playlist shows an error toast
            // instead.
            case 4:
            {
                if(shareMenuEnabled)
                {
                    Intent intent = null;
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            String status = buildNowPlayingText(audioItem);
                            if(status.length() == 0)
                            {
                                status = getString(R.string.listening_to, AppIconHelper.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Track info parks the item in pendingItem and shows the progress dialog;
            // onPrepareDialog then starts the lookup that fits the item.
            case 6:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download-then-play skips live streams and items that are not cacheable. A
            // PendingIntent that plays this row is handed to the cache service together with the
            // download request, with autoplay set.
            case 11:
            {
                if(playlist == null)
                {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                {
                    break;
                }
                Intent intent = null;
                // Each PendingIntent gets a fresh request code, because with flags 0 the platform
                // returns an existing PendingIntent whose intent matches in action and component,
                // carrying the old extras, for example an earlier track index.
                int requestCode = IdGenerator.next();
                PendingIntent service = null;

                // Start basic play intent
                Playlist plLocal = playlist;
                String trackTitle = audioItem.title;

                // Play Intent
                Intent play = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this,
                                         AudioService.class);
                play.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
                play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                if(plLocal != null)
                {
                    // Besides the track index, the play intent carries the playlist id, the
                    // manager's action prefix, the title when one exists and a PendingIntent that
                    // loads the saved playlist file.
                    play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", plLocal.id);
                }
                play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX",
                              Audio627314_PlaylistManager.getActionPrefix());
                if(trackTitle != null && !trackTitle.isEmpty())
                {
                    play.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", trackTitle);
                }

                // Playlist load intent
                Intent plmLocal = Audio627314_PlaylistManager.buildLoadIntent(this, "Audio627314_playlist.json");
                int loadRequestCode = IdGenerator.next();
                PendingIntent plLoad = PendingIntent.getService(this, loadRequestCode, plmLocal, 0);
                play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", plLoad);

                // Auto-play intent
                service = PendingIntent.getService(this, requestCode, play, 0);

                if(service != null)
                {
                    // With the cache service bound the request goes through its method. Otherwise
                    // an explicit DOWNLOAD intent starts the service with the same URI, autoplay
                    // flag and PendingIntent.
                    if(audioCacheService != null)
                    {
                        audioCacheService.downloadItem(audioItem.uri, false, true, service);
                    }
                    else
                    {
                        intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", service);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                else
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                   Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Queue download without autoplay: a direct call when the cache service is bound,
            // otherwise a DOWNLOAD intent with AUTOPLAY false.
            case 12:
            {
                if(playlist == null)
                {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                {
                    break;
                }
                Intent intent = null;
                if(audioCacheService == null)
                {
                    intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null,
                                         getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
                }
                else
                {
                    audioCacheService.queueDownload(audioItem.uri);
                }
                if(intent != null)
                {
                    startService(intent);
                }
                break;
            }
            case 13:
            {
                // Cancelling requires the bound cache service; unlike download and delete there is
                // no intent path.
                if(playlist == null || audioCacheService == null)
                {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Both groups play the selected row the same way a tap does.
            case 14:
            case 15:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause from a row applies only when that row is the current track of the playlist
                // the service holds; otherwise the selection is ignored.
                if(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position))
                {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null,
                                           this, audioService.getClass());
                startService(intent);
                break;
            }
            case 17:
            {
                // Stop from a row has the same guard as pause: the row must be the current track
                // of the service's playlist.
                if(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position))
                {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null,
                                           this, audioService.getClass());
                startService(intent);
                break;
            }
            // Restart: when the row is the playing track the player seeks to 0. In both cases the
            // cache service's stored progress for the row's URI is reset to 0 and the rows are
            // redrawn.
            case 18:
            {
                if(audioService == null || playlist == null)
                {
                    break;
                }
                boolean refresh = false;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                        position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    refresh = true;
                    if(audioCacheService != null)
                    {
                        String url = playlist.getItemUri(position);
                        audioCacheService.setItemProgress(url, 0);
                    }
                }
                else if(audioCacheService != null)
                {
                    String url = playlist.getItemUri(position);
                    audioCacheService.setItemProgress(url, 0);
                    refresh = true;
                }
                if(refresh)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Delete removes the row's cached copy, by direct call when the cache service is
            // bound, otherwise by a DELETE intent.
            case 19:
            {
                if(playlist == null)
                {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem == null)
                {
                    break;
                }
                Intent intent = null;
                if(audioCacheService == null)
                {
                    intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null,
                                         getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                }
                else
                {
                    audioCacheService.deleteItem(audioItem.uri);
                }
                if(intent != null)
                {
                    startService(intent);
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports the item as consumed, including branches that left early
        // without acting.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before anything else, because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio627314_activity_title);

        // The control bar is a ViewStub inflated here. View.NO_ID keeps the id declared in the
        // inflated layout instead of replacing it, so later lookups by control ids find the
        // inflated views.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The control buttons exist only after the stub is inflated, so their listeners are
        // attached after that step.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that item changes do not change the list view's own size, so it can
        // skip requesting a layout of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeIndex == -1)
        {
            themeIndex = AppIconHelper.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        // On recreation the dialog and refresh state is restored before the playlist is loaded,
        // because the load below uses it to choose the refresh age.
        if(savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a lookup was interrupted. It counts as fetching info,
            // which sets the max age of the load request below to 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The launching intent is read only on first creation, so a rotation does not repeat an
        // auto-play request.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager reports a load in progress no new request is sent; its broadcast is
        // expected to update this instance.
        if(Audio627314_PlaylistManager.isLoading(this))
        {
            if(savedInstanceState == null)
            {
                // On first creation the expandable flag is computed from the track type and file
                // arrays; after recreation the saved value is kept.
                playlistExpandable = Playlist.isExpandable(this,
                                   R.array.Audio627314_track_types,
                                   R.array.Audio627314_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for a running expansion. The menu does not exist yet at this
            // point, so startRefreshAnimation only sets progressWhenReady.
            if(Audio627314_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                                 R.array.Audio627314_track_types,
                                 R.array.Audio627314_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Max age of the saved playlist file in milliseconds: 60 * 60 * 1000 * 24 gives
                // 86,400,000, one day. It drops to 0 while track info is shown or being fetched.
                long refreshFreq = 60L * 60L * 1000L * 24;
                if(showingTrackInfo || gettingTrackInfo)
                {
                    refreshFreq = 0L;
                }
                Intent plm = new Intent("com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager.action.LOAD",
                                        null, this, Audio627314_PlaylistManager.class);
                plm.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
                             "Audio627314_playlist.json");
                plm.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS",
                             refreshFreq);
                startService(plm);
            }
            else
            {
                // A non-expandable playlist is built right away from the four resource arrays,
                // with the current modes and the class name as id, and shown immediately.
                Playlist.PlaylistExpander plBuilder = new Playlist.PlaylistExpander(this);
                plBuilder.name = "Audio627314/playlist_72";
                Playlist.PlaylistExpander resBuilder = plBuilder.addTracks(this, R.array.Audio627314_track_files,
                                        R.array.Audio627314_track_titles,
                                        R.array.Audio627314_track_descriptions,
                                        R.array.Audio627314_track_types);
                resBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                resBuilder.shuffleMode = getShuffleMode();
                resBuilder.repeatMode = getRepeatMode();
                // Same id as expandPlaylist assigns, so lists built either way carry the same
                // identity.
                resBuilder.id = getClass().getName();
                playlist = resBuilder.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // As an int, -1 equals Color.WHITE, so this call takes the branch that derives the tint
        // from the toolbar theme's text color until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 2 shows the stored track info and clears showingTrackInfo when closed by OK or
     * cancel. Dialog 3 is an indeterminate progress dialog whose cancel aborts the pending lookup.
     * Managed dialogs are created once and updated in onPrepareDialog before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch(id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView, because onPrepareDialog fills its fields and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                                              .setView(trackInfoView)
                                                              .setPositiveButton(android.R.string.ok,
                                                                 new DialogInterface.OnClickListener()
                                                                 {
                                                                     @Override
                                                                     public void onClick(DialogInterface dialog, int which)
                                                                     {
                                                                         showingTrackInfo = false;
                                                                     }
                                                                 })
                                                              .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                                 {
                                                                     @Override
                                                                     public void onCancel(DialogInterface dialog)
                                                                     {
                                                                         showingTrackInfo = false;
                                                                     }
                                                                 })
                                                              .create();
                break;
            }
            case 3:
            {
                ProgressDialog prog = new ProgressDialog(this);
                result = prog;
                String message = getString(R.string.getting_track_info);
                prog.setMessage(message);
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling acts only while a lookup is pending. removeDialog discards
                        // the managed dialog so the next showDialog(3) creates and prepares a new
                        // one.
                        if(pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                result = super.onCreateDialog(id);
            }
        }
        return result;
    }

    /**
     * Adjusts the inflated menu. The share item is pinned to the toolbar with its icon, or
     * removed. The refresh item is kept only when needRefreshAction is set, and otherwise
     * refreshMenuItem is cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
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
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed becomes visible now that the item can
            // expand.
            if(progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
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

    @Override
    public void onDestroy()
    {
        // Cancels any running metadata lookup, drops the pending item, unregisters the
        // playlist-manager receiver that onStop leaves in place and forgets the service reference.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Row taps play the tapped row. Negative positions, which RecyclerView reports as NO_POSITION,
     * are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if(position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu with the row position as every entry's id and the action as its
     * group id, matching the cases in onContextItemSelected. Positions outside the playlist get no
     * entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when hasPhoneService reports a phone radio.
            if(ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Ids not handled here fall through to the superclass. The shuffle entries leave handled
     * false, so the superclass also receives them after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat choices apply only when a playlist exists; otherwise the id is passed to
                // the superclass.
                if(playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.stop:
            {
                handled = true;
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Share prefers what the service is actually playing: its now-playing text plus the
            // URI of a remote item. Without a prepared player it uses the shown list's current
            // item, and with nothing to describe it shares a message naming the app.
            case R.id.share:
            {
                handled = true;
                String trackTitle = "";
                String status = "";
                if(audioService != null && audioService.isPrepared())
                {
                    trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        status = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote())
                    {
                        if(status.length() > 0)
                        {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    status = buildNowPlayingText(audioItem);
                }
                if(status.length() == 0)
                {
                    status = getString(R.string.listening_to, AppIconHelper.getAppName(this, themeIndex));
                }
                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, status);
                    startActivity(intent);
                }
                break;
            }
            default:
            {
            }
        }
        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Updates managed dialogs before each showing. For 2 it fills the track-info view from the
     * trackInfo* fields, hiding the heading, rule and text of every empty field. For 3 it starts
     * the metadata lookup that fits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                View view;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    // A missing title shows a placeholder string rather than hiding the row.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                      ? trackInfoTitle
                                      : getString(R.string.track_has_no_title));
                }
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    if(view != null) view.setVisibility(View.VISIBLE);
                    view = trackInfoView.findViewById(R.id.artist_line);
                    if(view != null) view.setVisibility(View.VISIBLE);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    if(view != null) view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.artist_line);
                    if(view != null) view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    if(view != null) view.setVisibility(View.GONE);
                }
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    view = trackInfoView.findViewById(R.id.album_heading);
                    if(view != null) view.setVisibility(View.VISIBLE);
                    view = trackInfoView.findViewById(R.id.album_line);
                    if(view != null) view.setVisibility(View.VISIBLE);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    view = trackInfoView.findViewById(R.id.album_heading);
                    if(view != null) view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.album_line);
                    if(view != null) view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if(view != null) view.setVisibility(View.GONE);
                }
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    view = trackInfoView.findViewById(R.id.year_heading);
                    if(view != null) view.setVisibility(View.VISIBLE);
                    view = trackInfoView.findViewById(R.id.year_line);
                    if(view != null) view.setVisibility(View.VISIBLE);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    view = trackInfoView.findViewById(R.id.year_heading);
                    if(view != null) view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.year_line);
                    if(view != null) view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if(view != null) view.setVisibility(View.GONE);
                }
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if(view != null) view.setVisibility(View.VISIBLE);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    if(view != null) view.setVisibility(View.VISIBLE);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if(view != null) view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    if(view != null) view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if(view != null) view.setVisibility(View.GONE);
                }
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    view = trackInfoView.findViewById(R.id.description_heading);
                    if(view != null) view.setVisibility(View.VISIBLE);
                    view = trackInfoView.findViewById(R.id.description_line);
                    if(view != null) view.setVisibility(View.VISIBLE);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new description text is laid
                        // out; ScrollView clamps scrollTo to the current content height, so an
                        // immediate call could stop short.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    view = trackInfoView.findViewById(R.id.description_heading);
                    if(view != null) view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.description_line);
                    if(view != null) view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if(view != null) view.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3)
        {
            // The lookup depends on the item kind: ShoutcastInfoTask for live streams,
            // AssetMetadataTask on an asset file descriptor for asset items, and HtmlTrackInfoTask
            // on the URI for everything else.
            final AudioItem item = pendingItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    // A stream whose previous lookup came back empty is not queried again; the
                    // dialog shows empty info straight away.
                    if(isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        MetadataTask.Callbacks callbacks = new MetadataTask.Callbacks()
                        {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 info)
                            {
                                // A missing result, or the shared empty instance, marks the URI in
                                // lastBadHtml, so the next request for the same stream skips the
                                // lookup.
                                if(info == null || info == TrackInfo2.empty())
                                {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfoDialog(item, info);
                            }
                        };
                        ShoutcastInfoTask htmlTask = new ShoutcastInfoTask(callbacks);
                        pendingTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    MetadataTask.Callbacks callbacks = new MetadataTask.Callbacks()
                    {
                        @Override
                        public void onTrackInfoReady(TrackInfo2 info)
                        {
                            showTrackInfoDialog(item, info);
                        }
                    };
                    if(item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                        pendingTask = assetTask;
                        try
                        {
                            String filePath = item.uri;
                            // Asset paths resolve inside the playlist's folder, or the default
                            // folder when there is no playlist. Example: folder a and uri b.mp3
                            // open a/b.mp3, while an empty folder leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : "Audio627314/playlist_72";
                            if(folder != null && !"".equals(folder))
                            {
                                filePath = folder + "/" + filePath;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch then clears the pending state and opens the
                            // dialog with empty info.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch(IOException iox)
                        {
                            iox.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if(handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfoDialog(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        HtmlTrackInfoTask remoteTask = new HtmlTrackInfoTask(callbacks);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item, for example after the lookup was cancelled, the progress
                // dialog is removed through a post, after this prepare call has returned.
                if(handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null)
            {
                int shuffleMenuId;
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMenuId = R.id.shuffle_mode_off;
                }
                else
                {
                    shuffleMenuId = R.id.shuffle_mode_on;
                }
                MenuItem selectedItem = shuffleMenu.findItem(shuffleMenuId);
                if(selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                    {
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem selectedItem = repeatMenu.findItem(repeatMenuId);
                if(selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types that setMediaWithPermission used as request
        // codes; on a grant, the remembered row is set as that sound.
        switch (requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending state is cleared whatever the outcome, including codes handled by the
        // superclass.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // AdManager.refresh runs on restart only for expandable playlists.
        if(playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        Object dbg = super.onRetainCustomNonConfigurationInstance();
        return dbg;
    }

    /**
     * Saves what is needed to rebuild the info dialogs and the refresh state. The pending item is
     * written only while a lookup runs, so its absence on restore means none was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                // The live offset is read from the view only while the dialog is visible;
                // otherwise the key is not written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once per bind request, starts and binds the cache service,
     * registers any receiver not yet registered, and redraws the control bar from whatever service
     * state is already known.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind between bindService and the connection callback;
        // onStop clears it after unbinding.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if(!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this,
                                            AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after this
            // activity unbinds in onStop.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before a connection callback has run this usually draws the idle state;
        // onServiceConnected refreshes again once the player is available.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds both services, unregisters the audio and ringtone receivers and clears cached views,
     * so onStart can redo each step.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Audio627314_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Cleared so the setters and refreshPlaybackUi look these views up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears progressWhenReady, so a stopped screen does not
        // resume the animation on its own.
        stopRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        String code = "material";
        return activityHelper.isParentReachable(this, code);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A white swatch is not used as the control-bar background, but the text color still retints
     * the controls through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int textPrimary)
    {
        if(primary != Color.WHITE)
        {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textPrimary);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio627314_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    /**
     * Applies a repeat mode wherever it is held: the service, the shown list, the indicator and
     * the player preferences, then shows the optional toast. commit writes before returning, so
     * getRepeatMode sees the new value right away.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if(prefs == null)
        {
        }
        else
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor == null)
            {
            }
            else
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if(toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Reads the saved preference first. Because getString supplies OFF as default, that read
     * yields a mode whenever a preferences object exists, so the playlist and service values are
     * consulted only when none is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if(result != null)
        {
        }
        else if(playlist != null)
        {
            result = playlist.repeatMode;
        }
        else if(audioService != null)
        {
            result = audioService.getRepeatMode();
        }
        else
        {
            result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * OFF and ALL_TRACKS use the same plain repeat icon and differ only by tint, accent versus
     * primary; ONE_TRACK switches to the repeat-one icon with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            int color = accentColor;
            switch(mode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null)
        {
            String repeatPref = prefs.getString("REPEAT_MODE",
                                                Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatPref);
        }
        return result;
    }

    /**
     * Shuffles the shown list, then the service's list only when its order differs from the shown
     * one. When both fields refer to the same Playlist, hasSameOrder holds and the list is
     * shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if(audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if(serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if(playlist != null)
                {
                    boolean shuffle = !serviceList.hasSameOrder(playlist);
                    if(shuffle)
                    {
                        serviceList.shuffle();
                    }
                }
                else
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if(prefs == null)
        {
        }
        else
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor == null)
            {
            }
            else
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if(toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Same lookup order as getRepeatMode: the saved preference with a SEQUENTIAL default, then the
     * playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if(result != null)
        {
        }
        else if(playlist != null)
        {
            result = playlist.shuffleMode;
        }
        else if(audioService != null)
        {
            result = audioService.getShuffleMode();
        }
        else
        {
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * SHUFFLE keeps the current icon and only switches to the primary tint; SEQUENTIAL resets the
     * icon and uses the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
        {
            int color = accentColor;
            switch(mode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = primaryColor;
                    break;
                }
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stored under the PLAYLIST_MODE key; an unknown name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null)
        {
            String shufflePref = prefs.getString("PLAYLIST_MODE",
                                                 Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shufflePref);
        }
        return result;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or row 0 when nothing was
     * saved. It uses the activity's own preferences, not the player file.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * -1 means no row was fully visible, for example an empty list or a row taller than the
     * screen, and is stored as 0. The list's player state and current track are stored next to it.
     */
    private void saveListState()
    {
        if(layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", index);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Yields audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shuffle and repeat modes live in this named private file, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity",
                                                       Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Builds the title followed by album, artist and year in parentheses, listing only the
     * non-empty parts with comma separators, then appends the URI for remote items; with no title
     * the URI is used alone. Example: title T, album A, year Y gives T (A, Y). The result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String status = "";
        if(audioItem != null)
        {
            String title = audioItem.title;
            if(title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if(hasAlbum)
                    {
                        title += album;
                        if(hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if(hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(hasArtist)
                    {
                        title += artist;
                        if(hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                status = title;
                if(audioItem.isRemote())
                {
                    if(status.length() > 0)
                    {
                        status += " ";
                    }
                    status += audioItem.uri;
                }
            }
            else
            {
                String url = audioItem.uri;
                if(url != null && url.length() > 0)
                {
                    status = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then restores
     * the saved scroll and carries out a pending auto-play request once both a playlist and a
     * service exist.
     */
    private void refreshList()
    {
        if(recyclerView == null)
        {
            return;
        }
        if(recyclerView.getAdapter() == null)
        {
            int layoutResId = R.layout.audio_list_row_audio627314;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutResId);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play takes over only an idle player or one paused on a different playlist.
                // In any other state the request is dropped, because the fields are reset either
                // way.
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if(autoPlayFirst)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The list travels to the manager through its static current-playlist slot, which is set just
     * before the SAVE intent starts the service.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager.action.SAVE",
                                   null, this, Audio627314_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
                        "Audio627314_playlist.json");
        Audio627314_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a list built with no tracks, carrying the name, kind, modes and id, plus
     * the ids of the resource arrays to fill it from and a request to save afterwards. The outcome
     * arrives in PlaylistManagerReceiver, and the spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627314.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio627314_PlaylistManager.class);
        Playlist.PlaylistExpander plBuilder = new Playlist.PlaylistExpander(this);
        plBuilder.name = "Audio627314/playlist_72";
        plBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
        plBuilder.shuffleMode = getShuffleMode();
        plBuilder.repeatMode = getRepeatMode();
        plBuilder.id = getClass().getName();
        Playlist expandable = plBuilder.build();
        Audio627314_PlaylistManager.setCurrentPlaylist(expandable);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio627314_track_files);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio627314_track_titles);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio627314_track_descriptions);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio627314_track_types);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
                        "Audio627314_playlist.json");
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * True when the service holds this screen's playlist, whether playing, paused or stopped. It
     * measures ownership of the player, not whether audio is running.
     */
    private boolean isPlaylistPlaying()
    {
        AudioService service = audioService;
        return service != null &&
               playlist != null &&
               playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * Redraws the control bar from the service. With this playlist loaded it sets the seek range,
     * position, times and title, starts the one-second loop while playing and installs the seek
     * listener. Otherwise it shows the idle no-track state.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Service text replaces the title only when the title is missing or still the
                    // placeholder, so an error shown by the receiver stays visible.
                    if(trackTitleView == null ||
                       statusText == null ||
                       statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time = "0:00";
                    int progress = audioService.getPosition();
                    // A position or duration of -1 means unknown and is shown as 0:00.
                    if(progress != -1)
                    {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.format(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    time = "0:00";
                    if(duration != -1)
                    {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);
                    if(audioService.isPlaying())
                    {
                        // Starts the progress loop; progressRunnable reposts itself every second
                        // while the player keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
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
                        // Only user drags seek the player, and only when it holds this playlist,
                        // so setProgress calls from the receiver and the progress loop do not feed
                        // back into seekTo.
                        if(fromUser && audioService != null)
                        {
                            if(isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            String formatted = TimeFormatter.format(progress);
                            setCurrentTime(formatted);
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: disabled seek bar at 0, play button, 0:00 times, the no-track title,
                // no blinking and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last one whose lookup came back empty.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks on disk for the cache service's path of a cached file name; false when the service is
     * unbound or the name is empty.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
               new File(audioCacheService.getItemFilePath(fileName)).exists();
    }

    /**
     * Clears the pending lookup and, on the main thread, replaces the progress dialog with the
     * info dialog. Stream results add the current song title under the item title and a block of
     * status, listener, peak, maximum and bitrate lines. Artist, album and year are always
     * blanked, so those rows stay hidden.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcast = "";
                    if(info != null && info != TrackInfo2.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows offline; any other value shows online.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                                               : R.string.metadata_status_offline) +
                                    separator +
                                    getString(R.string.metadata_current_listeners,
                                              info.currentListeners,
                                              info.uniqueListeners) +
                                    separator +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                    separator +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                                    separator +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Asks for confirmation, then opens the system write-settings screen for this package with
     * request code 50, which onActivityResult handles. Declining or cancelling clears the
     * remembered request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only code 50 is handled here. If the permission is now granted, the remembered request
        // continues, and every result is still passed to the superclass.
        switch(requestCode)
        {
            case 50:
                if(canWriteSettings())
                {
                    if(pendingType != -1 && pendingTrackIndex != -1)
                    {
                        setMediaWithPermission(pendingType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) this setting is granted at install time, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(Audio627314.this);
        }
        return result;
    }

    /**
     * Only PHONE_TYPE_NONE reports false; a missing TelephonyManager counts as having phone
     * service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Expands the refresh item's action view as a spinner when the menu exists. Otherwise it sets
     * progressWhenReady, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation()
    {
        boolean needHandle = true;
        if(refreshMenuItem != null)
        {
            needHandle = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = needHandle;
    }

    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Shows pause instead of play only when asked and the service holds this playlist, so playback
     * of another list leaves the play button visible. Exactly one of the two buttons is visible
     * afterwards.
     */
    private void updatePlayPauseButtons(boolean playVisible)
    {
        boolean playingThis = playVisible && isPlaylistPlaying();

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(playingThis)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(playingThis)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isExternalStorageMounted()
    {
        boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return result;
    }

    /**
     * WHITE as input means the toolbar text color is not known, so it is read from the toolbar
     * theme; without that theme primaryColor keeps its previous value. accentColor is the theme's
     * secondary text color, or primaryColor without a theme. The main controls and times take the
     * primary tint, shuffle and repeat the accent.
     */
    private void applyThemeColors(int textPrimary)
    {
        if(textPrimary == Color.WHITE)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0)
            {
                textPrimary = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                primaryColor = textPrimary;
            }
        }
        else
        {
            primaryColor = textPrimary;
        }
        accentColor = primaryColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(id != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, id), primaryColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if(view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if(view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Theming color changes of player controls
        TextView title = (TextView) findViewById(R.id.track_title);
        if(title != null)
        {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if(time != null)
        {
            time.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if(view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if(view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if(view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        title = (TextView) findViewById(R.id.time_total);
        if(title != null)
        {
            title.setTextColor(primaryColor);
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. When it is granted the sound is set at
     * once. Otherwise the permission is requested with the sound type as request code, after a
     * rationale dialog when the platform says one is due. The remembered request is cleared on
     * refusal or once the sound is started.
     */
    private void setMediaWithPermission(int type, int position)
    {
        pendingType = type;
        pendingTrackIndex = position;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType doubles as the request code, so
                                // onRequestPermissionsResult can map 1, 2 and 3 back to ringtone,
                                // notification and alarm.
                                ActivityCompat.requestPermissions(Audio627314.this,
                                                                new String[]{
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else
        {
            switch(type)
            {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Validates before delegating to SetRingtoneService: external storage must be mounted, the
     * index valid, the item not a live stream, and a ringtone needs phone service. The item, the
     * playlist folder and the RingtoneManager type go to the service in the intent.
     */
    private void startSetRingtone(int position, int type)
    {
        AudioItem audioItem = null;
        if(!isExternalStorageMounted())
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else if(playlist != null)
        {
            if(playlist.isValidIndex(position))
            {
                audioItem = playlist.getItem(position);
            }
            if(audioItem != null)
            {
                {
                    if(audioItem.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                    intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int stringId = -1;
        String result;
        switch(type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                stringId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                stringId = R.string.ringtone;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        result = getString(stringId);
        return result;
    }

    /**
     * If the time view is known, the blink timer is stopped and the time is made visible again.
     */
    private void stopBlink()
    {
        if(blinker != null)
        {
            if(currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Selects the index in the shown list. If the adapter has an item there and the service is
     * known, it installs the list with autoplay off and sends the play action for that index.
     * Without an active binding it binds again with the same intent; otherwise the bar is redrawn
     * at once.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the title view to be looked up again on the next update.
            trackTitleView = null;
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * One listener serves OK and Cancel and tells them apart by its which argument; cancelling by
     * back or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                          .setPositiveButton(android.R.string.ok, listener)
                                          .setNegativeButton(android.R.string.cancel, listener)
                                          .setOnCancelListener(onCancelListener)
                                          .create()
                                          .show();
    }

    /**
     * Ignores null or empty text and reuses the single toast so the newest message replaces the
     * previous one.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with the
     * player. Complete entries whose file is gone become incomplete, DOWNLOADED entries become
     * complete or reset to NONE, queued items are queued again when auto-download is on, and stale
     * PLAYING or STREAMING marks are stopped. It returns whether anything changed.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute; the worker thread reads the activity's
         * fields through it.
         */
        Audio627314 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean result = false;
            Playlist list = activity.playlist;
            if(list != null && activity.audioCacheService != null)
            {
                CacheItem item;
                AudioItem audioItem;
                String url;
                boolean caching = CacheSettings.isCacheAvailable();
                boolean queuing = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null)
                {
                    final boolean samePlaylist = list.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, an empty AudioItem is compared against
                    // instead, so no row counts as the current track.
                    AudioItem empty = samePlaylist ? activity.audioService.getCurrentItem()
                                                   : AudioItem.empty();
                    int count = list.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        audioItem = list.getItem(i);
                        if(audioItem == null)
                        {
                            continue;
                        }
                        url = audioItem.uri;
                        boolean currentTrack = audioItem.isSameAs(empty);
                        if(activity.audioCacheService.hasItem(url))
                        {
                            item = activity.audioCacheService.getItem(url);
                            if(item.complete)
                            {
                                // A complete entry stays complete only when caching is available
                                // and its file is still on disk.
                                if(!(caching && activity.cachedFileExists(item.fileName)))
                                {
                                    activity.audioCacheService.setItemComplete(url, false);
                                    result = true;
                                }
                            }
                            else if(item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if(caching && activity.cachedFileExists(item.fileName))
                                {
                                    activity.audioCacheService.setItemComplete(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // Queued items are queued again only when auto-download is enabled and
                            // the item is cacheable and not a live stream.
                            if(queuing && state == CacheItem.CacheState.QUEUED)
                            {
                                if(audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if(state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                            {
                                // Only the current track of the service's playlist may keep a
                                // playing or streaming mark; any other is set to STOPPED.
                                if(!samePlaylist || !currentTrack)
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current track's mark is then set from the live player state:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                        // player leaves the mark as it is.
                        if(samePlaylist && currentTrack)
                        {
                            CacheItem.CacheState state;
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if(activity.audioService.isPaused())
                            {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(url, state);
                            result = true;
                        }
                    }
                }
                else
                {
                    // Without a player only the file-existence checks run, and no playing marks
                    // are touched.
                    int count = list.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        audioItem = list.getItem(i);
                        if(audioItem == null)
                        {
                            continue;
                        }
                        url = audioItem.uri;
                        if(activity.audioCacheService.hasItem(url))
                        {
                            item = activity.audioCacheService.getItem(url);
                            if(item.complete)
                            {
                                if(caching && activity.cachedFileExists(item.fileName))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setItemComplete(url, false);
                                result = true;
                            }
                            else if(item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if(caching && activity.cachedFileExists(item.fileName))
                                {
                                    activity.audioCacheService.setItemComplete(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService audioCache = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The cast matches doInBackground, which returns a boolean that is boxed to Boolean.
            boolean changed = (Boolean) result;
            // Redraws the rows only when the pass changed something and was not cancelled.
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; stopBlink stops the
     * timer and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private int lastRotation = -1;

    /**
     * On connect it takes the service from the binder, redraws the bar, resumes blinking when
     * paused and reconciles playlists. A service with an empty list gets this list; a service
     * already holding the same playlist keeps its own instance, which then replaces the shown one.
     * A pending auto-play request then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder exposes the service through its serviceRef field.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if(audioService != null && isPlaylistPlaying())
            {
                if(audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if(blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
            if(playlist != null && audioService != null)
            {
                Playlist oldList = audioService.getPlaylist();
                if(oldList == null || oldList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSamePlaylist(oldList))
                {
                    // Adopting the service's instance means later shuffle, repeat and index
                    // changes act on the same list the player uses.
                    playlist = oldList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(recyclerAdapter != null)
                    {
                        recyclerAdapter.setPlaylist(oldList);
                    }
                }
                // Unlike refreshList, this path plays the requested track without checking whether
                // the player is busy.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file, merges this screen's cache file into it and
     * starts a new CacheRefreshTask bound to this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCachedFile("Audio627314_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio627314.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Updates the seek bar and current time once a second while the service plays. It stops
     * rescheduling when playback stops, when the service is gone, or when onStop has nulled the
     * seek bar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService == null)
            {
                return;
            }
            if(seekBar != null)
            {
                int current = audioService.getPosition();
                String formatted;
                if(current != -1)
                {
                    seekBar.setProgress(current);
                    formatted = TimeFormatter.format(current);
                }
                else
                {
                    // -1 is passed to setProgress, which clamps it to the bar's minimum, so the
                    // bar shows 0.
                    seekBar.setProgress(current);
                    formatted = "0:00";
                }
                setCurrentTime(formatted);
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
}
