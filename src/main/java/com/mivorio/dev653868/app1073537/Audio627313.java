/*
 * Runs a music-player screen. It shows a playlist in a RecyclerView, sends play, pause, stop, skip
 * and seek commands to AudioService as explicit service intents, and copies that service's state
 * back into the seek bar, time labels, title and play/pause buttons. The playlist is either built
 * directly from string-array resources or, when it is expandable, loaded, expanded and saved by
 * Audio627313_PlaylistManager, whose results come back as local broadcasts. onStart binds
 * AudioService and AudioCacheService and registers receivers; onStop saves, cancels CacheSyncTask,
 * unbinds and unregisters, so every service field may be null whenever UI code runs. Per-track
 * context menus set ringtones through a write-settings and storage-permission chain, share text,
 * show metadata in a managed dialog, and start, queue, cancel or delete downloads.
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
 * The activity is its own click, item-click and context-menu listener, so the same instance is
 * handed to every transport button and to PlaylistAdapter, and all their events meet in onClick,
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio627313 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;

	/**
	 * One helper instance is shared by every instance of this activity and is used only to answer
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Holds the ringtone mode (1 ringtone, 2 notification, 3 alarm, the same numbers as the
	 * context-menu groups) across the write-settings screen and the runtime permission prompt; -1
	 * means no request is in progress.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Track index paired with pendingPermissionRequest; both are set together and reset to -1
	 * together once the flow ends, whether it succeeded, was denied or was cancelled.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private Playlist playlist;
	private Toast toast = null;

	/**
	 * Resource id of the app name, resolved once in onCreate and used to build the share text when
	 * a track yields no description.
	 */
	int defaultTitleId = -1;

	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound goes true in onServiceConnected; bindPending goes true as soon as bindService
	 * is called, so a second onStart before the connection arrives does not bind again. onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	// used to sync with audio service state
	private AudioService audioService;
	/**
	 * Connection for AudioService. On connect it syncs the player UI, hands the UI's playlist to
	 * the service or takes the service's copy, and then runs any queued auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
    		// The binder only carries a reference to the service, and its get() may yield null,
    		// which is why every later use checks audioService first.
    		audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
    		serviceBound = true;
    		refreshPlayerUi();
    		traceSeekBar();
			// Restarts the blinking time label when the service is paused on this same playlist,
			// so the paused look comes back after the screen is recreated.
			if (audioService != null && isPlayingCurrent()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

    		// see if we have a cached playlist to use to start
    		if (playlist != null && audioService != null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			// An empty service playlist (null or size 0) means nothing is queued there, so
    			// ours becomes the service's.
    			if (servicePlaylist == null || servicePlaylist.size() == 0) {
    				// if there isn't one in the service, then hand it ours
    				audioService.setPlaylist(playlist);
    				audioService.startIndex = 0;
    				audioService.setAutoPlay(isStreamCacheEnabled());
    			} else {
    				// When both describe the same list, the service's instance replaces ours so
    				// the UI and the service share one object, including its current index and
    				// shuffle order.
    				if (playlist.isSamePlaylist(servicePlaylist)) {
	    				// use the service's playlist since the one in the UI was a stub
	        			playlist = servicePlaylist;
	        			audioService.startIndex = 0;
	        			audioService.setAutoPlay(isStreamCacheEnabled());
	        			isStreamCacheEnabled();

	        			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
	        			if (playlistAdapter != null) {
	        				playlistAdapter.setPlaylist(servicePlaylist);
	        			}
    				}
    			}
    			isStreamCacheEnabled();

    			// handle initial command, either play the requested track or start a pending load
    			if (autoPlayTrack >= 0) {
    				playTrack( autoPlayTrack );
    				autoPlayTrack = -1;
    				playlistLoadPending = false;
    			} else if (playlistLoadPending) {
    				playTrack( 0 );
    				playlistLoadPending = false;
    			}
    		}

    		// set up shuffle and repeat indicators
    		updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy, so
			// later calls still null-check it.
			serviceBound = false;
		}
    };

	// used to manage the cache
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Connection for AudioCacheService. Connecting is the only place CacheSyncTask is started, so
	 * cache records are reconciled once per successful bind, which happens on each onStart while
	 * unbound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache file must be selected before the merge and before the sync task starts,
			// because both work on the selected cache.
			audioCacheService.selectCache("audio_cache.dat");

			// merge any cache from previous version if necessary
			audioCacheService.mergeCachedFile("Audio627313_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads everything through its activity field, so that field must be set
			// before execute().
			cacheSyncTask.activity = Audio627313.this;
			cacheSyncTask.execute();
			isStreamCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops the cache listener because it belonged to the connection that just ended.
			cacheListener = null;
			isStreamCacheEnabled();
		}
    };
	private CacheSession cacheListener;

    // local broadcast receiver instances
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // utility classes for the UI
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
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
    private boolean blinkVisible = false;

    // handlers
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second to move the seek bar and the current-time label. It reposts
     * itself only while the service reports playing, so the loop ends on its own after a pause or
     * stop and is restarted by refreshPlayerUi.
     */
    private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getPosition();
					// getPosition returns -1 when there is no position; the bar is still given
					// that value, which SeekBar clamps to its minimum, and the label shows 0:00.
					if (currentPos != -1) {
						seekBar.setProgress( currentPos );
						setCurrentTime( TimeFormatter.format(currentPos) );
					} else {
						seekBar.setProgress( currentPos );
						setCurrentTime( "0:00" );
					}
					if (audioService.isPlaying()) {
			    		// The repost is made on the seek bar, so it runs on the UI thread together
			    		// with the view updates.
			    		seekBar.postDelayed(progressUpdater, 1000 );
					}
					return;
				}
				traceSeekBar();
			}
		}
	};

    /**
     * Delivers a metadata result to the screen. Clearing metadataTask and pendingItem right away
     * means a state save from here on does not restart the lookup; the rest is posted to the
     * main-thread handler because the callback may arrive from the background task.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    	final Handler threadHandler = handler;
		metadataTask = null;
		pendingItem = null;
		if (threadHandler != null) {
    		threadHandler.post(new Runnable() {

    			@Override
    			public void run() {
    				// Closes the 'getting track info' progress dialog (id 3) before the info
    				// dialog (id 2) opens, so the two are never shown together.
    				removeDialog( 3 );

    				// TrackInfo2.empty() is compared by identity, so only that exact instance, or
    				// null, counts as 'no data'.
    				if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
    					String eol = System.getProperty("line.separator");
    					// With item title "Radio One" and song title "News", the dialog title
    					// becomes "Radio One", a blank line, then "News"; an empty song title
    					// leaves just "Radio One".
    					trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ?
    										item.title + eol + eol + trackInfo.getSongTitle()
    										: item.title);
    					// Builds five lines from the stream server's data: online or offline (any
    					// non-zero status is online), current and unique listeners, peak, maximum,
    					// then bitrate.
    					trackInfoShoutcast =
	    					getString( trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
	    					getString( R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol +
	    					getString( R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
	    					getString( R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
	    					getString( R.string.metadata_bitrate, trackInfo.bitrate);
    				} else {
    					trackInfoTitle = item.title;
    					trackInfoShoutcast = "";
    				}

    				// Artist, album and year are emptied here, so onPrepareDialog hides those
    				// three sections for every result from this path.
    				trackInfoArtist = "";
    				trackInfoAlbum = "";
    				trackInfoYear = "";
    				trackInfoDescription = item.description;
    				// A new result always opens scrolled to the top; only a recreated dialog
    				// restores a saved scroll offset.
    				trackInfoScrollY = 0;
    				showingTrackInfo = true;
    				// The first showDialog(2) builds the dialog in onCreateDialog; this and every
    				// later call refill it in onPrepareDialog from the trackInfo fields set above.
    				showDialog( 2 );

    				isNewBadUrl( item.uri );
    			}
    		});
		}
	}

    private boolean isNewBadUrl(String uri) {
    	if (uri == null || uri.equals( lastBadUrl ))
    		return false;

    	return true;
	}

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;
    private boolean retainingForConfigChange;
	/**
	 * True when the playlist is expandable; decides whether the refresh menu item is kept and is
	 * saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * then expands it.
	 */
	private boolean refreshAnimating;
	/**
	 * Item whose metadata is being fetched. It is parcelled into the saved state, so a rotation
	 * during the lookup restarts it in onPrepareDialog(3).
	 */
	AudioItem pendingItem;
	MetadataTask metadataTask;
    /**
     * Written from the metadata callback and read on the UI thread; volatile makes each write
     * visible to the other thread.
     */
    volatile String lastBadUrl;
    boolean showingTrackInfo;
    /**
     * The trackInfo strings hold the info dialog's contents, so onPrepareDialog can refill it and
     * onSaveInstanceState can carry them across recreation.
     */
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * View references are looked up lazily on first use and kept; trackTitleView and seekBar are
	 * set back to null in onStop and playTrack so they are looked up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog, read from the live view on save and reapplied
	 * after the dialog's layout pass.
	 */
	int trackInfoScrollY;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True when the track list is loaded through the playlist manager rather than built straight
	 * from resources; controls saving in onStop and the ad refresh in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks the next service connection or refreshList to start from the first track; onCreate
	 * clears it.
	 */
	private boolean playlistLoadPending;
	private MenuItem refreshMenuItem;
	/**
	 * These flags gate the ringtone, notification, alarm and share menu entries, and each
	 * context-menu handler checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;
	private String statusText;
	private int toolbarColor;
	private int lastRotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean traceSeekBar() {
		return false;
	}

	private static boolean isStreamCacheEnabled() {
		return false;
	}

	private static boolean shouldRefreshPlayerUi() {
		return true;
	}

	private static boolean traceNowPlaying() {
		return true;
	}

	/**
	 * Negative indices are ignored, so no playlist change or playback starts for them.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) return;

		playTrack( index );
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * info) and its item id carries the track index; onContextItemSelected decodes both.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex( index )) {
			AudioItem item = playlist.getItem( index );
			if (item != null) {
				menu.setHeaderTitle( item.title );
				// Track info is offered only when the item exists; a missing item still gets the
				// ringtone and share entries under a generic header.
				menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			// The ringtone entry needs both the flag and telephony; see hasTelephony for how a
			// missing TelephonyManager is treated.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
			}
			if (notificationEnabled) {
				menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
			}
			if (alarmEnabled) {
				menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
			}
			if (shareItemEnabled) {
				menu.add( 4, index, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio627313_activity_title );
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
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Transport buttons. Each acts through the service only when it is connected; prev and next
	 * also work on the UI playlist when the service is playing something else.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play first hands the UI's playlist to the service, then asks it to play this
				// playlist's current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// The intent names the service's concrete class, so startService reaches the same
				// service that is bound.
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra( "com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0) );
				intent.putExtra( "com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0 );
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				return;
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}

		} else if (id == R.id.prev) {
			// When the service is on this playlist, prev becomes a rewind command; otherwise only
			// the UI cursor moves back one track and the list is redrawn to show it.
			if (isPlayingCurrent()) {
				Intent intent = new Intent( audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
				return;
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
			return;

		} else if (id == R.id.next) {
			// Same split as prev: a skip command when the service is on this playlist, otherwise
			// the UI cursor advances with AdvanceReason.MANUAL.
			if (isPlayingCurrent()) {
				Intent intent = new Intent( audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			} else {
	    		if (playlist != null) {
	    			playlist.advance( Playlist.AdvanceReason.MANUAL );
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
			}
			return;

		} else if (id == R.id.indicator_shuffle) {
			// toggle shuffle states
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ));
			}

		} else if (id == R.id.indicator_repeat) {
			// rotate repeat states
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// at each step.
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Item ids are track indices set in onCreateItemContextMenu; -1, or an unknown group, is
	 * passed on to the superclass. Every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

		int itemId = item.getItemId();
		if (itemId == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Setting a sound needs two grants: write-settings first, through a system
					// screen that returns to onActivityResult(50), then storage, through a runtime
					// prompt. When write-settings is already held, the flow goes straight to the
					// storage step.
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestSettingsPermission(3, itemId);
					}
				}
				break;

			case 4:
				if (shareItemEnabled) {
					if (playlist != null) {
						// The item id is the track index, so the shared text describes the
						// long-pressed track, not necessarily the one playing.
						AudioItem sharingItem = playlist.getItem( itemId );
						if (sharingItem != null) {
							String shareText = describeItem(sharingItem);
							if (shareText.length() == 0) {
								shareText = getString( R.string.listening_to, AppIconHelper.getAppName( this, defaultTitleId ));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText );
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity( intent );
					}
				}
				break;

			case 6:
			{
				// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// reads it to decide which lookup to start.
						pendingItem = audioItem;
						showDialog( 3 );
					}
				}
				break;
			}

			case 11:
			{
				// download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Downloads are offered only for cacheable items that are not live streams;
					// other items fall through with no action.
					if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
						// Builds the PendingIntent the cache service fires when the download
						// finishes: a play command for this track index, with the playlist id, the
						// manager's action prefix, the title and a nested PendingIntent that
						// reloads the saved playlist file.
						int pendingIntentId = IdGenerator.next();
						final Playlist itemPlaylist = playlist;
						final String itemTitle = audioItem.title;
						Intent wrapIntent = new Intent( "com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class );
						wrapIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", itemId );
						wrapIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0 );
						if (itemPlaylist != null) {
							wrapIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", itemPlaylist.id );
						}
						wrapIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627313_PlaylistManager.actionPrefix() );
						if (itemTitle != null && !itemTitle.isEmpty()) {
							wrapIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.TITLE", itemTitle );
						}
						Intent playlistMgrIntent = Audio627313_PlaylistManager.createLoadIntent( this, "Audio627313_playlist.json");
						// Each PendingIntent gets its own request code from IdGenerator, because
						// PendingIntents that differ only in extras would otherwise be treated as
						// the same one and reused.
						PendingIntent playlistLoadIntent = PendingIntent.getService( this, IdGenerator.next(), playlistMgrIntent, 0);
						wrapIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent );
						PendingIntent pendingIntent = PendingIntent.getService( this, pendingIntentId, wrapIntent, 0);
						// Without a PendingIntent the download is not started and a toast reports
						// the failure.
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}
						// The bound service is called directly; while unbound, the same request
						// goes out as a DOWNLOAD intent with the uri, the autoplay flag and the
						// PendingIntent as extras.
						if (audioCacheService != null) {
							// start the download with auto-play
							audioCacheService.downloadItem( audioItem.uri, false, true, pendingIntent );
						} else {
							// fallback to starting service directly
							Intent downloadIntent = new Intent( "com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", pendingIntent );
							startService( downloadIntent );
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12:
			{
				// queue download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							// Queuing uses the same eligibility test as download-and-play but
							// carries no autoplay intent; the fallback sends AUTOPLAY false.
							audioCacheService.queueDownload( audioItem.uri );
						} else {
							// fallback
							Intent downloadIntent = new Intent( "com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
							startService( downloadIntent );
						}
					}
				}
				break;
			}

			case 13:
			{
				// cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload( audioItem.uri );
					}
				}
				break;
			}

			// Groups 14 and 15 do the same thing: play the chosen track.
			case 14:
			case 15:
			{
				playTrack( itemId );
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:
			{
				// pause
				if (audioService != null && playlist != null) {
					// Pause acts only when the service holds this same playlist and the chosen
					// track is its current one; any other track is left alone. Auto-play is
					// switched off first.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass());
						startService( intent );
					}
				}
				break;
			}

			case 17:
			{
				// stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
						startService( intent );
					}
				}
				break;
			}

			case 18:
			{
				// reset progress
				boolean needUpdate = false;
				// Rewinds the track to the start and clears its stored progress when it is the
				// service's current track; for any other track only the stored progress is
				// cleared, and only when the cache service is bound.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress( playlist.getItemUri(itemId), 0);
						}
						needUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress( playlist.getItemUri(itemId), 0);
						needUpdate = true;
					}

					// The list is redrawn only when stored progress actually changed, so rows
					// showing progress update.
					if (needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19:
			{
				// delete download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// While unbound, deletion goes to the cache service as a DELETE intent
						// with the item uri.
						if (audioCacheService == null) {
							intent = new Intent( "com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
							startService( intent );
						} else {
							audioCacheService.deleteItem( audioItem.uri );
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed() {
       	super.onBackPressed();
    }

	/**
	 * Builds the controls, restores saved state, then either starts a playlist load through the
	 * manager or builds the playlist at once. The order matters: recyclerView must exist before
	 * refreshList runs, and restoringTrackInfo must be known before the load's max age is chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

	    setToolbarTitle( R.string.Audio627313_activity_title );

	    // Inflate music controls view
	    ViewStub controlStub = (ViewStub)findViewById( R.id.music_controls );
	    if (controlStub != null) {
	    	// An inflated id of -1 (View.NO_ID) leaves the root of the inflated controls with the
	    	// id declared in its own layout.
	    	controlStub.setLayoutResource( R.layout.music_controls );
	    	controlStub.setInflatedId( -1 );
	    	if (controlStub.inflate() == null) {
	    		controlStub.setVisibility( View.GONE );
	    	}
	    }

	    // Buttons may already be cached from an earlier lookup; each listener is attached only
	    // when its view exists in the inflated layout.
	    if (playButton == null) {
	    	playButton = (ImageButton)findViewById( R.id.play );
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
	    ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
	    if (prevButton != null) {
		    prevButton.setOnClickListener(this);
	    }

	    ImageButton nextButton = (ImageButton)findViewById( R.id.next );
	    if (nextButton != null) {
		    nextButton.setOnClickListener(this);
	    }

	    ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
	    if (shuffleButton != null) {
		    shuffleButton.setOnClickListener(this);
	    }

	    ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
	    if (repeatButton != null) {
		    repeatButton.setOnClickListener(this);
	    }

	    // recyclerView is used without a null check here and in later handlers, so the layout must
	    // contain R.id.recycler.
	    recyclerView = (RecyclerView)findViewById( R.id.recycler );
	    recyclerView.setHasFixedSize( true );
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager( layoutManager );

		// get the default title in case we have untitled tracks
		if (defaultTitleId == -1) {
			defaultTitleId = AppIconHelper.getAppNameResId( this );
		}

		boolean restoringTrackInfo;

		// Restore state if we have it
		if (savedInstanceState != null) {
			// The saved flag says the info dialog was open; a saved pendingItem says a lookup was
			// running. Either one counts as restoring track info.
			restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString( "LastBad7Html" );

			pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString( "StatusText" );
			if (statusText != null) {
				// Shows the saved title right away, before the service reconnects and refreshes
				// it.
				setTrackTitle( statusText );
			}
			refreshAnimating = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );

			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		} else {
			restoringTrackInfo = false;
		}

		// capture the initial track value if it's set
		Intent intent = getIntent();
		// The auto-play request is read only on first creation; after recreation the intent is the
		// same, so reading it again would replay the track.
		if (intent != null && savedInstanceState == null) {
    		autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		// clear the flag in case it got set
		playlistLoadPending = false;

		// Three cases: the manager is idle and the list is expandable, so ask it to load the saved
		// file; the manager is idle and the list is fixed, so build it now from resources; or the
		// manager is already busy, so wait for its broadcast and show the spinner if it is
		// expanding.
		if (!Audio627313_PlaylistManager.isLoading( this )) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio627313_track_types, R.array.Audio627313_track_files );
			if (playlistExpandable) {
				needRefresh = true;

				// reuse a saved playlist for up to 24 hours unless track info is being restored
				long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;

				Intent mgrIntent = new Intent( "com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager.action.LOAD", null, this, Audio627313_PlaylistManager.class );
				mgrIntent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627313_playlist.json" );
				mgrIntent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
				startService( mgrIntent );

			} else {

				// Builds the list from four parallel resource arrays: files, titles, descriptions
				// and types. The name is also the asset folder that the metadata lookup falls back
				// to.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio627313/playlist_70";
				Playlist.PlaylistExpander recipe = expander.addTracks( this,
						R.array.Audio627313_track_files, R.array.Audio627313_track_titles, R.array.Audio627313_track_descriptions,	R.array.Audio627313_track_types);
				recipe.kind = Playlist.PlaylistKind.AUTOMATIC;
				recipe.shuffleMode = getShuffleMode();
				recipe.repeatMode = getRepeatMode();
				// The activity class name is the playlist id; loadPlaylist uses the same id, so
				// lists from either path carry one id.
				recipe.id = getClass().getName();

				playlist = recipe.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Only on first creation; after recreation the saved flags set earlier are kept.
				needRefresh = playlistExpandable = Playlist.isExpandable( this, R.array.Audio627313_track_types, R.array.Audio627313_track_files );
			}
			if (Audio627313_PlaylistManager.isExpanding( this )) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// initialize any ads
		findViewById( R.id.contentAdLayout );
		AdManager.loadContentAd();

		// save initial orientation
		Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take its accent from the toolbar theme's text color.
		applyThemeColors( -1 );
	}

	/**
	 * Managed dialogs: each id is built once here and cached by the activity, and onPrepareDialog
	 * refills it before every show, so content changes belong there.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {
			case 2:
				// track info
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						// Both OK and cancel clear showingTrackInfo, so a later save does not
						// record the dialog as open.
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

			case 3:
			{
				// waiting for metadata
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage( getString(R.string.getting_track_info) );
				progressDialog.setIndeterminate( true );
				// Cancelling stops the lookup and removes the dialog; removeDialog discards the
				// cached instance, so the next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel( true );
							metadataTask = null;
							pendingItem = null;
							removeDialog( 3 );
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

	/**
	 * Share is pinned to the bar when enabled and removed otherwise. Refresh is kept only for
	 * expandable lists, and its MenuItem is kept so showRefreshAction can expand it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    if (shareMenuEnabled) {
	    	MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
	    		item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

        		if (item != null) {
		    		item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        			item.setIcon( R.drawable.ic_share_black_24dp );
        		}
	    	}
	    } else {
	    	menu.removeItem( R.id.share );
	    }

	    if (needRefresh) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);

	    	// A spinner requested before the menu existed is applied here, now that
	    	// refreshMenuItem is set.
	    	if (refreshAnimating) {
	        	showRefreshAction();
	    	}
	    } else {
	    	refreshMenuItem = null;
	    	menu.removeItem( R.id.refresh );
	    }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

	    // initialize any ads
		findViewById( R.id.contentAdLayout );
		AdManager.loadContentAd();
	}

	/**
	 * The metadata task is cancelled so its callback cannot post a dialog to a finished activity.
	 * The playlist-manager receiver is unregistered here and not in onStop, so loads that finish
	 * while the screen is stopped still update the playlist.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel( true );
			metadataTask = null;
		}
		pendingItem = null;
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handle options menu selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    boolean selected = false;
	    switch (item.getItemId()) {

	        case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				selected = true;
	        	break;

	        // Refresh saves the scroll position first, then asks the manager to expand the
	        // playlist again from resources.
	        case R.id.refresh:
	        	saveState();
	        	loadPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
	        	selected = true;
	        	break;

	        // The repeat menu entries apply a mode only when a playlist exists, and show no toast.
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        		selected = true;
	        	}
	        	break;

	        case R.id.repeat_mode_off:
	        	if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	        		selected = true;
	        	}
	        	break;

	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        		selected = true;
	        	}
	        	break;

	        case R.id.share: {

	        	// share either the currently playing track, or the selected track (not both)
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && ! title.equals( getString( R.string.no_track ))) {
						shareText = getString( R.string.listening_to, title );
					}

					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null && currentAudioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentAudioItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = describeItem( currentItem );
				}

				if (shareText.length() == 0) {
					shareText = getString( R.string.listening_to, AppIconHelper.getAppName( this, defaultTitleId ));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText );
				startActivity( intent );
				selected = true;
				break;
	        }

			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;

	        // Stop is marked handled even while the service is not connected.
	        case R.id.stop:
	        	if (audioService != null) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	        	}
	        	selected = true;
	        	break;

	        default:
	        	break;
		}

	    if (selected) {
	    	return true;
	    }

	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Saving on every pause keeps the scroll position and player state current even if the process
	 * is later killed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveState();
		retainingForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream stats, description) has a heading, a divider
		// and a text view; all three are shown when the field has text and all three are hidden
		// when it is null or empty.
		if (id == 2) {

			if (showingTrackInfo && trackInfoView != null) {

				TextView textView = (TextView)trackInfoView.findViewById( R.id.title_text );

				if (textView != null) {
					// A missing or empty title shows the track_has_no_title string instead of a
					// blank line.
					textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ));
				}

				View artistHeadingView = (View)trackInfoView.findViewById( R.id.artist_heading );
				View artistLineView = (View)trackInfoView.findViewById( R.id.artist_line );
				textView = (TextView)trackInfoView.findViewById( R.id.artist_text );

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility( View.VISIBLE );
					}

					if (artistLineView != null) {
						artistLineView.setVisibility( View.VISIBLE );
					}

					if (textView != null) {
						textView.setText( trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility( View.GONE );
					}

					if (artistLineView != null) {
						artistLineView.setVisibility( View.GONE );
					}

					if (textView != null) {
						textView.setVisibility( View.GONE );
					}
				}

				View albumHeadingView = (View)trackInfoView.findViewById( R.id.album_heading );
				View albumLineView = (View)trackInfoView.findViewById( R.id.album_line );
				textView = (TextView)trackInfoView.findViewById( R.id.album_text );

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility( View.VISIBLE );
					}

					if (albumLineView != null) {
						albumLineView.setVisibility( View.VISIBLE );
					}

					if (textView != null) {
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility( View.GONE );
					}

					if (albumLineView != null) {
						albumLineView.setVisibility( View.GONE );
					}

					if (textView != null) {
						textView.setVisibility( View.GONE );
					}
				}

				View yearHeadingView = (View)trackInfoView.findViewById( R.id.year_heading );
				View yearLineView = (View)trackInfoView.findViewById( R.id.year_line );
				textView = (TextView)trackInfoView.findViewById( R.id.year_text );

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility( View.VISIBLE );
					}

					if (yearLineView != null) {
						yearLineView.setVisibility( View.VISIBLE );
					}

					if (textView != null) {
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility( View.GONE );
					}

					if (yearLineView != null) {
						yearLineView.setVisibility( View.GONE );
					}

					if (textView != null) {
						textView.setVisibility( View.GONE );
					}
				}

				View shoutcastHeadingView = (View)trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLineView = (View)trackInfoView.findViewById( R.id.shoutcast_line );
				textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility( View.VISIBLE );
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility( View.VISIBLE );
					}

					if (textView != null) {
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility( View.GONE );
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility( View.GONE );
					}

					if (textView != null) {
						textView.setVisibility( View.GONE );
					}
				}

				View descriptionHeadingView = (View)trackInfoView.findViewById( R.id.description_heading );
				View descriptionLineView = (View)trackInfoView.findViewById( R.id.description_line );
				textView = (TextView)trackInfoView.findViewById( R.id.description_text );

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility( View.VISIBLE );
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility( View.VISIBLE );
					}

					if (textView != null) {
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's layout pass;
							// scrolling before layout would have no content height to move within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility( View.GONE );
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility( View.GONE );
					}

					if (textView != null) {
						textView.setVisibility( View.GONE );
					}
				}
			}

		} else if (id == 3) {

			// Dialog 3 is the progress dialog; preparing it starts the lookup for pendingItem.
			// Live streams query the stream server, assets read the file's tags, and anything else
			// goes through HtmlTrackInfoTask. Every path ends in showTrackInfo.
			final Handler threadHandler = handler;
			final AudioItem item = pendingItem;
			if (item != null) {

				if (item.type.isLiveStream()) {
					// for live streams, get the current metadata from the stream server
					if (isNewBadUrl( item.uri )) {
						pendingItem = item;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new MetadataTask.Callbacks() {

							@Override
							public void onTrackInfoReady(TrackInfo2 trackInfo) {
								// An empty result records the uri in lastBadUrl, so the next
								// request for it skips the network.
								if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
									lastBadUrl = item.uri;
								}
								showTrackInfo(item, trackInfo);
							}
						});
						metadataTask = task;
						task.execute( new String[]{ item.uri } );
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;
				MetadataTask.Callbacks callback = new MetadataTask.Callbacks() {

					@Override
					public void onTrackInfoReady(TrackInfo2 trackInfo) {
						showTrackInfo(item, trackInfo);
					}
				};

				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask( callback );
					metadataTask = task;
					try {
						String fileName = item.uri;
						// Asset paths are folder/file; without a playlist the fixed playlist
						// folder is used, and an empty folder leaves the bare file name.
						String folder = (playlist != null ? playlist.folder : "Audio627313/playlist_70");
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (threadHandler != null) {
							threadHandler.post(new Runnable() {

								@Override
								public void run() {
									showTrackInfo(item, TrackInfo2.empty());
								}
							});
						}
						return;
					}
				}

				HtmlTrackInfoTask task = new HtmlTrackInfoTask( callback );
				metadataTask = task;
				task.execute(new String[]{ item.uri });
				return;
			}

			// Without a pending item (for example, after recreation once the lookup had finished)
			// there is nothing to wait for, so the progress dialog is removed on the next loop.
			if (threadHandler != null) {
				threadHandler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog( 3 );
					}
				});
			}
		}
	}

	/**
	 * Ticks the submenu entry that matches the current shuffle mode and the current repeat mode;
	 * any repeat mode other than ONE_TRACK or ALL_TRACKS ticks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// set the proper state for these mode menus
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu menuItems = item.getSubMenu();
			if (menuItems != null) {
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem modeItem = menuItems.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked( true );
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu menuItems = item.getSubMenu();
			if (menuItems != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = menuItems.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the ringtone mode passed to requestPermissions, so codes 1 to 3 map to
	 * ringtone, notification and alarm. Only a grant sends the track; every outcome then clears
	 * the pending state.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sendToRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sendToRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sendToRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable) {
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
		// Records that the activity is being kept for a configuration change; onPause clears the
		// flag again.
		retainingForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The lookup item is saved only while a lookup is running, so onCreate can tell a running
		// lookup from an idle one.
		if (pendingItem != null) {
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		savedInstanceState.putString( "LastBad7Html", lastBadUrl );
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

		savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefresh );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		savedInstanceState.putString( "StatusText", statusText );
	}

	/**
	 * Binds the player and cache services and registers the receivers. Each step is guarded so
	 * that repeat onStart calls while already bound or registered do nothing more, then the player
	 * UI is synced.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! bindPending) {

			bindPending = true;

			// The audio service is only bound, and BIND_AUTO_CREATE creates it for the binding;
			// playback commands are later sent as separate startService calls.
			Intent intent = new Intent( "com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0 );

			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}
		if (! cacheBound) {
			Intent cacheIntent = new Intent( "com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class );
			// The cache service is started before it is bound, so it keeps running after onStop
			// unbinds, for example to finish downloads.
			startService( cacheIntent );
			bindService( cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE );
		}

        // register the local broadcast handlers
		if (audioServiceReceiver == null) {

            // The filter lists every service broadcast the receiver handles; broadcasts go through
            // LocalBroadcastManager, so they stay inside the app's process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
        		localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
    		}
		}

		if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
    		if (setRingtoneReceiver != null) {
    			localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
    		}
		}

		if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null) {
    			localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
    		}
		}

		refreshPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Writes the expandable playlist back to its file unless the manager is already saving it.
		if (playlistExpandable && ! Audio627313_PlaylistManager.isSaving( this)) {
			savePlaylist();
		}

		// The sync task is cancelled because it reads service fields that unbinding below leaves
		// stale.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService( audioConnection );
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService( cacheConnection );
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		// Dropping these view references makes the next refreshPlayerUi and setTrackTitle look
		// them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A background of -1 keeps the controls' current background; the text color is applied in
	 * either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
			if (controls != null) {
				controls.setBackgroundColor( toolbarColor );
			}
		}
		applyThemeColors( textColor );
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	/**
	 * themeId is really a color. -1 means 'take the toolbar theme's text color'; if the theme
	 * attribute is missing, accentColor keeps its previous value. The secondary color is then
	 * derived from the accent and used for shuffle and repeat in their off state.
	 */
	private void applyThemeColors(int themeId) {

		if (themeId == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if (toolbarTheme != 0) {
				themeId = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, toolbarTheme ) );
				accentColor = themeId;
			}
		} else {
			accentColor = themeId;
		}
		secondaryColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.createThemedContext( this, toolbarTheme ), accentColor );
		}

		ImageView iv = (ImageView)findViewById( R.id.play);
		if (iv != null) {
			iv.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		iv = (ImageView)findViewById( R.id.pause);
		if (iv != null) {
			iv.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		TextView tv = (TextView)findViewById( R.id.track_title);
		if (tv != null) {
			tv.setTextColor( accentColor );
		}
		tv = (TextView)findViewById( R.id.time_current);
		if (tv != null) {
			tv.setTextColor( accentColor );
		}

		iv = (ImageView)findViewById( R.id.prev);
		if (iv != null) {
			iv.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		iv = (ImageView)findViewById( R.id.next);
		if (iv != null) {
			iv.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		iv = (ImageView)findViewById( R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		iv = (ImageView)findViewById( R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}

		tv = (TextView)findViewById( R.id.time_total);
		if (tv != null) {
			tv.setTextColor( accentColor );
		}
	}

	/**
	 * Before API 23 (M) writing system settings needs only a manifest grant, so true is returned
	 * there without checking.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			? Settings.System.canWrite( this )
			: true;
	}

	/**
	 * Hands a freshly loaded playlist to the service. Callers assign it to playlist first, so
	 * playlist and incomingPlaylist are the same here. If the service holds a different list,
	 * nothing changes; if it holds the same list in another form, its current track is found in
	 * the incoming copy before the swap.
	 */
	private void adoptPlaylist(final Playlist incomingPlaylist) {

		if (audioService != null && incomingPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (! servicePlaylist.matches( playlist )) {
					if (! servicePlaylist.isSamePlaylist( incomingPlaylist )) {
						return;
					}

					// carry the service's current track over to the incoming playlist
					int position = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if that slot holds the item the service
					// is actually on; otherwise the item is searched for by equality, then by uri.
					// Example: the service is at index 3 but now plays "b.mp3", which sits at
					// index 5 in the new list, so index 5 becomes current.
					if (position == -1 || ! AudioItem.areSame( servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = incomingPlaylist.indexOf( currentItem );
							if (position == -1) {
								// try a looser match
								position = incomingPlaylist.indexOfUri( currentItem.uri );
							}
						} else {
							position = -1;
						}
					}

					if (incomingPlaylist.isValidIndex(position)) {
						incomingPlaylist.setCurrentIndex( position );
					}
				}

				// The new list takes on the service's playback state, which saveState later writes
				// to preferences.
				incomingPlaylist.playerState = audioService.getState();
			}

			// With no playlist in the service, the incoming one is set directly, with no index
			// carried over.
			audioService.setPlaylist( incomingPlaylist );
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty file name and an existing file at the path
	 * the service gives for it.
	 */
	private boolean isCachedFileOnDisk(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File( audioCacheService.getItemFilePath( filename )).exists();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * A missing TelephonyManager counts as telephony, so only a device that reports
	 * PHONE_TYPE_NONE is treated as lacking it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True when the service's playlist is the same list as the UI's, whether or not anything is
	 * playing; receivers and buttons use it to decide whether service events apply to this screen.
	 */
	private boolean isPlayingCurrent() {
		return (audioService != null
				&& playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ));
	}

    /**
     * The recipe given to the manager carries only name, kind, modes and id, with no tracks; the
     * track arrays travel as resource ids in the intent, and the save flag asks for the result to
     * be written to the playlist file.
     */
    private void loadPlaylist() {
    	Intent intent = new Intent( "com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627313_PlaylistManager.class);
    	Playlist.PlaylistExpander recipe = new Playlist.PlaylistExpander(this);
    	recipe.name = "Audio627313/playlist_70";
		recipe.kind = Playlist.PlaylistKind.AUTOMATIC;
		recipe.shuffleMode = getShuffleMode();
		recipe.repeatMode = getRepeatMode();
		recipe.id = getClass().getName();
		Audio627313_PlaylistManager.setCurrentPlaylist( recipe.build() );
    	intent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627313_track_files );
    	intent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627313_track_titles );
    	intent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627313_track_descriptions );
    	intent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627313_track_types );
		intent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627313_playlist.json" );
		intent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
    	startService(intent);

		showRefreshAction();
    }

    /**
     * Turns a RingtoneManager type into its label for toasts; any other type throws, so callers
     * pass only the three types mapped from modes 1 to 3.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
		int messageId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString( messageId );
	}

	/**
	 * Moves the UI cursor, then plays the track only when the adapter has an item at that index
	 * and the service is connected; otherwise only the cursor moves.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex( trackIndex );
		}

    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null ? adapter.getItem( trackIndex ) : null);

		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist( playlist ); // the playlist may have been saved and reloaded while we were preparing
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra( "com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex );
			// The track index in the intent, not the playlist's cursor, picks what the service
			// plays.
			startService(intent);

			// clear cached widgets so that they need to be refetched since the layout is changing
			trackTitleView = null;

    		// set the button states
    		if (! serviceBound) {
    			bindPending = true;
    			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
    			return;
    		}
    		refreshPlayerUi();
    	}
	}

	/**
	 * Attaches or updates the adapter, restores the saved scroll, then carries out an auto-play
	 * request. With the service paused on this same list, auto-play is skipped so the paused track
	 * is not restarted; stopped, or paused on another list, plays the track.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		// attach the adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter( new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627313) );
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist( playlist );
			}
		}

		// restore scroll position
		restoreScrollPosition();

		// handle initial command, either play the requested track or start a pending load
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrack( autoPlayTrack );
				}
				// The request is cleared even when skipped, so it is tried only once.
				autoPlayTrack = -1;

			} else {
				if (!playlistLoadPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrack( 0 );
				}
			}
        	playlistLoadPending = false;
		}
	}

	/**
	 * Rebuilds the player controls from the service. The seek bar is looked up again each time
	 * because onStop clears it, and the seek listener is reinstalled on each call.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrent()) {
				seekBar.setEnabled( true );
				if (audioService.isPrepared()) {
					seekBar.setMax( audioService.getDuration() );

			    	// The service's text replaces the title only when there is no title view yet,
			    	// no saved title, or the title is the no_track placeholder, so an error or
			    	// blank title shown by a receiver is otherwise kept.
			    	if (trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ))) {
						setTrackTitle( audioService.getNowPlayingText() );
			    	}

					int currentPos = audioService.getPosition();
					String currentTimeText;
					if (currentPos != -1) {
						seekBar.setProgress( currentPos );
						currentTimeText = TimeFormatter.format(currentPos);
					} else {
						seekBar.setProgress( 0 );
						currentTimeText = "0:00";
					}
					setCurrentTime( currentTimeText );

					int totalTime = audioService.getDuration();
					String totalTimeText = (totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
					setTotalTime( totalTimeText );

					// Starts the once-a-second progress loop only while playing; progressUpdater
					// stops itself when playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				} else {
					seekBar.setProgress( 0 );
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only drags by the user seek. Programmatic setProgress calls arrive with
						// fromUser false, so the updater's own updates never loop back into
						// seekTo.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrent()) {
									audioService.seekTo( progress );
								}
								setCurrentTime( TimeFormatter.format(progress) );
							}
						}
					}
				});

				updatePlayPauseButtons( audioService.isPlaying() );
			} else {
				// With no service, or the service on another list, the controls go to an idle
				// look: disabled bar, 0:00 times, play button, placeholder title and steady time
				// label.
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ));
				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stores the pending mode and track before asking, because the answer arrives later in
	 * onActivityResult(50).
	 */
	private void requestSettingsPermission(int ringtoneMode, int index) {
		pendingPermissionRequest = ringtoneMode;
		pendingTrackIndex = index;

		showConfirmDialog( getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								intent.setData( Uri.parse( "package:com.mivorio.dev653868.app1073537" ));
								// The package: data uri opens the write-settings screen for this
								// app, and request code 50 routes the result back to
								// onActivityResult.
								startActivityForResult( intent, 50 );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}

				});
	}

	/**
	 * Stores the pending mode and track, then either sends the track at once (storage already
	 * granted) or asks for storage. The request code is the mode itself (1 to 3), which
	 * onRequestPermissionsResult maps back to a ringtone type.
	 */
	private void requestStoragePermission(int ringtoneMode, int index) {
		pendingPermissionRequest = ringtoneMode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, a confirm dialog comes first; only OK
			// goes on to the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
				showConfirmDialog( getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions( Audio627313.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest
										);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}

						}
				);

			} else {
				ActivityCompat.requestPermissions( this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneMode
				);
			}

		} else {
			switch (ringtoneMode) {
				case 1:
					sendToRingtoneService( index, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					sendToRingtoneService( index, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					sendToRingtoneService( index, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stops the blink and forces the time label visible, so it is never left hidden halfway
	 * through a blink.
	 */
	private void resetBlink() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private void startBlink() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	/**
	 * The seek bar may have been cleared by onStop, so it is looked up again before being reset.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if (seekBar != null) {
			seekBar.setProgress( 0 );
		}
		setCurrentTime( "0:00" );
	}

	private void updateModeIndicators() {
		updateShuffleIndicator( getShuffleMode() );
		updateRepeatIndicator( getRepeatMode() );
	}

	/**
	 * Reads the "listIndex" value that saveState writes to the same activity preferences; without
	 * one, the list scrolls to the top.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int topIndex = settings.getInt( "listIndex", 0 );
			if (layoutManager != null) {
				layoutManager.scrollToPosition( topIndex );
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for ringtones only, telephony. Each failure shows its own toast, and only a track that
	 * passes every check is sent with its folder and type.
	 */
	private void sendToRingtoneService(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem( index );
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG ).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					} else {
						Intent intent = new Intent( this, SetRingtoneService.class );
						intent.putExtra( "com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item );
						intent.putExtra( "com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
						startService( intent );
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static setter, which must happen before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager.action.SAVE", null, this, Audio627313_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627313_playlist.json" );
    	Audio627313_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

    /**
     * Save the list position and player state.
     */
    private void saveState() {
    	if (layoutManager == null) {
    		return;
    	}

		// Saves the first fully visible row; -1 (none fully visible) is saved as 0.
		int currentPage = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (currentPage == -1) {
			currentPage = 0;
		}

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
			    editor.putInt("listIndex", currentPage);

			    if (playlist != null) {
			    	// The player state is saved by enum name together with the current track
			    	// index.
			    	editor.putString("playerState", playlist.playerState.name() );
				    editor.putInt("currentTrack", playlist.getCurrentIndex());
			    }

			    // commit all the preference changes
				editor.commit();
        	}
        }
    }

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from the activity
	 * preferences saveState uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences( "com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * getSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and service
	 * fallbacks here are reached only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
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

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
		return prefs != null ? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() )) : null;
	}

	/**
	 * Applies the mode everywhere it lives: the service, the UI playlist, the indicator and the
	 * preferences file, then shows the toast if one was given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText )
    {
		if (audioService != null) {
    		audioService.setRepeatMode( repeatMode );
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator( repeatMode );

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast( toastText );
		}
    }

	/**
	 * Shuffling the UI list reorders it; the service's list is shuffled only when its order
	 * differs from the UI's. When both are the same object, as after onServiceConnected adopts the
	 * service's list, it is therefore shuffled once, not twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText )
    {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean differentPlaylist = (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true);
				if (differentPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator( shuffleMode );

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast( toastText );
		}
    }

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

    /**
     * statusText keeps the last title even when the view is missing, so onSaveInstanceState and
     * refreshPlayerUi can use it.
     */
    private void setTrackTitle(String text) {
    	statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText( text );
    	}
    }

	/**
	 * One listener serves both buttons and tells them apart by the which value; back or outside
	 * taps go to the cancel listener.
	 */
	private void showConfirmDialog(String confirmMsg, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
    	new AlertDialog.Builder( this )
    		.setMessage(confirmMsg)
    		.setPositiveButton(android.R.string.ok, dialogListener)
    		.setNegativeButton(android.R.string.cancel, dialogListener)
    		.setOnCancelListener( cancelListener )
    		.create()
    		.show();
    }

    /**
     * If the menu item does not exist yet, refreshAnimating stays true and onCreateOptionsMenu
     * starts the spinner later; otherwise it starts now and the flag is cleared.
     */
    private void showRefreshAction() {
    	refreshAnimating = true;
    	if (refreshMenuItem != null) {
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		refreshAnimating = false;
    	}
    }

    private void hideRefreshAction() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
		refreshAnimating = false;
    }

	/**
	 * One Toast object is reused, so quick taps on shuffle or repeat replace the text instead of
	 * queueing a toast for each tap.
	 */
	private void showToast(String message) {

		if (message == null || message.length() == 0) return;

    	if (toast == null) {
    		toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
    	}
		if (toast != null) {
			toast.setText( message );
			toast.show();
		}
	}

    /**
     * Exactly one of play and pause is visible; pause shows only when the caller says playing and
     * the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean visible) {
    	// show pause while this playlist is playing, play otherwise
    	visible = visible && isPlayingCurrent();
    	if (playButton == null) {
	    	playButton = (ImageButton)findViewById( R.id.play );
    	}
    	if (playButton != null) {
	    	playButton.setVisibility( visible ? View.GONE : View.VISIBLE);
    	}
    	if (pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
	    	pauseButton.setVisibility( visible ? View.VISIBLE : View.GONE);
    	}
    }

  	/**
  	 * The accent tint marks shuffle on and the secondary tint marks it off; the off state also
  	 * resets the icon.
  	 */
  	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
		ImageButton shuffle = (ImageButton)findViewById( R.id.indicator_shuffle );
		if (shuffle != null) {
			switch (shuffleMode) {
	    	case SEQUENTIAL:
				shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				shuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
				break;

	    	case SHUFFLE:
				shuffle.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
				break;

			default:
				shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				shuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
				break;
			}
		}
	}

  	/**
  	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain icon but uses the
  	 * accent tint to tell it apart from OFF.
  	 */
  	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
		ImageView repeat = (ImageView)findViewById( R.id.indicator_repeat );
		if (repeat != null) {
	    	switch (repeatMode) {
	    	case OFF:
				repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				repeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
				break;

	    	case ONE_TRACK:
				repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				repeat.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
				break;

	    	case ALL_TRACKS:
				repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				repeat.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ));
				repeat.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
				break;

	    	default:
				repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				repeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
				break;
			}
		}
	}

  	private static String getEventName() {
  		return "Audio".toLowerCase() + "_event";
  	}

	private String describeItem( AudioItem item )
	{
		String info = "";
		if (item != null) {

			boolean hasTitleTag = (item.title != null && item.title.length() > 0);
			if (hasTitleTag) {
				info = item.title;

				boolean hasArtistTag = (item.artist != null && item.artist.length() > 0);
				boolean hasAlbumTag = (item.album != null && item.album.length() > 0);
				boolean hasReleaseDateTag = (item.year != null && item.year.length() > 0);
				if (hasArtistTag || hasAlbumTag || hasReleaseDateTag) {
					info = info + " (";
					if (hasArtistTag) {
						info = info + item.artist;
						if (hasAlbumTag) {
							info = info + ", " + item.album;
						}
						if (hasReleaseDateTag) {
							info = info + ", " + item.year;
						}
					} else if (hasAlbumTag) {
						info = info + item.album;
						if (hasReleaseDateTag) {
							info = info + ", " + item.year;
						}
					} else {
						if (hasReleaseDateTag) {
							info = info + item.year;
						}
					}
					info = info + ")";
				}

				if (item.isRemote()) {
					if (info.length() > 0) {
						info = info + " ";
					}
					info = info + item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					info = item.uri;
				}
			}
		}
		return getString( R.string.listening_to, info);
	}

	//
	// inner classes
	//
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

    	/**
    	 * The caller must set this before execute(); doInBackground reads the playlist and both
    	 * services only through it.
    	 */
    	Audio627313 activity;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean updated = false;

			if (playlist != null && activity.audioCacheService != null) {
				// When caches are unavailable, every file check counts as missing, so complete
				// records are all marked incomplete.
				boolean useCaches = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = playlist.size();
					for (int i = 0; i < count; i++) {

						// Checked before each item, so the cancel in onStop ends the loop at the
						// next item.
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs( currentItem );
							if (activity.audioCacheService.hasItem( uri )) {
								CacheItem cacheItem = activity.audioCacheService.getItem( uri );
								if (cacheItem.complete) {
									boolean diskValid = useCaches && activity.isCachedFileOnDisk( cacheItem.fileName );
									if (! diskValid) {
										activity.audioCacheService.setItemComplete( uri, false );
										updated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean diskValid = useCaches && activity.isCachedFileOnDisk( cacheItem.fileName );
										if (diskValid) {
											activity.audioCacheService.setItemComplete( uri, true );
										} else {
											activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Re-queues only when auto-download is on, and only cacheable
								// items that are not live streams.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && ! item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload( item.uri );
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
									// A record still marked PLAYING or STREAMING is stopped unless
									// it is the service's current track on this same playlist.
									if (! samePlaylist || ! isCurrentItem) {
										activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
										updated = true;
									}
								}
							}

							if (samePlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									newState = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									// A current track that is neither playing nor paused keeps its
									// status.
									continue;
								}

								activity.audioCacheService.setItemStatus( uri, newState );
								updated = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count; i++) {

						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem( uri )) {
								CacheItem cacheItem = activity.audioCacheService.getItem( uri );
								if (cacheItem.complete) {
									boolean diskValid = useCaches && activity.isCachedFileOnDisk( cacheItem.fileName );
									if (! diskValid) {
										activity.audioCacheService.setItemComplete( uri, false );
									} else {
										// In the service-less pass, records that need no change
										// skip the updated flag, so only real changes cause a
										// redraw.
										continue;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean diskValid = useCaches && activity.isCachedFileOnDisk( cacheItem.fileName );
										if (diskValid) {
											activity.audioCacheService.setItemComplete( uri, true );
										} else {
											activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE);
										}
									} else {
										continue;
									}
								}

								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only if something changed and the task was not cancelled.
			boolean updated = (Boolean)result;
			if (! isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isStreamCacheEnabled();
		}

	}

    /**
     * Updates the player controls from AudioService broadcasts, but only while the service is on
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore this UI if audio is playing a different list than current
			if (! isPlayingCurrent()) {
				return;
			}

			if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals( action ) ) {

				String stateStr = intent.getStringExtra( "com.mivorio.dev653868.app1073537.extra.STATE" );
				intent.getIntExtra( "com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0 );
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf( stateStr )) {

				case Preparing:
					if (audioService != null) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					// The pause button shows from Preparing on, before sound starts, so the user
					// can stop a slow start.
					updatePlayPauseButtons( true );
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress( 0 );
					}
					setCurrentTime( "0:00" );
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons( false );
					resetBlink();
					// On stop, a real track title is blanked, but the no_track placeholder is left
					// in place.
					if (statusText != null && ! statusText.equals( getString( R.string.no_track ))) {
						setTrackTitle( "" );
					}
					break;

				case Playing:
					shouldRefreshPlayerUi();
					// A full refresh on Playing resets duration and position and restarts the
					// progress loop that stopped at pause.
					refreshPlayerUi();
					updatePlayPauseButtons( true );
					resetBlink();
					break;

				case Paused:
					updatePlayPauseButtons( false );
					startBlink();
					break;

				default:
					break;
				}

				// Rows show per-track play state, so the list is redrawn after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals( action ) ) {
				// A position broadcast moves the bar and label at once, without waiting for the
				// next one-second poll.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra( "com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime( TimeFormatter.format(seekPosition) );
				} else {
					traceSeekBar();
				}

			} else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				traceNowPlaying();
				String text = intent.getStringExtra( "com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT" );
				// An empty text shows the placeholder. Non-empty text that arrives after a stop,
				// while a real title is showing, is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString( R.string.no_track );
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && ! statusText.equals( getString( R.string.no_track ))) {
					// reset to blank so that we don't get flicker to track title when we stop and the
					// now playing text shows as no track
					text = "";
				}
				setTrackTitle( text );

			} else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals( action ) ) {

				// nothing to do, the now playing text event conveys what we need

			} else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals( action ) ) {

				// Errors replace the track title rather than opening a dialog.
				String errorText = intent.getStringExtra( "com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE" );
				if (errorText != null) {
					setTrackTitle( errorText );
				}
			}
		}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals( action ) ) {

			} else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals( action ) ) {

			}
		}
	}

    /**
     * Applies playlist-manager results. LOADED and EXPANDED swap in the new list, keeping the
     * stored shuffle and repeat modes; NOT_LOADED triggers a fresh expand; ERROR with
     * ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {

				// Computed before playlist is replaced, so it compares the service with the old
				// list; the new list goes to the service only if the service was empty or held
				// that old list.
				boolean playlistAttached = (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist )));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio627313_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist == null) {
					return;
				}

    			playlist = newPlaylist;
    			// The stored modes are applied to the new list, so a load does not reset the
    			// user's choice.
    			playlist.repeatMode = repeatMode;
    			playlist.shuffleMode = shuffleMode;
    			adoptPlaylist( playlist );
    			refreshList();
        		updateModeIndicators();

        		// Writes the loaded list back to the playlist file through the manager.
        		savePlaylist();

        		// only update the service if the playlist was the same as what was in there
        		if (playlistAttached) {
        			audioService.setPlaylist( playlist );
        			audioService.startIndex = 0;
        		}

				shouldRefreshPlayerUi();
				refreshPlayerUi();
				traceSeekBar();
				if (audioService != null && isPlayingCurrent()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}
				isStreamCacheEnabled();

			} else if ("com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {

				// No usable saved copy (for example, older than the max age), so the list is
				// expanded again from resources.
				Audio627313.this.loadPlaylist();

			} else if ("com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {

				// Same swap as LOADED but with no savePlaylist call here, because loadPlaylist's
				// intent already sets SAVE_AFTER_EXPANDING.
				boolean playlistAttached = (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist )));

    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio627313_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
	    			playlist = newPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			adoptPlaylist( playlist );
	    			refreshList();
	        		updateModeIndicators();

	        		// only update the service if the playlist was the same as what was in there
	        		if (playlistAttached) {
	        			audioService.setPlaylist( playlist );
	        			audioService.startIndex = 0;
	        		}
	        		isStreamCacheEnabled();
				}
        		// The spinner stops even when the manager has no playlist to hand over.
        		hideRefreshAction();

			} else if ("com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {

			} else if ("com.mivorio.dev653868.app1073537.Audio627313.PlaylistManager.broadcast.ERROR".equals( action ) ) {

				String errorInfo = intent.getStringExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS" );
				if (errorInfo != null) {
					// valueOf throws if STATUS is not a PlaylistStatus name; only ERROR_EXPANDING
					// has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf( errorInfo );
					switch (status) {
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

}
