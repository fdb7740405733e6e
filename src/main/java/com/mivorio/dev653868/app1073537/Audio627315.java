package com.mivorio.dev653868.app1073537;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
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
 * As its own View.OnClickListener it receives every control button tap in onClick. As the
 * adapter's ItemClickListener and ContextMenuListener it receives row taps in onItemClick and
 * builds the long-press menu in onCreateItemContextMenu.
 */
public class Audio627315 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog
     * is shown first while a background task fetches metadata, and showTrackInfo then removes it
     * and shows the track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int PERMISSION_REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Each context menu entry uses one of these constants as its group id and the track's list
     * position as its item id, which is how onContextItemSelected recovers the position. The
     * ringtone, notification and alarm values are also passed as runtime permission request codes,
     * so onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE_TRACK = 4;
    private static final int MENU_DETAILS = 6;
    /**
     * onContextItemSelected also handles these cache and playback groups, while
     * onCreateItemContextMenu adds entries only for details, ringtone, notification, alarm and
     * share.
     */
    private static final int MENU_START_CACHE_DOWNLOAD = 11;
    private static final int MENU_QUEUE_CACHE_DOWNLOAD = 12;
    private static final int MENU_CANCEL_CACHE_DOWNLOAD = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_PLAY_SELECTED_TRACK = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_CLEAR_CACHE_ITEM_STATE = 18;
    private static final int MENU_REMOVE_CACHED_FILE = 19;

    /**
     * Shared by every instance of the activity; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set from the preferred color in onToolbarSwatchReady and painted as the background of the
     * music controls.
     */
    private int toolbarColor;
	
	/**
	 * -1 means not yet resolved. onCreate fills it from AppIconHelper, and both share actions use
	 * it to name the app when there is no track text.
	 */
	int appIconId = -1;

    /**
     * Pending sound request: the menu kind (MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM) and
     * the track position, both -1 when nothing is pending. They are set before any permission
     * dialog or settings screen opens and are cleared on denial, cancel or completion, so the
     * result callbacks can finish the request.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast used for displaying onscreen messages */
    private Toast toast = null;

    /** Accent color used for tinting UI elements */
    private int accentColor = 0xDFFFFFFF;

    /** Tint color used for tinting UI elements */
    private int tintColor = 0xDFFFFFFF;

    /** Dialog showing playlist track information */
    private View trackInfoView;
	
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
     * as bindService is called. onStart checks both so that a bind still in progress is not issued
     * a second time, and onStop resets both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
	
    /**
     * These flags gate the matching entries in onCreateItemContextMenu and are checked again in
     * onContextItemSelected. The ringtone entry also requires hasPhoneService.
     */
    private boolean showRingtoneOption = true;
	
    private boolean showNotificationOption = true;
	
    private boolean showAlarmOption = true;
	
    private boolean showShareOption = true;
	
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of pinning it as an
     * action.
     */
    private boolean showShareAction = true;
	
    /**
     * Next visibility for the current-time label on each blinkTimer tick; it is flipped after
     * every tick.
     */
    private boolean titleBlinkOn = false;
	
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread. showTrackInfo and onPrepareDialog use it to show and remove dialogs from task
     * callbacks and error paths.
     */
    private final Handler handler = new Handler();
	
    /** Which screen orientation we're currently in */
    private int lastRotation = -1;
	
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause.
     */
    private boolean retainingConfig;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is expected to be a ServiceBinder whose serviceRef holds the service. The
			// result may be null, which is why each step below tests audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
			
			updatePlaybackUi();

            // If currently paused, start the title blinking
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }

			// Reconciles the two playlists. If the service already holds a non-empty playlist that
			// isSamePlaylist as this one, the activity adopts the service's instance so its
			// current index and state drive the list. If the service has none or an empty one, it
			// is given this activity's playlist, and a different non-empty service playlist is
			// left alone.
			if (playlist != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(svcPlaylist))
					{
						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
				
				// Pending autoplay from the launching intent is consumed here once the service is
				// available, and a specific track takes precedence over autoPlayFirst. Both are
				// cleared afterwards so a later reconnect does not start playback again. When
				// playlist is still null, the request stays pending for updateList, which runs
				// once the playlist arrives.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			
			// Runs after the playlist reconciliation because currentShuffleMode and
			// currentRepeatMode can fall back to the playlist or the service.
			refreshModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
    };

    /**
     * After binding, the cache file is selected first, this activity's own cache file is merged
     * into it next, and only then is CacheSyncTask started. The sync therefore walks the merged
     * cache state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
			
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCachedFile("Audio627315_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheSession is dropped with the connection; onStop clears cacheBound separately
			// after unbinding.
			cacheSession = null;
		}
    };

    // Receives broadcasts from the AudioService
    private AudioServiceReceiver audioServiceReceiver;
	
    // Receives broadcasts from the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
	
    // Receives broadcasts from the SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheSyncTask;

	/** Blinks the current time while playback is paused */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick shows or hides the current-time label and flips titleBlinkOn. With
			// titleBlinkOn starting false, the first tick hides the label and the second shows it
			// again. Until setCurrentTime has looked the view up, ticks do nothing.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

    /**
     * While the service plays, copies its position to the seek bar and time label once a second.
     * It posts itself again only while isPlaying is true, so it stops by itself on pause or stop.
     * updatePlaybackUi, which also runs on the Playing broadcast, schedules it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none; the label then shows 0:00
					// instead of a formatted time.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
    };

    /**
     * Builds the share text. With title, artist, album and year present it gives "Title (Artist,
     * Album, Year)", and missing parts are left out with their commas: only a year gives "Title
     * (Year)", and none gives just "Title". Remote items get a space and their uri appended.
     * Without a title the uri alone is used, and with neither the buffer stays empty. The result
     * is always passed through the listening_to string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        StringBuilder buffer = new StringBuilder();

        if (item != null)
        {
            // grouping holds the title and genre holds item.year. The title must be non-empty for
            // any of the parenthesised parts to appear.
            String grouping = item.title;
            if (grouping != null && grouping.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String genre = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                buffer.append(grouping);

                if (hasArtist || hasAlbum || hasGenre)
                {
                    buffer.append(" (");
                    if (hasArtist)
                    {
                        buffer.append(artist);
                        if (hasAlbum)
                        {
                            buffer.append(", ");
                            buffer.append(album);
                            if (hasGenre)
                            {
                                buffer.append(", ");
                                buffer.append(genre);
                            }
                        }
                        else if (hasGenre)
                        {
                            buffer.append(", ");
                            buffer.append(genre);
                        }
                    }
                    else if (hasAlbum)
                    {
                        buffer.append(album);
                        if (hasGenre)
                        {
                            buffer.append(", ");
                            buffer.append(genre);
                        }
                    }
                    else if (hasGenre)
                    {
                        buffer.append(genre);
                    }
                    buffer.append(')');
                }

                // Append the track's URL for remote items
                if (item.isRemote())
                {
                    // Inside this branch the title has already been appended, so the uri always
                    // follows a space.
                    if (buffer.length() > 0)
                    {
                        buffer.append(' ');
                    }
                    buffer.append(item.uri);
                }
            }
            else
            {
                // Without a title only the uri is used, and both the parenthesised parts and the
                // remote check are skipped.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    buffer.append(item.uri);
                }
            }
        }
        return getString(R.string.listening_to, buffer.toString());
    }

    /**
     * Second step of setting a sound, reached after canWriteSettings passes; it makes sure storage
     * permission is held. The pending kind and track are recorded first, because the permission
     * prompt returns later through onRequestPermissionsResult with the kind as its request code.
     * Without the permission it either shows a rationale dialog or asks directly; with it, it
     * calls startSetSound at once.
     */
    private void setSoundWithPermission(final int kind, int trackIndex)
    {
        pendingRequestCode = kind;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK requests the permission with pendingRequestCode, so the callback sees the
                // same kind. Cancel and any other button clear the pending request.
                final DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio627315.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale with back or an outside tap also clears the pending
                // request, so a later result callback finds no stale track.
                OnCancelListener cancelListener = new OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, buttonClickListener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        kind);
            }
        }
        else
        {
            // The permission is already granted, so the sound is set right away; any other kind
            // does nothing but clear the pending state.
            switch (kind)
            {
                // Maps the menu kind to a RingtoneManager type; for example MENU_ALARM (3) becomes
                // TYPE_ALARM.
                case MENU_RINGTONE:
                    startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION:
                    startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM:
                    startSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared because the request was handled synchronously, so onActivityResult finds
            // nothing pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Convert info from a metadata object into displayable text.
     * Sets the title, album, artist, year, shoutcast and description members.
     * @param item The AudioItem
     * @param info Metadata for the item, or null
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String streamInfo;

        // Only stream metadata is filled here. Artist, album and year are always set to empty
        // strings, so onPrepareDialog hides those sections. A non-empty song title is appended to
        // the item title after a blank line, so "Station" and "Song" give "Station", an empty
        // line, then "Song". The comparison with TrackInfo2.empty() is by reference, so only that
        // shared instance counts as no info.
        if (info != null && info != TrackInfo2.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // A non-zero status reads as online and zero as offline. Each following line formats
            // one listener count or the bitrate with its own string resource.
            sb.append(getString(((info.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)));
            sb.append(lineSeparator);
            sb.append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            sb.append(lineSeparator);
            sb.append(this.getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(lineSeparator);
            sb.append(this.getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(lineSeparator);
            sb.append(this.getString(R.string.metadata_bitrate, info.bitrate));
            streamInfo = sb.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            streamInfo = "";
        }

        trackInfoShoutcast = streamInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show a dialog with track info
     * @param item The AudioItem to display.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Called from the metadata task callbacks and error paths. Clearing the task and the
        // pending item first means onDestroy and the progress dialog's cancel listener no longer
        // try to cancel a task that has finished.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            // The dialog work is posted to handler so it runs on the handler's thread after the
            // caller returns. It removes the progress dialog, fills the trackInfo fields, resets
            // the saved scroll to the top and shows the info dialog, whose onPrepareDialog reads
            // those fields.
            Runnable withItem = new Runnable()
            {
                @Override
                public final void run()
                {
                    // Be sure old dialogs are cleaned up, even if one is already showing
                    removeDialog(DIALOG_PROGRESS_INFO);

                    // Put the info into the appropriate boxes.
                    fillTrackInfo(item, info);

                    // Reset the scroll position to the top so it doesn't start
                    // out wherever it was in the last dialog
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            };
            handler.post(withItem);
        }
    }

    /**
     * First step of setting a sound, used when canWriteSettings is false. OK opens the system
     * write-settings screen for this package with PERMISSION_REQUEST_ACTION_MANAGE_WRITE_SETTINGS.
     * onActivityResult then checks the permission again and continues with setSoundWithPermission,
     * using the pending values stored here.
     */
    private void requestWriteSettingsPermission(int kind, int trackIndex)
    {
        pendingRequestCode = kind;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
                        startActivityForResult(intent, PERMISSION_REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        OnCancelListener cancelListener = new OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, buttonClickListener, cancelListener);
    }

	/**
	 * SHUFFLE only tints the current drawable with the accent color. SEQUENTIAL resets the
	 * drawable and applies the tint color, so the two modes look different.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
            Resources resources = getResources();
			switch (mode)
			{
				case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
	 * persists the mode under PLAYLIST_MODE and shows the optional toast. Passing null or an empty
	 * message skips the toast, as the options menu does.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
		}
		Playlist svcPlaylist = null;
		if (audioService != null)
		{
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = newMode;
            // Shuffling is skipped when hasSameOrder reports the service's playlist already in the
            // activity's order. That covers the case where both fields point at the same instance,
            // as after onServiceConnected adopts the service's playlist, which was just shuffled
            // above.
            if (newMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !svcPlaylist.hasSameOrder(playlist)))
            {
                svcPlaylist.shuffle();
            }
		}
		updateShuffleIcon(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes the value before returning, and readShuffleModePref reads it back
				// under the same key.
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
	 * color. OFF shows the plain icon in the tint color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
            Resources resources = getResources();
			switch (mode)
			{
				case ONE_TRACK:
                    repeatIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
                    repeatIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
                    repeatIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * The service's repeat mode is set through its setter and the activity's playlist through its
	 * field. The mode is then persisted under REPEAT_MODE, which currentRepeatMode prefers over
	 * both.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		
		updateRepeatIcon(newMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * Both buttons share one listener that switches on the button id, and back or outside
	 * dismissal goes to the cancel listener, so callers handle every way out of the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
	}
	
	/**
	 * The pause button shows only when playing is true and the service is on this playlist; in
	 * every other case the play button shows instead. Both buttons are looked up once and cached
	 * in their fields.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playlistIsPlaying = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
		{
				playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (!playlistIsPlaying)
			{
                playButton.setVisibility(View.VISIBLE);
			}
			else
			{
                playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (!playlistIsPlaying)
			{
                pauseButton.setVisibility(View.GONE);
			}
			else
			{
                pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Resolves the argument to a storage path through the cache service and checks that the file
	 * exists. It returns false when the cache service is not bound or the argument is null or
	 * empty. CacheSyncTask passes a cache entry's fileName here.
	 */
	private boolean isItemFileExisting(String url)
	{
		boolean result = false;
		if (audioCacheService != null && url != null && url.length() > 0)
		{
			String path = audioCacheService.getItemFilePath(url);
			File file = new File(path);
			result = file.exists();
		}
		return result;
	}
	
	/** Return true if html is not the same as the last bad 7 html */
	private boolean isNewBadHtml(String html)
	{
		// Also true when lastBadHtml is null and html is not, and false for a null html.
		// onPrepareDialog uses it to skip fetching stream info for a live stream whose uri equals
		// lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Installs a newly loaded or expanded playlist in the service while keeping the service's
	 * current track. If the service's playlist no longer matches the activity's but is the same
	 * playlist as the new one, the current track's index is carried over. If it is a different
	 * playlist, the method returns without handing anything over. With no service playlist, or one
	 * that still matches, the new playlist is handed over directly.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.prepare();
				
				if (!svcPlaylist.matches(playlist))
				{
					if (!svcPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// The service playlist's index is trusted only if its item is the one the
					// service reports as current. Otherwise the current item is searched in the
					// new playlist, first by item and then by uri. If the item sits at index 6 in
					// the new list, indexOf returns 6 and that becomes the current index; if
					// neither search finds it, tIndex stays -1 and the index is left unchanged.
					int tIndex = svcPlaylist.getCurrentIndex();
					if (tIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(tIndex), audioService.getCurrentItem()))
					{
						AudioItem track = audioService.getCurrentItem();
						if (track != null)
						{
							tIndex = newPlaylist.indexOf(track);
							if (tIndex == -1)
							{
								tIndex = newPlaylist.indexOfUri(track.uri);
							}
						}
						else
						{
							tIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(tIndex))
					{
						newPlaylist.setCurrentIndex(tIndex);
					}
				}
				// The service's playback state is copied onto the new playlist's playerState,
				// which saveScrollPosition later stores.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected boolean isParentReachable()
    {
		return activityHelper.isParentReachable(this, "material");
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
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * One Toast instance is reused, so rapid toggles of shuffle or repeat replace the visible text
	 * instead of queueing a toast per tap.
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
	 * Sets accentColor and tintColor and applies them to the controls. -1 means take the accent
	 * from the toolbar theme's text color, and if that theme attribute is missing the previous
	 * accent stays. The tint is the toolbar theme's secondary text color derived from the accent,
	 * or the accent itself without a theme. Because -1 is also opaque white as an int, opaque
	 * white cannot be passed as an explicit accent.
	 */
	private void applyToolbarColor(int accentParm)
	{
		if (accentParm == -1)
		{
			int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0)
			{
				int accent = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
				accentColor = accent;
			}
		}
		else
		{
			accentColor = accentParm;
		}
		
		tintColor = accentColor;
		int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (styleId != 0)
        {
            Context windowBackground = ThemeUtils.createThemedContext(this, styleId);
            tintColor = ThemeUtils.getSecondaryTextColor(windowBackground, accentColor);
        }
		
		// The play, pause, previous and next buttons, the title and both time labels take the
		// accent color. Shuffle and repeat take the tint, which updateShuffleIcon and
		// updateRepeatIcon later replace with the accent when a mode is active.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(accentColor);
		}
		
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(accentColor);
		}

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
		
		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(accentColor);
		}
	}
	
    /**
     * Launch a service to set the track as a ringtone, notification or alarm sound.
     * @param position The position of the track in the current playlist.
     * @param type The type of sound, e.g. RingtoneManager.TYPE_RINGTONE or RingtoneManager.TYPE_ALARM.
     */
    private void startSetSound(int position, int type)
    {
        // Make sure external storage is mounted
        boolean ready = isExternalStorageMounted();
        // Each check below shows a long toast and returns before the service starts. The checks
        // are, in order: storage not mounted, no playlist, an invalid position, a live stream, and
        // a ringtone request on a device without a phone radio.
        if (!ready)
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(Audio627315.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Get selected track
        if (playlist == null)
        {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(Audio627315.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selection = null;
        if (playlist.isValidIndex(position))
        {
            selection = playlist.getItem(position);
        }
        if (selection == null)
        {
            String message = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(Audio627315.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (selection.type.isLiveStream())
        {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(Audio627315.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without telephony; only the ringtone needs it.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
        {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(Audio627315.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Create and launch the service to set the ringtone
        Intent intent = new Intent(Audio627315.this, SetRingtoneService.class);

        // The item, its playlist's folder and the sound type travel as extras. SetRingtoneService
        // reports back through the broadcasts that SetRingtoneReceiver is registered for.
        intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", selection);
        intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to a display name for the error toasts. Any other type throws
     * IllegalArgumentException; startSetSound reaches this only with the three types handled here.
     */
    private String getSoundTypeName(int type)
    {
        int nameId = 0;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }
	
	/** Current title text, so we don't write over "No track" if it is set */
	private String statusText;
	
	/** The text view with the current track title */
	private TextView titleView;
	
	/**
	 * statusText is updated even when the view cannot be found, so updatePlaybackUi and the
	 * receivers can compare against the last title set. titleView is cached after the first
	 * lookup, and playTrack and onStop clear it to force a fresh lookup.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
	
	private TextView currentTimeView;
	
	/**
	 * Caches the label on first use. blinkTimer and stopTitleBlink rely on this field, so they
	 * have no effect until this method has run once.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
    private TextView totalTimeView;
	
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
        {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Start playing a track.
	 * @param position Position of the track in the current playlist.
	 * */
	private void playTrack(int position)
	{
		// Sets the local index first, then looks the item up through the adapter. Nothing is sent
		// to the service until updateList has installed an adapter and the service is bound; until
		// then only the local index changes.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem curSelection = null;
		if (adapter != null)
		{
			curSelection = adapter.getItem(position);
		}
		if (curSelection != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			
			audioService.setAutoPlay(false);
			
			// The intent uses the service's own play action and class and carries the position as
			// TRACK_INDEX. startService delivers it to the running service and keeps that service
			// running after this activity unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
			
			startService(intent);
			
			// Clearing titleView makes updatePlaybackUi write the new track's now-playing text
			// instead of keeping the previous title.
			titleView = null;
			// When not bound, binding leads to onServiceConnected, which refreshes the controls;
			// when already bound, they are refreshed here.
			if (!serviceBound)
			{
                serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}
	
    /** Static string used for analytics */
	private static String getEventAction()
	{
		// Evaluates to "audio_event": "Audio" lowercased to "audio", followed by "_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	public final void onItemClick(int position)
	{
		// RecyclerView reports NO_POSITION (-1) for rows that are no longer bound, so negative
		// positions are ignored.
		if (position < 0)
		{
			return;
		}
		
		// Start playing the selected track
		playTrack(position);
		
		getEventAction();
		getActivityTitleForAnalytics();
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio627315_activity_title);
	}
	
	@Override
    protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	/**
	 * Item ids carry the track position and group ids carry the action, matching how
	 * onContextItemSelected decodes them. An invalid position adds nothing. A null item still gets
	 * the sound and share entries but no details entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
                menu.add(MENU_DETAILS, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (showRingtoneOption && hasPhoneService())
			{
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (showNotificationOption)
			{
				menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (showAlarmOption)
			{
				menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (showShareOption)
			{
				menu.add(MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Only the write-settings screen result is handled here. Its resultCode is not used, so the
	 * permission is checked again with canWriteSettings. If it is now granted and a request is
	 * pending, the flow continues to the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if (requestCode == PERMISSION_REQUEST_ACTION_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * Dispatches by view id. Play hands the playlist to the service and plays the playlist's
     * current index, or 0 without a playlist. Previous and next send rewind or skip to the service
     * only when it is on this playlist; otherwise they just move the local selection and redraw
     * the list.
     */
    @Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		int id = view.getId();
		
		if (id == R.id.play)
		{
			if (audioService == null)
			{
				return;
			}
			
			// Send a PLAY command to the service
			audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = 0;
			if (playlist != null)
			{
				trackIndex = playlist.getCurrentIndex();
			}
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
			startService(intent);
			
			getEventAction();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
			// Tell service to pause playback
			if (audioService == null)
			{
				return;
			}
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (id == R.id.stop)
		{
			// Tell service to stop playback
			if (audioService == null)
			{
				return;
			}
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (id == R.id.prev)
		{
            // isPlayingThisPlaylist also checks audioService for null, which the intent below
            // relies on.
            if (isPlayingThisPlaylist())
            {
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			}
            else
            {
				if (playlist != null)
				{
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
		}
		else if (id == R.id.next)
		{
            if (isPlayingThisPlaylist())
            {
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			}
            else
            {
				if (playlist != null)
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
		}
		else if (id == R.id.indicator_shuffle)
		{
			// SEQUENTIAL switches to SHUFFLE, and any other mode switches back to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				// Switch to Shuffle Mode
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				// Switch to Sequential Mode
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
			// naming the new mode each time.
			Playlist.RepeatMode repeatMode = currentRepeatMode();
			String message;
			switch (repeatMode)
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set by onCreateItemContextMenu; -1 goes to the
		// superclass.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId())
		{
            // Shows the progress dialog. Its onPrepareDialog starts the metadata task for
            // gettingTrackInfo, and showTrackInfo later replaces it with the info dialog.
            case MENU_DETAILS:
                if (playlist != null)
                {
                    AudioItem trackDetails = playlist.getItem(position);
                    if (trackDetails != null)
                    {
                        gettingTrackInfo = trackDetails;
                        showDialog(DIALOG_PROGRESS_INFO);
                    }
                }
                break;
			case MENU_RINGTONE:
                if (showRingtoneOption)
                {
                    // Setting a sound needs write-settings access first, then storage access.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(MENU_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_RINGTONE, position);
                    }
                }
				break;
			case MENU_NOTIFICATION:
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(MENU_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_NOTIFICATION, position);
                    }
                }
				break;
			case MENU_ALARM:
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(MENU_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_ALARM, position);
                    }
                }
				break;
			case MENU_SHARE_TRACK:
                if (showShareOption)
                {
                    // shareIntent stays null when the playlist or the item is missing; an error
                    // toast is shown instead and no activity starts.
                    Intent shareIntent = null;

                    // Share playlist track
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            String message = buildTrackLabel(track);

                            if (message.length() == 0)
                            {
                                String appTitle = AppIconHelper.getAppName(this, appIconId);
                                message = getString(R.string.listening_to, appTitle);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
				break;
			case MENU_START_CACHE_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem selection = playlist.getItem(position);
					// Download-and-play applies only to cacheable items that are not live streams.
					if (selection != null && selection.isCacheable() && !selection.type.isLiveStream())
					{
						// Builds a play intent for AudioService carrying the track index, player
						// type, playlist id, the playlist manager's action prefix, the title, and
						// a PendingIntent that reloads the playlist file. That intent is then
						// wrapped in another PendingIntent for the cache service to fire once the
						// download finishes. Each PendingIntent gets a fresh IdGenerator request
						// code, because PendingIntents that differ only in extras are otherwise
						// treated as one, and flag 0 keeps the first one's extras.
						int requestCode = IdGenerator.next();
						Playlist curPlaylist = playlist;

						String title = selection.title;
						Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
						if (curPlaylist != null)
						{
							String pId = curPlaylist.id;
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", pId);
						}
						intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX",
								Audio627315_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
						}

						Intent loadIntent = Audio627315_PlaylistManager.createLoadIntent(this, "Audio627315_playlist.json");
						int loadRequestCode = IdGenerator.next();
						PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);

						intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						// Handed to the cache service to start playback once the item is downloaded
						final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null)
						{
							// When the cache service is bound, the download is requested directly.
							// Otherwise a DOWNLOAD intent with the same uri, the autoplay flag and
							// the PendingIntent starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(selection.uri, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", selection.uri);
								downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							getEventAction();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_QUEUE_CACHE_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem selection = playlist.getItem(position);
					if (selection != null && selection.isCacheable() && !selection.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							// Queued downloads do not autoplay; the intent fallback sets AUTOPLAY
							// false and carries no play intent.
							audioCacheService.queueDownload(selection.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", selection.uri);
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_CANCEL_CACHE_DOWNLOAD:
				// Cancelling goes through the bound cache service only.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selection = playlist.getItem(position);
					if (selection != null)
					{
						audioCacheService.cancelDownload(selection.uri);
					}
				}
				break;
			case MENU_REMOVE_CACHED_FILE:
				// Deleting the cached file uses the service when it is bound and a DELETE intent
				// otherwise.
				if (playlist != null)
				{
					AudioItem selection = playlist.getItem(position);
					if (selection != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(selection.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", selection.uri);
							startService(intent);
						}
					}
				}
				break;
			case MENU_CLEAR_CACHE_ITEM_STATE:
				// Resets the saved progress for the item. For the current track of the active
				// playlist, it also seeks the service to 0. For any other track, only the cache
				// progress is reset, and only when the cache service is bound. The list is redrawn
				// whenever something changed.
				if (audioService != null && playlist != null)
				{
					boolean refreshFlag = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							String url = playlist.getItemUri(position);
							audioCacheService.setItemProgress(url, 0);
						}
						refreshFlag = true;
					}
					else if (audioCacheService != null)
					{
						String url = playlist.getItemUri(position);
						audioCacheService.setItemProgress(url, 0);
						refreshFlag = true;
					}
					if (refreshFlag)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_PLAY_TRACK:
			case MENU_PLAY_SELECTED_TRACK:
				playTrack(position);
				getEventAction();
				getActivityTitleForAnalytics();
				break;
			case MENU_PAUSE_TRACK:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service holds; other rows are ignored but still count as handled.
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_STOP_TRACK:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its checks made it do nothing, so the menu
		// item counts as consumed.
		return true;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls, restores saved state, starts getting the playlist and applies
		// colors; binding to the services waits for onStart.
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio627315_activity_title);
		boolean restoringToShowInfo = false;
		
		// The music controls are inflated from a ViewStub. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout, and the stub is hidden if nothing was
		// inflated.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View layout = stub.inflate();
			if (layout == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// Every control button routes to onClick; a missing view is skipped rather than failing.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

		// Create layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when the adapter content changes.
		// The layout manager is kept in a field for saving and restoring the scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appIconId == -1)
		{
			appIconId = AppIconHelper.getAppNameResId(this);
		}
		
		// Restores the state written by onSaveInstanceState, using the same keys. A saved
		// gettingTrackInfo means a metadata fetch was running when the activity went away, which
		// also counts as restoring the info dialog.
		if (savedInstanceState != null)
		{
			restoringToShowInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringToShowInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
			{
				restoringToShowInfo = true;
			}

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needToRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Get the track to autoplay, if any
		Intent intent = getIntent();
		// Autoplay is read only on a fresh start, so recreating the activity after a rotation does
		// not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}

        autoPlayFirst = false;
        // If the playlist manager is not already loading, a playlist is obtained now. Expandable
        // playlists are loaded from the JSON file by the manager, while static ones are built here
        // from four resource arrays and shown at once. Otherwise the load in progress reports back
        // through PlaylistManagerReceiver.
        if (!Audio627315_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio627315_track_types,
                    R.array.Audio627315_track_files);
            if (playlistExpandable)
            {
                needToRefresh = true;

                // Load the saved playlist, accepting one up to a day old unless track info is being shown
                long maxAgeMilliseconds = 0L;
                if (!showingTrackInfo && !restoringToShowInfo)
                {
                    // 86400000 ms is 24 × 60 × 60 × 1000.
                    maxAgeMilliseconds = 86400000L;
                }
                intent = new Intent("com.mivorio.dev653868.app1073537.Audio627315.PlaylistManager.action.LOAD",
                        null, this, Audio627315_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
                        "Audio627315_playlist.json");
                intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliseconds);
                startService(intent);
            }
            else
            {
                // The list is a static list.
                Playlist.PlaylistExpander constructor = new Playlist.PlaylistExpander(this);
                constructor.name = "Audio627315/playlist_76";
                Playlist.PlaylistExpander filled = constructor.addTracks(this,
                        R.array.Audio627315_track_files,
                        R.array.Audio627315_track_titles,
                        R.array.Audio627315_track_descriptions,
                        R.array.Audio627315_track_types);
                // The built playlist takes the current shuffle and repeat modes and uses the class
                // name as its id, the same id that expandPlaylist gives the expandable playlist.
                filled.kind = Playlist.PlaylistKind.AUTOMATIC;
                filled.shuffleMode = currentShuffleMode();
                filled.repeatMode = currentRepeatMode();
                filled.id = getClass().getName();

                // Store the static playlist and show it.
                playlist = filled.build();

                updateList();
            }
        }
        else
        {
            // On a recreated activity these flags already came from the saved state, so they are
            // recomputed only on a fresh start. If the manager is still expanding, the refresh
            // indicator is shown again.
            if (savedInstanceState == null)
            {
                needToRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio627315_track_types,
                        R.array.Audio627315_track_files);
            }
            if (Audio627315_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// The starting display rotation is recorded in lastRotation.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// Runs last so the control views inflated above exist. -1 takes the accent from the
		// toolbar theme until onToolbarSwatchReady supplies colors.
		applyToolbarColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog = null;
		OnCancelListener cancelListener = null;

		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				// The layout is inflated on each creation and kept in trackInfoView, which
				// onPrepareDialog fills and onSaveInstanceState reads the scroll position from. OK
				// and cancel both clear showingTrackInfo, which onSaveInstanceState then saves.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					});

				cancelListener = new OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				builder.setOnCancelListener(cancelListener);
				
				dialog = builder.create();
				break;
			case DIALOG_PROGRESS_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running metadata task and removes the
				// dialog, so the next showDialog calls onCreateDialog again.
				cancelListener = new OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_PROGRESS_INFO);
						}
					}
				};
				progressDialog.setOnCancelListener(cancelListener);
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Share is pinned to the toolbar when enabled; otherwise its item is removed.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists. If showRefreshAction ran before
		// the menu existed, it left refreshVisible set, and the indicator is shown now.
		if (needToRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshVisible)
			{
				showRefreshAction();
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
	
	@Override
	public void onDestroy()
	{
		// Cancel any running track info task
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		
		// Registered once in onStart and, unlike the other two receivers, not unregistered in
		// onStop, so a playlist load that finishes while the activity is stopped still reaches it.
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// audioService is dropped only here; onServiceDisconnected and onStop leave the reference
		// in place.
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean wasHandled = false;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				wasHandled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so that updateList can restore it after the
				// expanded playlist arrives.
				saveScrollPosition();
                expandPlaylist();
				
				getEventAction();
				getActivityTitleForAnalytics();
				wasHandled = true;
				break;
			// The repeat items count as handled only when a playlist exists; otherwise they fall
			// through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					wasHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					wasHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					wasHandled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				wasHandled = true;
				break;
            case R.id.share:
                String message = "";
                // With a prepared service, the share text is the now-playing text, unless it is
                // the no-track placeholder, followed by the uri of a remote current item.
                // Otherwise the playlist's current item is labelled with buildTrackLabel, and an
                // empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared())
                {
                    String streamTitle = audioService.getNowPlayingText();
                    if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Playing a Playlist track
                    AudioItem selection = playlist.getCurrentItem();
                    message = buildTrackLabel(selection);
                }

                if (message.length() == 0)
                {
                    String appTitle = AppIconHelper.getAppName(this, appIconId);
                    message = getString(R.string.listening_to, appTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                wasHandled = true;
                break;
            default:
                break;
		}

		return wasHandled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause so restoreScrollPosition can return to it.
		saveScrollPosition();
		retainingConfig = false;
	}
	
	/**
	 * Update the Playlist track info dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			// For the progress dialog, picks a metadata task by the item's kind. Live streams are
			// queried for stream info unless their uri equals lastBadHtml, in which case empty
			// info is shown at once. Asset items are read from the assets folder, and anything
			// else goes through HtmlTrackInfoTask. Each task calls showTrackInfo when its info is
			// ready.
			case DIALOG_PROGRESS_INFO:
				final AudioItem item = gettingTrackInfo;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewBadHtml(item.uri))
						{
							gettingTrackInfo = item;
							MetadataTask.Callbacks listener = new MetadataTask.Callbacks()
							{
								@Override
								public void onTrackInfoReady(TrackInfo2 info)
								{
									showTrackInfo(item, info);
								}
							};
							ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						gettingTrackInfo = item;
						MetadataTask.Callbacks listener = new MetadataTask.Callbacks()
                        {
							@Override
							public void onTrackInfoReady(TrackInfo2 info)
							{
								showTrackInfo(item, info);
							}
						};
						if (item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							trackInfoTask = assetTask;
							try
							{
								// Get name of asset to fetch
								String assetName = item.uri;
								AssetManager assetManager = getAssets();
								// The asset path is the playlist's folder plus the item uri, so
								// folder "Audio627315/playlist_76" and uri "a.mp3" give
								// "Audio627315/playlist_76/a.mp3". A null or empty folder leaves
								// the uri as it is.
								String folder = playlist != null ? playlist.folder : "Audio627315/playlist_76";
								if (folder != null && !"".equals(folder))
								{
									assetName = folder + "/" + assetName;
								}
								assetTask.execute(new AssetFileDescriptor[]{assetManager.openFd(assetName)});
							}
							catch (IOException ex)
							{
								// A failing openFd ends the fetch. The task fields are cleared and
								// empty info is shown through the handler, so the progress dialog
								// is still replaced.
								ex.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else
						{
							HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
							trackInfoTask = htmlTask;
							htmlTask.execute(new String[]{item.uri});
						}
					}
				}
				else if (handler != null)
				{
					// With no pending item, the dialog is removed on a later handler turn rather
					// than inside this prepare call.
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_PROGRESS_INFO);
						}
					});
				}
				break;
			case DIALOG_TRACK_INFO:
				// Fills the info dialog from the trackInfo fields, showing the track_has_no_title
				// string when the title is missing. Each of the artist, album, year, stream info
				// and description sections has heading, line and text views, which are shown only
				// when the section's text is non-empty and set to GONE otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Set the title
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					
					// Artist
					View headingLayout;
					View bodyLayout;
					TextView textView;
					{
						headingLayout = trackInfoView.findViewById(R.id.artist_heading);
						bodyLayout = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (headingLayout != null)
							{
								headingLayout.setVisibility(View.VISIBLE);
							}
							if (bodyLayout != null)
							{
								bodyLayout.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingLayout != null)
							{
								headingLayout.setVisibility(View.GONE);
							}
							if (bodyLayout != null)
							{
								bodyLayout.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}
					
					// Album
					headingLayout = trackInfoView.findViewById(R.id.album_heading);
					bodyLayout = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingLayout != null)
						{
							headingLayout.setVisibility(View.VISIBLE);
						}
						if (bodyLayout != null)
						{
							bodyLayout.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingLayout != null)
						{
							headingLayout.setVisibility(View.GONE);
						}
						if (bodyLayout != null)
						{
							bodyLayout.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					// Year
					headingLayout = trackInfoView.findViewById(R.id.year_heading);
					bodyLayout = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingLayout != null)
						{
							headingLayout.setVisibility(View.VISIBLE);
						}
						if (bodyLayout != null)
						{
							bodyLayout.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingLayout != null)
						{
							headingLayout.setVisibility(View.GONE);
						}
						if (bodyLayout != null)
						{
							bodyLayout.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					// Shoutcast
					headingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
					bodyLayout = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingLayout != null)
						{
							headingLayout.setVisibility(View.VISIBLE);
						}
						if (bodyLayout != null)
						{
							bodyLayout.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingLayout != null)
						{
							headingLayout.setVisibility(View.GONE);
						}
						if (bodyLayout != null)
						{
							bodyLayout.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					// Description
					headingLayout = trackInfoView.findViewById(R.id.description_heading);
					bodyLayout = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingLayout != null)
						{
							headingLayout.setVisibility(View.VISIBLE);
						}
						if (bodyLayout != null)
						{
							bodyLayout.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog has laid out the
							// new text.
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingLayout != null)
						{
							headingLayout.setVisibility(View.GONE);
						}
						if (bodyLayout != null)
						{
							bodyLayout.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu item matching the current modes: shuffle off for SEQUENTIAL and on
		// for any other mode, and the matching repeat item with OFF as the default.
		Playlist.ShuffleMode shuffleMode = currentShuffleMode();
		
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null)
			{
				int checkItemId = R.id.shuffle_mode_off;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					checkItemId = R.id.shuffle_mode_off;
				}
				else
				{
					checkItemId = R.id.shuffle_mode_on;
				}
				MenuItem checkItem = shuffleSubmenu.findItem(checkItemId);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}
		
		Playlist.RepeatMode repeatMode = currentRepeatMode();
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null)
			{
				int checkItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkItemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						checkItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkItem = repeatSubmenu.findItem(checkItemId);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// The request code here is the menu kind passed to setSoundWithPermission. The track
			// comes from pendingTrackIndex, which is still set at this point.
			case MENU_RINGTONE:
				// An empty grantResults array, which the system delivers when the request is
				// interrupted, counts as denied.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(
						requestCode,
						permissions,
						grantResults);
		}
		// The pending request is cleared in every case, including request codes passed on to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable)
		{
			AdManager.refresh();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveState)
	{
		super.onSaveInstanceState(saveState);
		
		// These keys must match the ones onCreate reads. The info dialog's scroll position is read
		// from the live view only while the dialog is showing; otherwise no TrackInfoScrollY is
		// stored and onCreate falls back to 0.
		if (gettingTrackInfo != null)
		{
			saveState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		saveState.putString("LastBad7Html", lastBadHtml);
		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saveState.putString("TrackInfoTitle", trackInfoTitle);
		saveState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveState.putString("TrackInfoArtist", trackInfoArtist);
		saveState.putString("TrackInfoYear", trackInfoYear);
		saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", trackInfoDescription);

		saveState.putBoolean("StartProgressWhenActionReady", refreshVisible);
		saveState.putBoolean("NeedRefreshAction", needToRefresh);
		saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, with the START action, while the cache service is
        // both started and bound. Receivers are registered once per start. updatePlaybackUi runs
        // right away with whatever service reference is held, and again from onServiceConnected.
        if (!serviceBound && !serviceBinding)
        {
            // Start service and bind to it here
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
		
		// Set up receiver to handle broadcasts from audio service
		if (audioServiceReceiver == null)
		{
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
                broadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
			}
		}
		
		// Register for broadcasts from SetRingtoneService
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
		
		// Register for broadcasts from the playlist manager
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev653868.app1073537.Audio627315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627315.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Expandable playlists are saved to the JSON file on stop, unless the manager is already
		// saving.
		if (playlistExpandable)
		{
			if (!Audio627315_PlaylistManager.isSaving(this))
			{
				savePlaylistFile();
			}
		}
		
		// The sync task is cancelled before the cache service is unbound, so its loop stops
		// checking cache entries.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
            serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		// Cached views are cleared so the next updatePlaybackUi and setTrackTitle look them up
		// again.
		titleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int preferredColor, int fallbackColor)
	{
		// A preferred color other than -1 paints the music controls' background. The fallback
		// color becomes the accent through applyToolbarColor, where -1 means the toolbar theme's
		// color.
		if (preferredColor != -1)
		{
			toolbarColor = preferredColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(fallbackColor);
	}
	
	@Override
	protected void onUserLeaveHint()
    {
	}
	
	/**
	 * Set the content view for this activity.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	private void updateList()
	{
		// Shows the playlist in the list, creating the adapter on first use and swapping the
		// playlist afterwards, then restores the saved scroll position. Pending autoplay is
		// handled only when both the playlist and the service are present; otherwise it waits for
		// onServiceConnected.
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio627315));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreScrollPosition();
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// Java's operator precedence reads this as stopped, or paused on a different
				// playlist. A service that is playing, or paused on this same playlist, is not
				// interrupted, and autoPlayTrack is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !isSame)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayFirst)
				{
					return;
				}
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame)
				{
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}
	
	private Playlist.RepeatMode currentRepeatMode()
	{
		// Take the saved pref, if any
		Playlist.RepeatMode repeatMode = readRepeatModePref();
		
		// If no pref, get the mode from the UI or svc playlist, if any. If not available, default to "Off".
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode currentShuffleMode()
	{
		// Take the saved pref, if any
		Playlist.ShuffleMode shuffleMode = readShuffleModePref();
		
		// If no pref, get the mode from the UI or svc playlist, if any. If not available, default to sequential.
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
	
	private SharedPreferences getPrefs()
	{
		// A named preferences file for the modes, separate from the activity-private
		// getPreferences file that holds the scroll position.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity",
                Context.MODE_PRIVATE);
		return prefs;
	}
	
	private Playlist.RepeatMode readRepeatModePref()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}
	
	private Playlist.ShuffleMode readShuffleModePref()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}
	
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// With no saved value the list scrolls to row 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible and is saved as 0. The playlist's player state and
			// current index are stored alongside it.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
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
	
	private void resetPlaybackProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

    // See if we have a manifest write system settings permission, like on SDK version 23
    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime write-settings permission, so it counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // We have permission, because it's not required in this SDK
            return true;
        }

        // Check to see if we have permission on this SDK
        return Settings.System.canWrite(this);
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telManager = (TelephonyManager) Audio627315.this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Otherwise PHONE_TYPE_NONE, as
        // reported by devices without a phone radio, means no service.
        boolean result = (telManager == null) ?
                true :
                (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }
	
	private void startTitleBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void showRefreshAction()
	{
		// If the menu's refresh item exists, its action view is expanded as a progress indicator.
		// If not, refreshVisible records the request so onCreateOptionsMenu shows it once the menu
		// is built.
		if (refreshItem != null)
		{
			// Display the item
			MenuItem item = refreshItem;
			android.support.v4.view.MenuItemCompat.expandActionView(item);

            refreshVisible = false;
		}
		else
		{
			// Show it once the menu item exists
            refreshVisible = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			// Hide the item
			MenuItem item = refreshItem;
			android.support.v4.view.MenuItemCompat.collapseActionView(item);
		}
        // The pending flag is always cleared, even when there is no menu item to collapse.
        refreshVisible = false;
	}
	
	private void updatePlaybackUi()
    {
		// Has two states. When the service is not on this playlist, the controls reset to zero,
		// the title shows the no-track text and blinking stops. Otherwise the bar is enabled, and
		// once the service is prepared its max, position, title and times come from the service,
		// with progressUpdater scheduled while playing.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || (!isPlayingThisPlaylist()))
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
            else
            {
				// Show and initialize seek bar
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					int maxPosition = audioService.getDuration();
					seekBar.setMax(maxPosition);
					
					String currentTitle = statusText;
					// The title is replaced only if the view has not been looked up yet, no title
					// was set, or it shows the placeholder, so text set elsewhere, such as an
					// error message from the service, stays.
					if (titleView == null || 
							currentTitle == null ||
							currentTitle.equals(getString(R.string.no_track)))
                    {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					String currentTimeString;
					
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentTimeString = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTime(currentTimeString);
					
					String totalTimeString;
					
					int totalMilliseconds = audioService.getDuration();
					// A -1 from getDuration shows 0:00 as the total.
					if (totalMilliseconds != -1)
					{
						totalTimeString = TimeFormatter.format(totalMilliseconds);
					}
					else
					{
						totalTimeString = "0:00";
					}
					setTotalTime(totalTimeString);
					
					// Start periodic updates if it's playing
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying)
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call. Only user drags count; they seek the
				// service only while it is on this playlist, and the time label follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}
				
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// True only when the service holds the same playlist as the activity; it says nothing
		// about whether playback is running.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void refreshModeIcons()
	{
		updateShuffleIcon(currentShuffleMode());
		updateRepeatIcon(currentRepeatMode());
	}
	
	private void stopTitleBlink()
	{
		// Does nothing until setCurrentTime has found the label. Otherwise it stops the timer and
		// leaves the label visible, whatever phase the blink was in.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Expand the playlist from the string arrays. Shows the progress indicator until
     * the playlist manager reports back.
     */
    private void expandPlaylist()
    {
        // Asks Audio627315_PlaylistManager to rebuild the playlist from the resource arrays and
        // save it to the JSON file. The empty playlist carrying name, kind, modes and id is placed
        // in the manager's static slot before the service starts. The result comes back as
        // PLAYLIST_EXPANDED, whose handler hides the refresh indicator.
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627315.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio627315_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio627315/playlist_76";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.id = getClass().getName();

        // Make the Playlist available for the service to expand
        Audio627315_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio627315_track_files);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio627315_track_titles);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio627315_track_descriptions);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio627315_track_types);
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627315_playlist.json");
        intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		
		// Start progress indicator
		showRefreshAction();
	}

	/**
	 * Null until cacheServiceConnection connects.
	 */
	private AudioCacheService audioCacheService;

	private CacheSession cacheSession;
	
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still point
     * at the service even though the activity is unbound.
     */
    private AudioService audioService;
	
	/** The current playlist or null if there isn't one yet. */
    private Playlist playlist;

    private boolean cacheBound;
	
    /**
     * True while the track info dialog is up; saved and restored across recreation.
     */
    boolean showingTrackInfo;
	
	/** The RecyclerView for this activity */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
	
	/**
	 * Request to play the first track once the playlist and the service are both ready; onCreate
	 * sets it false.
	 */
	private boolean autoPlayFirst;
	
	/**
	 * Track position to play once ready, -1 for none; read from the AutoPlayTrack extra on a fresh
	 * start.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needToRefresh;

    @Override
	protected boolean getHandleCustomWindowColor()
	{
        return false;
	}

    /**
     * Set when showRefreshAction ran before the menu existed; saved across recreation.
     */
    private boolean refreshVisible;
	
    /**
     * Text shown by the track info dialog, filled by fillTrackInfo and saved across recreation.
     */
    String trackInfoTitle;
	
    String trackInfoArtist;
	
    String trackInfoAlbum;
	
    String trackInfoYear;
    
    String trackInfoShoutcast;
	
    String trackInfoDescription;
	
	/**
	 * Scroll position of the info dialog's text, 0 for the top.
	 */
	int trackInfoScrollY;
	
	/** The track we're getting info for */
    AudioItem gettingTrackInfo;
	
	/** The task that is running to get track info */
    MetadataTask trackInfoTask;
	
    /**
     * Compared in isNewBadHtml; volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays call for expansion by the manager; false for a static playlist
	 * built in onCreate.
	 */
	private boolean playlistExpandable;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;
	
	private MenuItem refreshItem;
	
    // Acts upon broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
        {
			// Broadcasts are ignored unless the service holds this activity's playlist, so another
			// playlist's playback never changes these controls.
			String action = intent.getAction();

            // Make sure the broadcast is about this playlist
            if (!isPlayingThisPlaylist())
            {
                return;
            }

			if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action))
            {
				// Playback state changed
				String state = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; a missing or unknown value
				// makes valueOf throw. Playing refreshes the whole UI, which schedules
				// progressUpdater. Paused starts the blink. Preparing shows the new title and
				// zeroes progress. Stopped resets progress and blanks the title unless it already
				// shows the placeholder.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Set progress to zero
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetPlaybackProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

				// The list is redrawn after every state change so its rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
            else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action))
            {
				// Seek position changed
				if (seekBar != null)
				{
					// The position defaults to 0 when the extra is missing.
					int seekPosition = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
            else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
				// Now playing text changed
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track placeholder. While the service is stopped, a
				// non-placeholder title is blanked instead, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
            else if (!"com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action))
            {
				// Error message for UI
				String message = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
				// A missing message leaves the title as it was.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
    }

    // Acts upon broadcasts from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Acts upon broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();
			if ("com.mivorio.dev653868.app1073537.Audio627315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
				// Decided before the local playlist is replaced: the service gets the loaded
				// playlist only if it had none or was on the activity's previous one. The
				// preferred modes override whatever the loaded file held, the file is saved again
				// with them, and the paused blink resumes if the service is on this playlist.
				boolean replaceSvcPlaylist = audioService != null && 
						(
							audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist)
						);
				// Get the playlist that was loaded
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist theList = Audio627315_PlaylistManager.getCurrentPlaylist();
				if (theList != null)
				{
					playlist = theList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateList();
					refreshModeIcons();
					savePlaylistFile();

					if (replaceSvcPlaylist)
					{
						audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
					}
					
					// Refresh UI
					updatePlaybackUi();
					
					// Blink paused title if the loaded playlist is active
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTitleBlink();
					}
				}
			}
            else if ("com.mivorio.dev653868.app1073537.Audio627315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
				// Expand the playlist and save it
				expandPlaylist();
			}
            else if ("com.mivorio.dev653868.app1073537.Audio627315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
				// Handled like PLAYLIST_LOADED except there is no save, since the expand request
				// already asked the manager to save. The refresh indicator is hidden whether or
				// not a playlist came back.
				boolean replaceSvcPlaylist = audioService != null && 
						(
							audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist)
						);
				// Get the playlist that was expanded
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist theList = Audio627315_PlaylistManager.getCurrentPlaylist();
				if (theList != null)
				{
					playlist = theList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateList();
					refreshModeIcons();
					if (replaceSvcPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
            else if (!"com.mivorio.dev653868.app1073537.Audio627315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev653868.app1073537.Audio627315.PlaylistManager.broadcast.ERROR".equals(action))
            {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
				// by hiding the refresh indicator.
				String statusString = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus)
                    {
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
	
	private void savePlaylistFile()
	{
        // Puts the activity's playlist in the manager's static slot and asks the manager to save
        // it to the JSON file. expandPlaylist uses the same slot, so each call overwrites what the
        // other placed there.
        Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627315.PlaylistManager.action.SAVE",
                null,
                this,
                Audio627315_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627315_playlist.json");
		Audio627315_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	// Receives broadcasts from the SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();
			if (!"com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action))
            {
				"com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Reconciles the cache state of the playlist's items with the files on storage and the player
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a background thread and reads the activity's fields directly. It walks every
			// track, stopping early once cancelled, and returns whether any cache entry changed.
			Playlist playlist = Audio627315.this.playlist;
			boolean changed = false;
			if (playlist != null && audioCacheService != null)
			{
				boolean storageAvailable = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null)
				{
					boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// currentTrack is the service's item only when this is the active playlist.
					AudioItem currentTrack = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String url = track.uri;
							boolean isCurrent = track.isSameAs(currentTrack);
							if (audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);
								// A complete entry is marked incomplete when storage is
								// unavailable or its file is gone. A DOWNLOADED entry that is not
								// yet complete becomes complete if its file exists and is reset to
								// NONE otherwise. For example, a complete entry whose file was
								// deleted gets setItemComplete(url, false), and changed becomes
								// true.
								if (cacheItem.complete)
								{
									if (!(storageAvailable && isItemFileExisting(cacheItem.fileName)))
									{
										audioCacheService.setItemComplete(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && isItemFileExisting(cacheItem.fileName))
									{
										audioCacheService.setItemComplete(url, true);
									}
									else
									{
										audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued tracks that are cacheable and not
								// live streams are queued again with the service. A PLAYING or
								// STREAMING entry that is not the current track of the active
								// playlist is set to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (track.isCacheable() && !track.type.isLiveStream())
									{
										audioCacheService.queueDownload(track.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isActivePlaylist || !isCurrent))
								{
									audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track of the active playlist gets its state from the
							// service, whether or not it has a cache entry: STREAMING or PLAYING
							// while playing, PAUSED when paused, and left alone when neither.
							if (isActivePlaylist && isCurrent)
							{
								CacheItem.CacheState newState;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run. Entries that are neither
					// complete nor DOWNLOADED, and complete entries whose file is present, are
					// skipped without counting as a change.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String url = track.uri;
							if (audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.complete)
								{
									if (storageAvailable && isItemFileExisting(cacheItem.fileName))
									{
										continue;
									}
									audioCacheService.setItemComplete(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && isItemFileExisting(cacheItem.fileName))
									{
										audioCacheService.setItemComplete(url, true);
									}
									else
									{
										audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread after the background work. When cancel(true) was called,
			// AsyncTask calls onCancelled instead, so a stopped activity does not redraw the list.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
