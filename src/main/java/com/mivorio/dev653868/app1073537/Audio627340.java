/*
 * Runs a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and controls playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService records download and playback state per track.
 * Results come back through local broadcasts: playlist-manager results replace the playlist and
 * push it into the service, and audio-service events drive the seek bar, time labels, title and
 * play/pause buttons. Shuffle and repeat modes are kept in shared preferences and applied to both
 * the activity's playlist and the service's. Context-menu actions set a track as a system sound
 * after write-settings and storage permission steps, share it, show its metadata in dialogs, or
 * manage its cached copy. Services are bound in onStart and unbound in onStop, so every service
 * call is guarded by a null or bound check.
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
 * Activity that serves as click listener for the transport buttons and as item-click and
 * context-menu listener for PlaylistAdapter; refreshPlaylistView passes this for all three roles
 * when it creates the adapter.
 */
public class Audio627340 extends MivorioActivity
    implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    
    /**
     * One helper shared by every instance of this activity; its only use here is
     * isParentReachable, which asks it with the "material" argument.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView, captured in
     * onSaveInstanceState, restored in onCreate and re-applied by a posted scrollTo in
     * onPrepareDialog; showTrackInfo resets it to 0 so a new item opens at the top.
     */
    int trackInfoScrollY;
    
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its sections, so it
     * stays null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * True from the moment showTrackInfo shows dialog 2 until the user presses OK or cancels it;
     * onCreate also reads it to pass a zero max age when requesting the stored playlist.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the five sections of the track-info dialog; a null or empty value hides that
     * section's heading, divider line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched: set by context-menu group 6 just before showDialog(3),
     * read by onPrepareDialog to start a task, and cleared when the result is shown or the
     * progress dialog is cancelled. It is saved under "GettingTrackInfo" so a recreated activity
     * resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * Task started by onPrepareDialog for dialog 3; held so that cancelling the progress dialog or
     * destroying the activity can cancel it with interruption.
     */
    MetadataTask currentTask;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toolbar swatch colour received in onToolbarSwatchReady and applied as the background of the
     * music-controls layout.
     */
    private int toolbarColor;
    /**
     * Starts at -1 as an unset sentinel; onCreate replaces it with the value from
     * AppIconHelper.getAppNameResId, which the share paths later pass to AppIconHelper.getAppName
     * for a fallback message.
     */
    int defaultColor = -1;
    /**
     * Colour for the play, pause, previous and next icons, the title and both time labels;
     * applyThemeColors replaces the initial value.
     */
    private int accentColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators when their mode is off; applyThemeColors
     * derives it from the toolbar theme's secondary text colour.
     */
    private int tintColor = -536870913;

    /**
     * Context-menu request kept across the write-settings screen and the runtime permission
     * dialog: 1 is ringtone, 2 notification sound, 3 alarm sound, and -1 means nothing pending.
     * Paired with pendingRequestIndex, the playlist position it applies to.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Playlist shown in the list; null until built in onCreate or delivered by the playlist
     * manager, and replaced by the service's own instance in onServiceConnected when both describe
     * the same playlist.
     */
    private Playlist playlist;

    /**
     * bindRequested stops onStart and playTrack from issuing a second bindService while a bind is
     * in flight; serviceBound turns true only once onServiceConnected runs.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * True while cacheConnection is connected; onStart binds the cache service again only when
     * this is false.
     */
    private boolean cacheBound;

    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Last text written to the title view; it is compared with the no_track string to decide
     * whether a later update may overwrite it, and saved across recreation under "StatusText".
     */
    private String statusText;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and are checked again in
     * onContextItemSelected before the matching action runs.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu instead of
     * pinning it to the toolbar.
     */
    private boolean shareVisible = true;

    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it after each tick so
     * the current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if( currentTimeView != null )
            {
                if( blinkVisible )
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // Flipping after the visibility is applied makes the next tick do the opposite, so
                // consecutive ticks alternate; stopBlinking forces the label back to visible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A single Toast is created lazily and reused, so rapid shuffle or repeat toggles replace the
     * visible text instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Created during construction, so it posts onto the thread that created the activity; task
     * callbacks use it to dismiss and show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Refresh action from the options menu; null when the menu has not been created yet or
     * refreshNeeded removed the item, in which case startRefreshing defers the spinner.
     */
    private MenuItem refreshItem;

    private CacheSession pendingLoad;
    /**
     * Stream URL against which isNewStreamUrl compares; it is saved and restored under
     * "LastBad7Html". Declared volatile so a write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means no auto-play, and it is reset to -1 once a start attempt is made.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Each receiver field is null while unregistered; onStart registers a receiver only when its
     * field is null, which keeps registrations from being duplicated.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Background reconciliation of cache records with the playlist; started when the cache service
     * connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    
    /**
     * Set when the refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
     * the spinner once the refresh item is available. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when Playlist.isExpandable reports that the resource track list needs expansion by the
     * playlist manager; it makes onStop save the playlist and onRestart refresh ads.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    private boolean retainedInstance;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    private static String analyticsEventName()
    {
        // Builds "audio_event" by lower-casing the literal and appending the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saving works through shared static state: the playlist is handed to the manager with
     * setCurrentPlaylist before the SAVE intent is started, so the manager finds it when it
     * handles the intent. The manager reports back with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent =
            new Intent("com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.action.SAVE",
                       null,
                       this,
                       Audio627340_PlaylistManager.class);
                       
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627340_playlist.json");

        Audio627340_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs an empty automatic playlist carrying the current name, id and modes as the
     * manager's current playlist, then asks the manager to expand the four resource arrays into
     * tracks and save the result to the same JSON file. The spinner runs until PLAYLIST_EXPANDED
     * or an ERROR broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent =
            new Intent("com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.action.EXPAND",
                       null,
                       getApplicationContext(),
                       Audio627340_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio627340/playlist_114";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        // The class name becomes the playlist id, so the playlist built here and the one built in
        // onCreate carry the same id.
        builder.id = getClass().getName();

        Audio627340_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio627340_track_files);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio627340_track_titles);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627340_track_descriptions);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio627340_track_types);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",      "Audio627340_playlist.json");
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }

    private void startRefreshing()
    {
        // Expanding the action view on the refresh item shows its progress layout; without the
        // item the request is remembered and replayed by onCreateOptionsMenu.
        if( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            /*
             * The refresh menu item might not have been created yet, so remember
             * to start its animation once onCreateOptionsMenu creates it.
             */
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing()
    {
        if( refreshItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        // Clearing the deferred flag keeps a later menu creation from restarting a spinner that
        // was already stopped.
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the transport area from the service's state. With no service, or with the service
     * holding another playlist, it disables the seek bar, shows zero times and the no_track title,
     * stops blinking and redraws the list. Otherwise it loads duration and position from a
     * prepared service, starts one-second position polling while playing, and installs a seek
     * listener.
     */
    private void refreshControls()
    {
        // Looked up again on each call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if( seekBar == null )
            return;

        if( audioService == null || !isPlayingPlaylist() )
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if( adapter != null )
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        if( audioService.isPrepared() )
        {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when nothing is shown yet or the no_track placeholder is
            // shown, so an error message or a text delivered by broadcast stays in place.
            if( titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            // A position of -1 from the service means none is available, so the bar and label fall
            // back to 0 and "0:00"; duration uses the same -1 convention below.
            if( position != -1 )
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if( duration != -1 )
                setTotalTime(TimeFormatter.format(duration));
            else
                setTotalTime("0:00");

            if( audioService.isPlaying() )
                seekBar.postDelayed(progressRunnable, 1000);
        }
        else
            seekBar.setProgress(0);

        // A user drag seeks the service only while it is playing this playlist; the current-time
        // label follows the thumb in either case. Programmatic setProgress calls arrive with
        // fromUser false and are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if( fromUser && audioService != null )
                {
                    if( isPlayingPlaylist() )
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormatter.format(progress));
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

    /**
     * Each view setter looks its view up lazily and caches it, and quietly does nothing when the
     * layout lacks that view.
     */
    private void setTotalTime(String s)
    {
        if( totalTimeView == null )
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if( totalTimeView != null )
            totalTimeView.setText(s);
    }

    private void setCurrentTime(String s)
    {
        if( currentTimeView == null )
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if( currentTimeView != null )
            currentTimeView.setText(s);
    }

    private void setTrackTitle(String s)
    {
        // statusText is stored even when the title view cannot be found, so the text survives into
        // onSaveInstanceState and is shown again after recreation.
        statusText = s;

        if( titleView == null )
            titleView = (TextView)findViewById(R.id.track_title);

        if( titleView != null )
            titleView.setText(s);
    }

    /**
     * Central guard used throughout: true only when a service is connected, a playlist exists and
     * the service's playlist is the same playlist as this one according to isSamePlaylist.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SharedPreferences getPreferences4()
    {
        // Mode settings live in this named preference file, separate from the activity-private
        // file that holds the list position.
        return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode currentShuffleMode()
    {
        // A stored value wins; the playlist's own mode, then the service's, then SEQUENTIAL are
        // tried only when savedShuffleMode returns null, which happens only if no preferences
        // object is available.
        Playlist.ShuffleMode mode = savedShuffleMode();
        if( mode == null )
        {
            if( playlist != null )
                mode = playlist.shuffleMode;
            else if( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode currentRepeatMode()
    {
        // Same precedence as currentShuffleMode: stored value, then the playlist, then the
        // service, then OFF.
        Playlist.RepeatMode mode = savedRepeatMode();
        if( mode == null )
        {
            if( playlist != null )
                mode = playlist.repeatMode;
            else if( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode savedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getPreferences4();
        if( settings != null )
        {
            // A missing key yields SEQUENTIAL, so with preferences present this method returns a
            // mode; a stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            String shuffleMode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        return mode;
    }

    private Playlist.RepeatMode savedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getPreferences4();
        if( settings != null )
        {
            // A missing key yields OFF; as with shuffle, valueOf throws on a stored name that is
            // not a RepeatMode constant.
            String repeatMode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }

        return mode;
    }

    private void restoreListPosition()
    {
        // Reads the index written by saveListPosition from the activity-private preferences; when
        // nothing is saved it scrolls to 0.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if( settings != null )
        {
            int listIndex = settings.getInt("listIndex", 0);
            if( layoutManager != null )
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        if( layoutManager == null )
            return;

        // The first fully visible row is saved; NO_POSITION, for example with an empty list, is
        // stored as 0 so the restore scrolls to the top.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if( listIndex == RecyclerView.NO_POSITION )
            listIndex = 0;

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if( editor != null )
            {
                editor.putInt("listIndex", listIndex);

                if( playlist != null )
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the value is on disk before onPause returns.
                editor.commit();

            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in tintColor; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS keeps the plain icon, both drawn in accentColor so an active
     * mode stands out.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if( repeat != null )
        {
            switch( repeatMode )
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(color);
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon in tintColor; SHUFFLE only recolours it
     * to accentColor and leaves the drawable as it was.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( shuffle != null )
        {
            switch( shuffleMode )
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    private void applyThemeColors(int color)
    {
        // -1 means no colour was supplied: the accent then comes from the text colour of the
        // toolbar theme, and if the theme attribute resolves to 0 the previous accentColor is
        // kept.
        if( color == -1 )
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if( themeId != 0 )
            {
                int themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this,themeId));
                accentColor = themeColor;
            }
        }
        else
            accentColor = color;

        // tintColor starts equal to the accent and is replaced by the toolbar theme's secondary
        // text colour, which getSecondaryTextColor derives with the accent as an input, whenever
        // that theme resolves.
        tintColor = accentColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if( themeId != 0 )
        {
            int themeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this,themeId),
                                                     accentColor);
            tintColor = themeColor;
        }

        // Active controls and both time labels take accentColor; only the shuffle and repeat
        // indicators take tintColor below.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if( playButton != null )
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if( pauseButton != null )
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if( titleView != null )
            titleView.setTextColor(accentColor);

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if( timeView != null )
            timeView.setTextColor(accentColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if( prevButton != null )
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if( nextButton != null )
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if( shuffleButton != null )
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if( repeatButton != null )
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if( totalView != null )
           totalView.setTextColor(accentColor);
    }

    /**
     * Auto-play only takes over a service that is stopped, or paused on a different playlist, so
     * opening the screen never interrupts something already playing. Both auto-play markers are
     * cleared whether or not a track starts, so the attempt happens once.
     */
    private void setAutoStart()
    {
        if( playlist != null && audioService != null )
        {
            if( autoPlayTrack >= 0 )
            {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && !playlistMatches) )
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if( autoPlayPending == true )
            {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && !playlistMatches) )
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * Moves the playlist cursor to position, hands the playlist to the service and sends its play
     * action with TRACK_INDEX. If the service is not bound yet, the same intent is used to bind it
     * and onServiceConnected refreshes the controls; otherwise they are refreshed right away.
     */
    private void playTrack(int position)
    {
        if( playlist != null )
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // Nothing is started when the adapter has no item at that position or the service is not
        // connected; the cursor has still moved in that case.
        if( item != null && audioService != null )
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing the cached title view forces setTrackTitle to look it up again.
            titleView = null;

            if( !serviceBound )
            {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshControls();
        }
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners, and afterwards
     * only swaps the playlist so scroll state and view holders are kept. Restoring the list
     * position and checking auto-play follow every change of playlist.
     */
    private void refreshPlaylistView()
    {
        if( recyclerView == null )
            return;

        if( recyclerView.getAdapter() == null )
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627340));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null )
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        setAutoStart();
    }

    // Hands the playlist to the audio service, carrying over the playing track's
    // position when the service already holds a matching playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if( audioService != null && newPlaylist != null )
        {
            // A service without a playlist simply receives the new one; the position and state
            // carry-over below runs only when it already holds one.
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null )
            {
                Playlist.prepare();

                // When the service's playlist does not match the current one but has the same
                // identity as the new one, the playing track is located in the new playlist; a
                // playlist of another identity is left untouched by returning early.
                if( !servicePlaylist.matches(playlist) )
                {
                    if( !servicePlaylist.isSamePlaylist(newPlaylist) )
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if the service's cursor is -1 and its current item's URI sits at
                    // position 5 of the new playlist, indexOf or the indexOfUri fallback yields 5
                    // and the new playlist's cursor moves there; -1 or any invalid index leaves
                    // the cursor unchanged.
                    if( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if( currentItem != null )
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if( index == -1 )
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if( newPlaylist.isValidIndex(index) )
                        newPlaylist.setCurrentIndex(index);
                }

                // The service's playback state is copied onto the new playlist so rows render the
                // playing or paused state correctly.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean hasCachedFile(String filePath)
    {
        // False for a missing cache service or a null or empty path; otherwise the cache service
        // maps the stored name to a full path and the file system is checked.
        return audioCacheService != null &&
               filePath != null &&
               filePath.length() > 0 &&
               new File(audioCacheService.getItemFilePath(filePath)).exists();
    }

    /**
     * Reconciles cache records with the files on disk and with what the service is playing, off
     * the main thread. Completed records whose file has vanished become incomplete, DOWNLOADED
     * records become complete or reset to NONE, queued items may be sent for download, and stale
     * PLAYING or STREAMING marks become STOPPED. A Boolean reports whether any record changed so
     * the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio627340 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if( playlist != null && activity.audioCacheService != null )
            {
                // Both settings are read once per run; when the cache is unavailable every file
                // check counts as missing.
                boolean cacheEnabled = CacheSettings.isCacheAvailable();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if( activity.audioService != null )
                {
                    boolean playingItem = false;
                    AudioItem currentItem = AudioItem.empty();

                    if( playlist.isSamePlaylist(activity.audioService.getPlaylist()) )
                    {
                        playingItem = true;
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    int count = playlist.size();
                    for( int idx = 0; idx < count; ++idx )
                    {
                        // Cancellation is checked once per item, so cancel(true) from onStop ends
                        // the loop at the next track.
                        if( isCancelled() )
                            break;

                        AudioItem item = playlist.getItem(idx);
                        if( item == null )
                            continue;

                        String url = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        if( activity.audioCacheService.hasItem(url) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if( cacheItem.complete )
                            {
                                boolean fileExists = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                if( !fileExists )
                                {
                                    activity.audioCacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean fileExists = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if( fileExists )
                                        activity.audioCacheService.setItemComplete(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED record is sent to queueDownload only when auto-download is
                            // on and the item is cacheable and not a live stream; otherwise a
                            // PLAYING or STREAMING mark on any track other than the one being
                            // played is downgraded to STOPPED.
                            if( downloadEnabled && state == CacheItem.CacheState.QUEUED )
                            {
                                if( item.isCacheable() && !item.type.isLiveStream() )
                                    activity.audioCacheService.queueDownload(item.uri);
                            }
                            else
                            {
                                if( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                                {
                                    if( !playingItem || !currentTrack )
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // The track the service is playing gets STREAMING or PLAYING while it
                        // plays, PAUSED while paused, and no status write in any other state.
                        if( playingItem && currentTrack == true )
                        {
                            CacheItem.CacheState state = CacheItem.CacheState.NONE;

                            if( activity.audioService.isPlaying() )
                            {
                                if( activity.audioService.isStreaming() )
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if( activity.audioService.isPaused() )
                                    state = CacheItem.CacheState.PAUSED;
                            }

                            if( state != CacheItem.CacheState.NONE )
                            {
                                activity.audioCacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected audio service only the file-presence checks run;
                    // playback marks are left as they are.
                    int count = playlist.size();
                    for( int idx = 0; idx < count; ++idx )
                    {
                        if( isCancelled() )
                            break;

                        AudioItem item = playlist.getItem(idx);
                        if( item == null )
                            continue;

                        String url = item.uri;
                        if( activity.audioCacheService.hasItem(url) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if( cacheItem.complete )
                            {
                                boolean fileExists = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                if( !fileExists )
                                {
                                    activity.audioCacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean fileExists = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if( fileExists )
                                        activity.audioCacheService.setItemComplete(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if( activity.playlist != null )
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when records changed and the task was not cancelled, so a
            // task cancelled in onStop never touches the views.
            Boolean changed = (Boolean)result;
            if( !isCancelled() && changed == true && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    /**
     * Handles the playlist manager's replies to LOAD, EXPAND and SAVE. LOADED and EXPANDED both
     * install the manager's current playlist with the stored modes and push it to the service;
     * NOT_LOADED falls back to expanding the resource track list; ERROR with ERROR_EXPANDING stops
     * the spinner. This receiver stays registered from onStart until onDestroy.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                boolean sync = true;

                // sync is decided before playlist is replaced: it stays true when a service exists
                // and holds no playlist or the same playlist as the old one, so only then is the
                // service switched to the new instance.
                if( audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) )
                    sync = false;

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager passes its result through static state, not through the broadcast's
                // extras.
                Playlist internalPlaylist = Audio627340_PlaylistManager.getCurrentPlaylist();
                if( internalPlaylist != null )
                {
                    playlist = internalPlaylist;
                    // Modes from preferences override those stored with the playlist, so a toggle
                    // made since the file was written is kept.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Saving right after loading writes back the playlist with the modes and
                    // cursor just applied.
                    savePlaylist();

                    if( sync )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    // A service paused on this playlist gets the blinking time label again, as in
                    // onServiceConnected.
                    if( audioService != null && isPlayingPlaylist() )
                    {
                        if( audioService.getState() == AudioService.PlaybackState.Paused )
                        {
                            if( blinkTicker != null )
                                blinkTicker.start();
                        }
                    }
                }
            }
            else if( "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
                expandPlaylist();
            else if( "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Same installation steps as PLAYLIST_LOADED, without the extra save, because
                // EXPAND was sent with SAVE_AFTER_EXPANDING, and without a controls refresh.
                boolean sync = true;

                if( audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) )
                    sync = false;

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist internalPlaylist = Audio627340_PlaylistManager.getCurrentPlaylist();
                if( internalPlaylist != null )
                {
                    playlist = internalPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if( sync )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshing();

            }
            else if( "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
            }
            else if( "com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // STATUS carries a PlaylistStatus constant name; only ERROR_EXPANDING reacts, by
                // stopping the spinner started by expandPlaylist.
                String statusOrdinal = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if( statusOrdinal != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusOrdinal);
                    switch( status )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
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

            if( "com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
            }
            else if( "com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action) )
            {
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the transport controls. Every action is ignored unless
     * the service is playing this activity's playlist, so another screen's playback never drives
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( !isPlayingPlaylist() )
                return;

            if( "com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action) )
            {
                // STATE carries a PlaybackState constant name that valueOf turns back into the
                // enum; the player-type extra is read but its value not used.
                String stateOrdinal = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateOrdinal);

                switch( state )
                {
                    // On Stopped the bar and time go to zero, the play button returns, blinking
                    // stops, and the title is blanked unless it already shows the no_track
                    // placeholder.
                    case Stopped:
                        if( seekBar == null )
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if( seekBar != null )
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // During Preparing the pause button is already shown, so the user can
                    // interrupt the load, and the now-playing text replaces the title.
                    case Preparing:
                        if( audioService != null )
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if( seekBar != null )
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    // On Paused the play button returns and the current-time label starts blinking
                    // until the next state change calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if( blinkTicker != null )
                            blinkTicker.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row of the current track reflects the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if( "com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action) )
            {
                // The position from the broadcast is applied only once refreshControls has found
                // the seek bar; an absent extra counts as 0.
                if( seekBar != null )
                {
                    int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if( "com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String text = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a non-empty text arriving while
                // the service is stopped is blanked unless the title already shows that
                // placeholder, matching the Stopped branch.
                if( text == null || text.length() == 0 )
                    text = getString(R.string.no_track);
                else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
                {
                    if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                        text = "";
                }

                setTrackTitle(text);
            }
            else if( "com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action) )
            {
            }
            else if( "com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action) )
            {
                // Error messages replace the title and stay, because refreshControls only
                // overwrites a missing or no_track title.
                String message = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                if( message != null )
                    setTrackTitle(message);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
      return getString(R.string.Audio627340_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
      return "Audio";
    }

    /**
     * Transport and mode buttons: play, pause and stop go to the service as intents; previous and
     * next go to the service when it is playing this playlist, and otherwise only move the local
     * playlist cursor; shuffle and repeat cycle their mode.
     */
    @Override
    public void onClick(View v)
    {
        if( v == null )
            return;

        int id = v.getId();

        if( id == R.id.play )
        {
            if( audioService != null )
            {
                // Play first makes this activity's playlist the service's playlist, then starts
                // the current track, or track 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if( id == R.id.pause )
        {
            if( audioService != null )
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if( id == R.id.stop )
        {
            if( audioService != null )
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if( id == R.id.prev )
        {
            if( isPlayingPlaylist() )
            {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // Without playback of this playlist the cursor moves locally, and the redraw shows
                // the newly selected row; a missing playlist produces an error toast.
                if( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if( id == R.id.next )
        {
            if( isPlayingPlaylist() )
            {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if( playlist != null )
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
            Playlist.ShuffleMode mode = currentShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and reports the new state in a toast.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if ( id == R.id.indicator_repeat )
        {
            Playlist.RepeatMode mode = currentRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch( mode )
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
    
    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
     * preferences. Turning shuffle on reorders the activity's playlist; the service's playlist is
     * reshuffled only when the activity has no playlist or hasSameOrder reports a different order,
     * so the service is not reshuffled when the orders already agree. A null or empty toastText
     * shows no toast.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String toastText )
    {
        if( playlist != null )
        {
            playlist.shuffleMode = mode;

            if( mode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if( audioService != null )
            servicePlaylist = audioService.getPlaylist();

        if( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;

            if( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                if( playlist == null || !servicePlaylist.hasSameOrder(playlist) )
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getPreferences4();
        if( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if( editor != null )
            {
                // The stored name is what currentShuffleMode later reads back, so it takes
                // precedence over any playlist's own mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if( toastText != null && toastText.length() > 0 )
            showToast(toastText);
    }
    
    /**
     * The service receives the repeat mode through its setter rather than through a playlist
     * object, then the activity's playlist, the indicator and preferences follow; menu callers
     * pass a null toastText to stay silent.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toastText )
    {
        if( audioService != null )
            audioService.setRepeatMode(mode);

        if( playlist != null )
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences settings = getPreferences4();
        if( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if( editor != null )
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if( toastText != null && toastText.length() > 0 )
            showToast(toastText);
    }
    
    private void showToast( String text )
    {
        if( text != null && text.length() > 0 )
        {
            if( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if( toast != null )
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when the caller reports playing and the service is playing
        // this playlist; in every other case the play button is visible. Both views are looked up
        // lazily and cached.
        boolean showPlayPause = isPlaying && isPlayingPlaylist();

        if( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);

        if( playButton != null )
        {
            if( showPlayPause )
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if( pauseButton != null )
        {
            if( showPlayPause )
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    private void stopBlinking()
    {
        // Stops the ticker and forces the label visible, so a blink stopped on an invisible tick
        // does not leave the time hidden.
        if( blinkTicker != null && currentTimeView != null )
        {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Checks, in order, external storage, the playlist, the index, live streams and telephony
     * before handing the item, its folder and the sound type to SetRingtoneService; each refusal
     * shows a toast naming the sound type. The result comes back as a SetRingtoneService
     * broadcast.
     */
    private void setAsSound(int position, final int ringtoneType)
    {
        if( Audio627340.isStorageMounted() )
        {
            Playlist playlist = this.playlist;
            AudioItem item = null;

            if( playlist != null )
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if( item != null )
            {
                // Live streams cannot become a system sound, so they are refused with a message
                // naming the requested type.
                if( item.type.isLiveStream() )
                {
                    String message = getString(R.string.unable_to_set_live_stream,
                                               getSoundTypeName(ringtoneType));

                    Toast.makeText(this,
                                   message,
                                   Toast.LENGTH_LONG)
                        .show();
                }
                else
                {
                    boolean allowed = true;

                    // On devices whose telephony reports PHONE_TYPE_NONE, a ringtone is
                    // refused. Notification and alarm sounds are still allowed there.
                    if( isCellularPhone() )
                        allowed = true;
                    else
                        allowed = ringtoneType != RingtoneManager.TYPE_RINGTONE;

                    if( !allowed )
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item is put into the intent as an extra together with the playlist's
                        // folder, which SetRingtoneService needs to locate the track's file.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                       getSoundTypeName(ringtoneType));
            Toast.makeText(this,
                           message,
                           Toast.LENGTH_LONG)
                .show();
        }
    }
    
    private boolean isCellularPhone()
    {
        // Defaults to true when no TelephonyManager is available, so only a reported
        // PHONE_TYPE_NONE counts as a device without a phone.
        boolean isPhone = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if( tm != null )
        {
            int phoneType = tm.getPhoneType();
            isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhone;
    }
    
    private String getSoundTypeName(int ringtoneType)
    {
        String typeName;

        // Only the three RingtoneManager types have a label; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }
    
    /**
     * Builds a "listening to" message. Example: title "Intro", empty album, artist "Band", year
     * "1999" gives "Intro (Band, 1999)"; a remote item adds a space and its URI. An untitled item
     * uses its URI alone, and a null item or missing URI passes an empty string to the format.
     */
    private String describeItem(AudioItem item)
    {
        String trackTitle = "";

        if( item != null )
        {
            String title = item.title;
            if( title != null && title.length() > 0 )
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean displayAlbum = album != null && album.length() > 0;
                boolean displayArtist = artist != null && artist.length() > 0;
                boolean displayYear = year != null && year.length() > 0;

                if( displayAlbum || displayArtist || displayYear )
                {
                    // The parentheses are added only when at least one of album, artist or year is
                    // non-empty, and the parts are joined with ", " in album, artist, year order.
                    title += " (";
                    if( displayAlbum )
                    {
                        title += album;
                        if( displayArtist )
                            title += ", " + artist;

                        if( displayYear )
                            title += ", " + year;
                    }
                    else
                    {
                        if( displayArtist )
                        {
                            title += artist;
                            if( displayYear )
                                title += ", " + year;
                        }
                        else if( displayYear )
                            title += year;
                    }

                    title += ")";
                }

                if( item.isRemote() )
                {
                    if( title.length() > 0 )
                        title += " ";

                    title += item.uri;
                }

                trackTitle = title;
            }
            else
            {
                if( item.uri != null && item.uri.length() > 0 )
                    trackTitle = item.uri;
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }
    
    /**
     * Remembers the request, then asks for confirmation before opening the system write-settings
     * screen for this package with request code 50; onActivityResult resumes from there. Declining
     * or cancelling clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int index)
    {
        pendingRequestType = requestCode;
        pendingRequestIndex = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch( which )
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                        // 50 is the request code that onActivityResult checks to continue the
                        // ringtone flow.
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }
    
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Before Android M the write-settings permission is granted at install time, so the check
        // is only needed from M on.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }
    
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel; it tells them apart by the which argument. A
        // back press goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    static private boolean isStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only or absent storage makes setAsSound refuse.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    @Override
    public void onItemClick(int itemPosition)
    {
        // Negative positions are ignored before playback is attempted.
        if( itemPosition < 0 )
            return;

        playTrack(itemPosition);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Each menu entry stores the action in its group id (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info) and the playlist position in its item id; onContextItemSelected decodes
     * both. Invalid positions produce no menu entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
    {
        if( playlist != null && playlist.isValidIndex(itemPosition) )
        {
            AudioItem audioItem = null;

            audioItem = playlist.getItem(itemPosition);
            if( audioItem != null )
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires a phone-capable device, matching the refusal in
            // setAsSound.
            if( ringtoneAllowed && isCellularPhone() )
            {
                menu.add(1,
                         itemPosition,
                         0,
                         R.string.audio_context_menu_ringtone);
            }
            
            if( notificationAllowed )
            {
                menu.add(2,
                         itemPosition,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }
            
            if( alarmAllowed )
            {
                menu.add(3,
                         itemPosition,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }
            
            if( shareAllowed )
            {
                menu.add(4,
                         itemPosition,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle icicle)
    {
      // The base activity runs setContentView before the views below are looked up, and the
      // lookups depend on that.
      super.onCreate(icicle);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio627340_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if ( stub != null )
      {
          stub.setLayoutResource(R.layout.music_controls);
          // NO_ID keeps whatever id the inflated layout declares instead of giving it the stub's
          // id; a failed inflate hides the stub.
          stub.setInflatedId(View.NO_ID);

          if( stub.inflate() == null )
              stub.setVisibility(View.GONE);
      }

      if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
      if ( playButton != null )
          playButton.setOnClickListener(this);

      if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
      if ( pauseButton != null )
          pauseButton.setOnClickListener(this);

      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if ( button != null )
          button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.next);
      if ( button != null )
          button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if ( button != null )
          button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if ( button != null )
          button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 sentinel keeps a value already set from being replaced.
        if( defaultColor == -1 )
          defaultColor = AppIconHelper.getAppNameResId(this);

      boolean restoringTrackInfo = false;
      // On recreation the track-info state, stream marker, title and spinner flags are restored; a
      // pending item also counts as restoring track info, so a fetch in progress is resumed.
      if( icicle != null )
      {
          showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
          restoringTrackInfo = showingTrackInfo;
          lastBadHtml = icicle.getString("LastBad7Html");
          pendingItem = icicle.getParcelable("GettingTrackInfo");
          if( pendingItem != null )
              restoringTrackInfo = true;

          trackInfoTitle = icicle.getString("TrackInfoTitle");
          trackInfoAlbum = icicle.getString("TrackInfoAlbum");
          trackInfoArtist = icicle.getString("TrackInfoArtist");
          trackInfoYear = icicle.getString("TrackInfoYear");
          trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
          trackInfoDescription = icicle.getString("TrackInfoDescription");
          trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

          statusText = icicle.getString("StatusText");
          if( statusText != null )
              setTrackTitle(statusText);

          startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
          refreshNeeded = icicle.getBoolean("NeedRefreshAction");
          playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // Auto-play is read only on a fresh launch, so a rotation does not start the track again.
      if( intent != null && icicle == null )
      {
          autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
          intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // If the manager is still busy from an earlier instance, no new LOAD is sent; the expandable
      // flag is recomputed only on a fresh start and the spinner is resumed if an expansion is
      // under way.
      if( Audio627340_PlaylistManager.isLoading(this) )
      {
          if( icicle == null )
          {
              playlistExpandable = Playlist.isExpandable(this, R.array.Audio627340_track_types, R.array.Audio627340_track_files);
              refreshNeeded = playlistExpandable;
          }

          if( Audio627340_PlaylistManager.isExpanding(this) )
              startRefreshing();
      }
      else
      {
          playlistExpandable = Playlist.isExpandable(this, R.array.Audio627340_track_types, R.array.Audio627340_track_files);
          if( playlistExpandable )
          {
              refreshNeeded = true;

              // One day: 1000 ms × 60 × 60 × 24 = 86,400,000 ms, passed as the maximum age of the
              // stored playlist file.
              long expiryPeriod = 1000 * 60 * 60 * 24;
              if( showingTrackInfo || restoringTrackInfo )
                  expiryPeriod = 0;

              Intent loadIntent =
                  new Intent("com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.action.LOAD",
                             null,
                             this,
                             Audio627340_PlaylistManager.class);

              loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627340_playlist.json");
              loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryPeriod);

              startService(loadIntent);
          }
          else
          {
              // A playlist that needs no expansion is built synchronously from the four resource
              // arrays with the stored modes and shown immediately, without the manager.
              Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
              builder.name = "Audio627340/playlist_114";

              Playlist.PlaylistExpander resourceBuilder =
                  builder.addTracks(this,
                                        R.array.Audio627340_track_files,
                                        R.array.Audio627340_track_titles,
                                        R.array.Audio627340_track_descriptions,
                                        R.array.Audio627340_track_types);
              resourceBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
              resourceBuilder.shuffleMode = currentShuffleMode();
              resourceBuilder.repeatMode = currentRepeatMode();
              resourceBuilder.id = getClass().getName();

              playlist = resourceBuilder.build();

              refreshPlaylistView();
          }
      }

      // Volume keys on this screen adjust the music stream even when nothing is playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd();

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
        lastRotation = display.getRotation();

      // -1 makes applyThemeColors derive the accent from the toolbar theme until
      // onToolbarSwatchReady supplies a colour.
      applyThemeColors(-1);
    }
    
    @Override
    protected void setContentView()
    {
      setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
      return true;
    }
    
    @Override
    protected boolean isParentReachable()
    {
      // Delegates to the shared helper with the "material" argument.
      return themeChecker.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity()
    {
      return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
      return false;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
        // -1 means no toolbar colour, so the controls' background is left as it is; the accent is
        // applied either way, and -1 there again falls back to the theme.
        if( toolbarColor != -1 )
        {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if( layout != null )
              layout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(accentColor);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
      super.onDelayedAdLoad();
      findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd();
    }    
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Request codes 1 to 3 are the ones requestPlaybackPermission passes; on a grant the matching
     * sound type is set for the remembered index. The pending request is cleared afterwards in
     * every case, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch( requestCode )
        {
            case 1:
            {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                  setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode,  permissions,  grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch( requestCode )
        {
            case 50:
            {
                // Returning from the write-settings screen continues to the storage permission
                // step only when the grant now holds and a request is still pending; otherwise the
                // request is dropped.
                if( canWriteSettings() )
                {
                    if( pendingRequestType != -1 && pendingRequestIndex != -1 )
                        requestPlaybackPermission(pendingRequestType, pendingRequestIndex);
                }
                else
                {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on every start so a preference change takes effect after returning to the
        // screen.
        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the time between bindService and onServiceConnected, so a second
        // onStart or a playTrack in that window does not bind twice.
        if( !serviceBound && !bindRequested )
        {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if( !cacheBound )
        {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio and ringtone receivers are registered here and unregistered in onStop, so
        // service events are only handled while the screen is visible.
        if( audioReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if( audioReceiver != null )
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null )
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        
        // Registered only once: onStop leaves it registered and onDestroy unregisters it, so a
        // load or expansion finishing while the screen is hidden still installs the playlist.
        if( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653868.app1073537.Audio627340.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null )
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshControls();
    }
    
    @Override
    public void onStop(){
        super.onStop();

        // The playlist is saved on stop only for expandable playlists and only when the manager is
        // not already saving.
        if( playlistExpandable )
        {
            if( !Audio627340_PlaylistManager.isSaving(this) )
                savePlaylist();
        }

        if( cacheTask != null )
        {
            // Cancelling with interruption ends the reconciliation loop at its next isCancelled
            // check and suppresses its onPostExecute redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if( serviceBound )
        {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is reset with serviceBound so the next onStart binds again.
            bindRequested = false;
        }
        if( cacheBound )
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Cached views are dropped so the next lookups find the current ones; stopRefreshing also
        // clears the deferred spinner flag.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int itemId = item.getItemId();

        // Stop returns at once, without passing the item to the base class.
        if( itemId == R.id.stop )
        {
            if( audioService != null )
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        }

        else if( itemId == R.id.share )
        {
            String message = "";

            // Sharing prefers the service's now-playing text, ignoring the no_track placeholder,
            // and appends the URI of a remote current item; without a prepared service the
            // playlist's current item is described instead, and an empty result falls back to the
            // app name.
            if( audioService != null && audioService.isPrepared() )
            {
                String trackTitle = audioService.getNowPlayingText();
                if( trackTitle != null && trackTitle.length() > 0  &&  !trackTitle.equals(getString(R.string.no_track)) )
                    message = getString(R.string.listening_to, trackTitle);

                AudioItem currentItem = audioService.getCurrentItem();
                if( currentItem != null && currentItem.isRemote() )
                {
                    if( message.length() > 0 )
                        message += " ";

                    message += currentItem.uri;
                }
            }
            else if( playlist != null && playlist.getCurrentIndex() != -1 )
                message = describeItem(playlist.getCurrentItem());

            if( message.length() == 0 )
                message = getString(R.string.listening_to, AppIconHelper.getAppName(this, defaultColor));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(sendIntent);
            handled = true;
        }

        else if( itemId == R.id.goto_current_track )
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        else if( itemId == R.id.refresh )
        {
            // The scroll position is saved first because the expanded playlist will reset the list
            // and refreshPlaylistView restores it.
            saveListPosition();
            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }

        else if( itemId == R.id.repeat_mode_off )
        {
            if( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }

        else if( itemId == R.id.repeat_mode_all )
        {
            if( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        else if( itemId == R.id.repeat_mode_single  )
        {
            if( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }

        else if( itemId == R.id.shuffle_mode_off )
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle menu items report unhandled, so the base class receives them too after the
            // mode has been applied.
            handled = false;
        }

        else if( itemId == R.id.shuffle_mode_on )
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the effective mode each time the menu is shown, so
        // it follows changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if( item != null )
        {
            SubMenu submenu = item.getSubMenu();
            if( submenu != null )
            {
                Playlist.ShuffleMode mode = currentShuffleMode();
                int subItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                 R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem submenuItem = submenu.findItem(subItemId);
                if( submenuItem != null )
                    submenuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if( item != null )
        {
            SubMenu submenu = item.getSubMenu();
            if( submenu != null )
            {
                Playlist.RepeatMode mode = currentRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the OFF entry.
                int subItemId = R.id.repeat_mode_off;

                switch( mode )
                {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = submenu.findItem(subItemId);
                if( subItem != null )
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist position and the group id the action, as set by
        // onCreateItemContextMenu; -1 means the item is not one of those.
        int position = item.getItemId();
        if( position == -1 )
            return super.onContextItemSelected(item);

        AudioItem audioItem = null;
        boolean handled = true;

        int groupId = item.getGroupId();
        switch( groupId )
        {
            // Groups 1 to 3 run the sound flow: with write-settings access already granted it goes
            // straight to the storage permission step, otherwise it first sends the user to the
            // system settings screen.
            case 1:
            {
                if( ringtoneAllowed )
                {
                    if( canWriteSettings() )
                        requestPlaybackPermission(1, position);
                    else
                        requestSettingsPermission(1, position);
                }
                break;
            }

            case 2:
            {
                if( notificationAllowed )
                {
                    if( canWriteSettings() )
                        requestPlaybackPermission(2, position);
                    else
                        requestSettingsPermission(2, position);
                }
                break;
            }

            case 3:
            {
                if( alarmAllowed )
                {
                    if( canWriteSettings() )
                        requestPlaybackPermission(3, position);
                    else
                        requestSettingsPermission(3, position);
                }
                break;
            }
            
            case 4:
            {
                if( shareAllowed )
                {
                    Intent shareIntent = null;
                    // The shared text is describeItem's message for the chosen item; the app-name
                    // fallback applies only to an empty message.
                    if( playlist != null )
                    {
                        AudioItem sharedItem = playlist.getItem(position);
                        if( sharedItem != null )
                        {
                            String message = describeItem(sharedItem);
                            if( message.length() == 0 )
                                message = getString(R.string.listening_to, AppIconHelper.getAppName(this, defaultColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if( shareIntent != null )
                        startActivity(shareIntent);
                }
                break;
            }

            case 6:
            {
                // Track info stores the item in pendingItem before showDialog(3) because
                // onPrepareDialog reads it from there to start the fetch.
                if( playlist != null )
                {
                    audioItem = playlist.getItem(position);
                    if( audioItem != null )
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                playTrack(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
            {
                // Pause applies only when the service is playing this playlist and the chosen row
                // is the current track.
                if( audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17:
            {
                if( audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Restart resets a playing track to the start and clears its saved cache progress; for
            // any other track only the saved progress is cleared, and only when the cache service
            // is connected.
            case 18:
            {
                if( audioService != null && playlist != null )
                {
                    boolean playlistWasChanged = false;
                    if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if( audioCacheService != null )
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);

                        playlistWasChanged = true;
                    }
                    else if( audioCacheService != null )
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        playlistWasChanged = true;
                    }

                    if( playlistWasChanged )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Downloads a track and plays it when the download finishes: the play intent,
            // including a PendingIntent that reloads the playlist file, is wrapped in a
            // PendingIntent that the cache service fires on completion.
            case 11:
            {
                if( playlist != null )
                {
                    audioItem = playlist.getItem(position);
                    if( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                    {
                        // Fresh request codes from IdGenerator keep these PendingIntents from
                        // matching earlier ones that differ only in extras, which the system would
                        // otherwise return instead.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);

                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                        
                        if( playlist != null )
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627340_PlaylistManager.getActionPrefix());
                      
                        if( title != null && !title.isEmpty() )
                            playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);

                        Intent loadIntent = Audio627340_PlaylistManager.createLoadIntent(this, "Audio627340_playlist.json");
                        PendingIntent pendingLoadIntent =
                            PendingIntent.getService(this,
                                                     IdGenerator.next(),
                                                     loadIntent,
                                                     0);

                        playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent =
                            PendingIntent.getService(this,
                                                     requestCode,
                                                     playIntent,
                                                     0);

                        if( pendingIntent != null )
                        {
                            // A connected cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent goes
                            // through startService.
                            if( audioCacheService != null )
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            else
                            {
                                Intent cacheIntent =
                                    new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                                
                                cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG)
                                  .show();
                        }
                    }
                }
                break;
            }

            case 12:
            {
                if( playlist != null )
                {
                    audioItem = playlist.getItem(position);
                    if( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                    {
                        // Queue-download uses the bound service when available, otherwise a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if( audioCacheService == null )
                        {
                            Intent cacheIntent =
                                new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            
                            cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                        else
                            audioCacheService.queueDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 13:
            {
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if( playlist != null )
                {
                    if( audioCacheService != null )
                    {
                        audioItem = playlist.getItem(position);
                        if( audioItem != null )
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 19:
            {
                if( playlist != null )
                {
                    audioItem = playlist.getItem(position);
                    if( audioItem != null )
                    {
                        // Deleting the cached copy works either through the bound service or
                        // through a DELETE intent when it is not connected.
                        if( audioCacheService == null )
                        {
                            Intent deleteIntent =
                                new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            
                            deleteIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.deleteItem(audioItem.uri);
                    }
                }
                break;
            }

            default:
                handled = false;
                break;
        }

        // Unknown groups and unmatched cases go to the base class; handled groups consume the
        // event even when their guards skipped the action.
        if( !handled )
            return super.onContextItemSelected(item);

        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if( shareVisible )
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if( shareItem != null )
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if( shareItem != null )
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when the playlist can be refreshed, and a spinner
        // requested before the menu existed is started now that the item is available.
        if( refreshNeeded )
        {
            refreshItem = menu.findItem(R.id.refresh);

            if( startProgressWhenReady )
                startRefreshing();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onPause()
    {
      super.onPause();
      // Saving on every pause keeps the stored position current when the user leaves the screen.
      saveListPosition();
      retainedInstance = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }    
    
    @Override
    protected void onRestart()
    {
      super.onRestart();      
      if (playlistExpandable == true)
        AdManager.refresh();
    }
    
    @Override
    public void onResume()
    {
      super.onResume();
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
      Dialog dialog = null;

      switch( id )
      {
          // Dialog 2 shows the fetched track info; both OK and cancel clear showingTrackInfo, so
          // recreation does not reopen it.
          case 2:
          {
              LayoutInflater factory = LayoutInflater.from(this);
              trackInfoView = factory.inflate(R.layout.audio_track_info, null);

              dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                      @Override
                      public void onClick(DialogInterface dialog, int whichButton)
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
              // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
              // metadata task, drops the pending item and removes the dialog so it is rebuilt next
              // time.
              dialog = new ProgressDialog(this);
              ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
              ((ProgressDialog)dialog).setIndeterminate(true);
              dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
              {
                  @Override
                  public void onCancel(DialogInterface dialog2)
                  {
                      if( currentTask != null )
                      {
                          currentTask.cancel(true);
                          currentTask = null;
                          pendingItem = null;

                          removeDialog(3);
                      }
                  }
              });
              break;
          }

          default:
              dialog = super.onCreateDialog(id);
              break;
      }

      return dialog;
    }
    
    private boolean isNewStreamUrl(String url)
    {
        // A null URL is never treated as new; any other URL is new unless it equals lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch( id )
        {
            case 2:
            {
                // Each of the artist, album, year, trackInfoShoutcast and description sections
                // shows its heading, divider and text only when its string is non-empty, and hides
                // all three otherwise; an empty title shows a placeholder instead.
                if( showingTrackInfo && trackInfoView != null )
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if( textView != null )
                    {
                        if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if( heading != null )
                            heading.setVisibility(View.VISIBLE);

                        if( line != null )
                            line.setVisibility(View.VISIBLE);

                        if( textView != null )
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if( heading != null )
                            heading.setVisibility(View.GONE);

                        if( line != null )
                            line.setVisibility(View.GONE);

                        if( textView != null )
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if( heading != null )
                            heading.setVisibility(View.VISIBLE);

                        if( line != null )
                            line.setVisibility(View.VISIBLE);

                        if( textView != null )
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if( heading != null )
                            heading.setVisibility(View.GONE);

                        if( line != null )
                            line.setVisibility(View.GONE);

                        if( textView != null )
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if( heading != null )
                            heading.setVisibility(View.VISIBLE);

                        if( line != null )
                            line.setVisibility(View.VISIBLE);

                        if( textView != null )
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if( heading != null )
                            heading.setVisibility(View.GONE);

                        if( line != null )
                            line.setVisibility(View.GONE);

                        if( textView != null )
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if( heading != null )
                            heading.setVisibility(View.VISIBLE);

                        if( line != null )
                            line.setVisibility(View.VISIBLE);

                        if( textView != null )
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if( heading != null )
                            heading.setVisibility(View.GONE);

                        if( line != null )
                            line.setVisibility(View.GONE);

                        if( textView != null )
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if( heading != null )
                            heading.setVisibility(View.VISIBLE);

                        if( line != null )
                            line.setVisibility(View.VISIBLE);

                        if( textView != null )
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if( scrollView != null )
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; scrolling earlier has no height to scroll into.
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
                        if( heading != null )
                            heading.setVisibility(View.GONE);

                        if( line != null )
                            line.setVisibility(View.GONE);

                        if( textView != null )
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3:
            {
                // Chooses the metadata source: a live stream is queried with ShoutcastInfoTask
                // only when isNewStreamUrl accepts its URL, an asset is read from the APK's
                // assets, and any other item is fetched with HtmlTrackInfoTask. Every path ends in
                // showTrackInfo, which dismisses this dialog.
                final AudioItem item = pendingItem;
                if( item != null )
                {
                    String url = null;

                    if( item.type.isLiveStream() )
                    {
                        boolean newUrl = isNewStreamUrl(item.uri);
                        if( newUrl )
                        {
                            pendingItem = item;

                            MetadataTask.Callbacks callbacks = new MetadataTask.Callbacks()
                            {
                                @Override
                                public void onTrackInfoReady(TrackInfo2 info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onTrackInfoCancelled(TrackInfo2 info)
                                {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            };
                            
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callbacks);
                            currentTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        }
                        else
                            showTrackInfo(item, TrackInfo2.empty());
                    }
                    else
                    {
                        pendingItem = item;

                        MetadataTask.Callbacks callbacks = new MetadataTask.Callbacks()
                        {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onTrackInfoCancelled(TrackInfo2 info)
                            {
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };

                        if( item.isAsset() )
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                            currentTask = assetTask;
                            try
                            {
                                url = item.uri;
                                // Example: folder "songs" and URI "a.mp3" open "songs/a.mp3"; a
                                // null or empty folder opens the URI as it is, and without a
                                // playlist the fixed playlist name is used as the folder.
                                String folderName = playlist != null ? playlist.folder : "Audio627340/playlist_114";
                                if( folderName != null && !"".equals(folderName) )
                                    url = folderName + "/" + url;

                                AssetFileDescriptor afd = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch( IOException exception )
                            {
                                // A failed asset open still shows dialog 2 with the basic item
                                // info, posted to the handler.
                                exception.printStackTrace();

                                currentTask = null;
                                pendingItem = null;

                                final Handler uiHandler = handler;
                                if( uiHandler != null )
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callbacks);
                            currentTask = htmlTask;
                            htmlTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed by a posted call after the prepare step returns.
                    final Handler uiHandler = handler;
                    if( uiHandler != null )
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }
    
    /**
     * Clears the task state at once, then on the handler's thread removes the progress dialog,
     * fills the trackInfo strings and shows dialog 2. A non-empty result adds the song title under
     * the item title, separated by a blank line, and builds the stream status lines; otherwise
     * only the item's title and description appear.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        currentTask = null;
        pendingItem = null;

        final Handler uiHandler = handler;
        if( uiHandler != null )
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcast = "";

                    // The comparison is by reference, so only the very object that
                    // TrackInfo2.empty() returns here counts as no result.
                    if( info != null && info != TrackInfo2.empty() )
                    {
                        String separator = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        String description = info.getSongTitle();
                        if( description.length() > 0 )
                            trackInfoTitle += separator + separator + description;

                        shoutcast =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners,
                                      info.currentListeners,
                                      info.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners,
                                      info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners,
                                      info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate,
                                      info.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Artist, album and year are always cleared, and the scroll offset is reset so
                    // the new dialog starts at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStreamUrl(item.uri);
                }
            });
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
          outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while it is showing, then saved with the
        // trackInfo strings that onCreate reads back.
        if( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if( scrollView != null )
            {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }    
    
    @Override
    public void onDestroy()
    {
      // Cancelling the metadata task keeps its callbacks from showing dialogs on a destroyed
      // activity.
      if (currentTask != null)
      {
        currentTask.cancel(true);
        currentTask = null;
      }

      pendingItem = null;
      audioService = null;

      // The playlist receiver is released here, not in onStop, matching its one-time registration
      // in onStart.
      if( playlistReceiver != null )
      {
        broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
      }

      super.onDestroy();
    }    

    /**
     * Storage step of the sound flow: without WRITE_EXTERNAL_STORAGE it requests the permission
     * using requestCode 1 to 3, first showing a rationale dialog when the system asks for one, and
     * onRequestPermissionsResult continues. With the permission granted it calls setAsSound
     * directly and clears the pending request.
     */
    private void requestPlaybackPermission(int requestCode, int index)
    {
        pendingRequestType = requestCode;
        pendingRequestIndex = index;

        if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,  int which)
                    {
                        switch( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is passed as the request code, so the
                                // permission result maps back to the right sound type.
                                ActivityCompat.requestPermissions(Audio627340.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else
        {
            switch( requestCode )
            {
                case 1:
                {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; this cast expects the binder type
            // that AudioService returns.
            ServiceBinder binder = (ServiceBinder)service;
            Audio627340.this.audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshControls();

            if( audioService != null && isPlayingPlaylist() )
            {
                if( audioService.getState() == AudioService.PlaybackState.Paused )
                {
                    if( blinkTicker != null )
                        blinkTicker.start();
                }
            }

            if( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same identity replaces the activity's own,
                // so the list shows the service's cursor and state; an empty or missing one is
                // replaced by the activity's playlist instead.
                if( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if( playlist.isSamePlaylist(servicePlaylist) )
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Unlike setAutoStart, this path plays the requested track without checking the
                // service's current state.
                if( autoPlayTrack >= 0 )
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if( autoPlayPending == true )
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed here because currentShuffleMode and currentRepeatMode can fall
            // back to the service's modes.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it, and reconciliation starts.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCachedFile("Audio627340_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio627340.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname){
            cacheBound = false;
            // Only the bound flag and pendingLoad are reset; audioCacheService keeps its last
            // reference.
            pendingLoad = null;
        }
    };

    /**
     * Polls the playback position once a second while the service plays; the chain ends when the
     * service stops playing or the seek bar is gone, and refreshControls starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if( audioService != null )
            {
                if( seekBar != null )
                {
                    int position = audioService.getPosition();
                    if( position != -1 )
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // A -1 position is handed to setProgress, which clamps it to the bar's
                        // minimum, while the label shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if( audioService.isPlaying() )
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
}
