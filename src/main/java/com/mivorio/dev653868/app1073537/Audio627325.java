/*
 * Shows a fixed audio playlist with a mini-player bar, and keeps both in step with a bound
 * playback service (AudioService) and a bound cache service (AudioCacheService). onCreate either
 * builds the playlist straight from resource arrays or asks Audio627325_PlaylistManager to load or
 * expand it, and that result comes back through a local broadcast handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers. onStop saves
 * the playlist, unbinds, and drops cached views. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the activity's playlist and the service's playlist. A per-row
 * context menu offers track info, caching, playback and sharing, plus a permission chain for
 * setting a track as a system sound.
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
 * Listens for clicks on the mini-player buttons and receives the adapter's row-click and
 * row-context-menu callbacks, so the playlist rows and the controls share one handler object.
 */
public class Audio627325 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

	/*****
	 * Static members, inherited or otherwise
	 *****/
	
	private static boolean sEnabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable is the only method here that
	 * uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * Returns "audio_event", because the joined text is lower-cased before it is returned.
	 */
	private static String eventName() { return ("Audio" + "_event").toLowerCase(); }

	/*****
	 * Theme colors
	 *****/
	
	private int toolbarColor;
	/**
	 * The active and inactive tints start out equal. applyToolbarColors replaces both, from the
	 * toolbar theme or from the swatch's contrast colour. The indicators use the active tint for
	 * an "on" mode and the inactive tint for "off".
	 */
	private int activeColor = 0xdfffffff; // White, 87% opacity (for playing controls)
	private int inactiveColor = 0xdfffffff; // White, 87% opacity

	/*****
	 * State information
	 *****/
	private boolean playlistIsExpandable;
	/**
	 * When true, track 0 starts once both the playlist and the service are available. onCreate
	 * sets it to false, and each consumer clears it after acting.
	 */
	private boolean playFirstOnLoad;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none.
	 * Both onServiceConnected and refreshPlaylistView check it, and whichever first finds both a
	 * playlist and a service plays it and resets it to -1, so it fires at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The activity's copy of the playlist. It is swapped for the service's instance when both
	 * describe the same playlist, so the current index and state are then shared.
	 */
	private Playlist playlist;
	/**
	 * Mirrors the text last passed to setTrackTitleText and is saved across recreation. Several
	 * branches compare it with the no_track string to decide whether a real title is showing
	 * before they blank the title.
	 */
	private String statusText;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * The refresh item from the options menu. It is non-null only while needRefreshAction kept
	 * that item in the menu, and showRefreshAction and hideRefreshAction expand or collapse its
	 * action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to expand the refresh action that arrived before the options menu
	 * existed, so onCreateOptionsMenu can apply it later. It is saved in the instance state.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set to true only when the
	 * playlist is built by expanding through the manager.
	 */
	private boolean needRefreshAction;

	/*****
	 * User interface controls
	 *****/
	private SeekBar seekBar;
	/**
	 * The views are looked up lazily on first use. onStop sets seekBar and trackTitleView back to
	 * null, so they are looked up again after the next start.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resolved once in onCreate through AppIconHelper, and passed back to it to fetch the app name
	 * used as fallback share text.
	 */
	int themeIndex = -1;

	/*****
	 * Contextual activity information
	 *****/
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode, this holds a pending "set as sound" request across
	 * dialogs, the settings screen and the permission result. It stores the playlist row index,
	 * not a sound type. A value of -1 means nothing is pending, and every path that ends the
	 * request resets both fields to -1.
	 */
	private int permissionSoundType = -1;
	
	/*****
	 * Configuration data (embedded)
	 *****/
	private PlayerType playerType = PlayerType.STREAM;

	/*****
	 * Other
	 *****/

	private Toast toast = null;

	/** Android API version checks. */
	private boolean canWriteSettings() {
		// From API 23 on, changing system sounds needs the per-app write-settings grant. Earlier
		// versions report true here and go straight to the storage-permission step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
		return true;
	}

	private boolean isPhoneCapable() {
		// When no TelephonyManager is returned, the device is treated as phone-capable. Only
		// PHONE_TYPE_NONE makes this return false, which hides the ringtone menu entry and refuses
		// the ringtone type in setAsSound.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only is reported as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/*****
	 * Menu options and context menu options.
	 *****/
	
	private boolean ringtoneEnabled = true;
	/**
	 * These flags, together with ringtoneEnabled above, gate the context-menu entries and the
	 * share menu item. Each one is initialised to true and nothing in this class changes them.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;

	/*****
	 * Service configuration and management
	 *****/
	
	private boolean serviceBound = false;
	/**
	 * Stops onStart from issuing a second bind while one is in progress. playTrackAt also sets it
	 * when it binds, and onStop clears it together with serviceBound.
	 */
	private boolean serviceBindPending = false;
	/**
	 * Runs when the playback service binds, either from onStart or from playTrackAt. It reconciles
	 * the activity's playlist with the service's playlist and then applies any pending auto-play
	 * request.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder myBinder = (ServiceBinder) binder;
			// The service is read from the binder's serviceRef, so audioService can be null. Every
			// later step checks it before use.
			audioService = (AudioService) myBinder.serviceRef.get();
			serviceBound = true;

			// Refreshes the bar from the service's current state first, so the title, time and
			// seek bar are correct even when the playlist branch below does nothing.
			updatePlayerControls();

			// Continue blinking the time display while paused
			if (audioService != null && isServicePlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (timeBlinker != null) timeBlinker.start();
				}
			}

			// If the service already holds a non-empty playlist that isSamePlaylist matches, the
			// activity adopts the service's instance so that both share the current index. If the
			// service has no playlist or an empty one, the activity's playlist is handed over. If
			// the service holds a different, non-empty playlist, neither side is changed.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;

						// Resets the service's start index and auto-play flag during
						// reconciliation. Playback then starts only through the explicit play
						// requests below.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if( adapter != null ) adapter.setPlaylist(serviceList);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A specific track from the launch intent takes priority over playing the first
				// track. Both flags are cleared so the request runs once, even if the service
				// reconnects later.
				if( autoPlayTrack >= 0 ) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					playTrackAt(0);
					playFirstOnLoad = false;
				}
			}

			// The indicators are drawn from getShuffleMode and getRepeatMode, which read the saved
			// preferences first.
			setShuffleIndicator(getShuffleMode());
			setRepeatIndicator(getRepeatMode());

			return;
		}

		// Only the flag is cleared. The audioService reference stays set until onDestroy, so code
		// that checks only for null may still call into it.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private AudioService audioService;

	/*****
	 * Cache service
	 *****/
	
	private boolean audioCacheBound;
	/**
	 * Once the cache service binds, it selects the shared cache file and then merges this
	 * activity's own cache file into it. After that a fresh CacheSyncTask reconciles the cache
	 * entries with the files on disk and with the player state. onStop cancels that task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder myBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) myBinder.serviceRef.get();
			audioCacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCachedFile("Audio627325_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		/**
		 * Called when a connection to the Service has been lost. This typically
		 * happens when the process hosting the service has crashed or been
		 * killed. This does <em>not</em> remove the ServiceConnection itself --
		 * this binding to the service will remain active, and you will receive
		 * a call to {@link #onServiceConnected} when the Service is next
		 * running.
		 * 
		 * @param name The concrete component name of the service whose
		 *            connection has been lost.
		 */
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// Drops the cache session reference together with the bound flag.
			serviceConnectionCache = null;
		}
	};
	private AudioCacheService audioCacheService;
	private CacheSession serviceConnectionCache;
	private CacheSyncTask cacheSyncTask;

	/*****
	 * Broadcast listeners
	 *****/
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receives the success and error broadcasts from SetRingtoneService after setAsSound
		 * starts it. Both branches are empty, so neither result changes the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Its onReceive is empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Obtained in onCreate. All three receivers register through it, so they receive only
	 * broadcasts sent inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED starts an expansion, and ERROR with status ERROR_EXPANDING collapses the refresh
	 * action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced. The service receives the new list
				// only if it had no playlist or was already playing the old one, so playback of
				// another screen's playlist is left alone.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the playlist is replaced. The user's current shuffle
				// and repeat choices then override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the result over through a static current-playlist slot rather
				// than through the intent.
				Playlist newPlaylist = Audio627325_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Passes the new list to the service while keeping the service's current
					// track, then redraws the rows with the new list.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					setShuffleIndicator(getShuffleMode());
					setRepeatIndicator(getRepeatMode());

					// Only a freshly loaded playlist is saved from here. The EXPANDED path skips
					// this call because loadPlaylistFromManager asks the manager to save after
					// expanding.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerControls();

					// Continue blinking the time display while paused
					if (audioService != null && isServicePlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (timeBlinker != null) timeBlinker.start();
						}
					}
				}

			} else if ("com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so the playlist is rebuilt from the resource
				// arrays, and the refresh action shows until EXPANDED or ERROR arrives.
				loadPlaylistFromManager();

			} else if ("com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio627325_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					setShuffleIndicator(getShuffleMode());
					setRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Collapses the refresh action after an expansion even when the manager returned
				// no playlist.
				hideRefreshAction();

			} else if ("com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, because Enum.valueOf
				// throws for any other name. Only ERROR_EXPANDING has an effect, which is to stop
				// the refresh action.
				String statusText = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Applies the playback service's state, position, now-playing text and error broadcasts to the
	 * mini-player, and refreshes the rows after each state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this screen's playlist. A
			// service playing another list therefore never moves this bar.
			if (!isServicePlayingPlaylist()) return;

			if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
				intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
				// The STATE extra is converted with Enum.valueOf, so it must be the exact name of
				// a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Stopped:
						// Stopped resets the bar to zero and shows the play button. A real title
						// is blanked, but the no_track placeholder is kept.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						setPlayingControls(false);
						hideTrackTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					case Playing:
						// Playing re-reads the duration, title and position and restarts progress
						// polling through updatePlayerControls, then shows the pause button and a
						// steady time.
						updatePlayerControls();
						setPlayingControls(true);
						hideTrackTitleBlink();
						break;

					case Paused:
						setPlayingControls(false);
						if (timeBlinker != null) timeBlinker.start();
						break;

					// Preparing already shows the pause button and the service's now-playing text,
					// and resets the position to 0:00 before the new track starts.
					case Preparing:
						if( audioService != null ) setTrackTitleText(audioService.getNowPlayingText());
						setPlayingControls(true);
						hideTrackTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
				}

                // The rows are redrawn after any state change, so the adapter can re-mark the
                // current row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) adapter.notifyDataSetChanged();

			} else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position shares the unit of the seek bar's maximum, which
					// updatePlayerControls sets from getDuration, and TimeFormatter turns it into
					// text.
					int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String npt = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to no_track. While the service is stopped, any other text
				// is replaced by an empty string when a real title is showing, which matches the
				// Stopped branch above.
				if (npt == null || npt.length() == 0) {
					npt = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						npt = "";
					}
				}
				setTrackTitleText(npt);

			} else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title, and the message is kept in
				// statusText.
				String messageText = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
				if (messageText != null) {
					setTrackTitleText(messageText);
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;

	/*****
	 * Player UI state
	 *****/

	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		// Each tick flips the elapsed-time view between visible and invisible. hideTrackTitleBlink
		// stops the timer and forces the view back to visible, so the time never stays hidden.
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	private boolean timeBlinkOn = false;
	/**
	 * Created when the activity is constructed, so posted runnables, such as those that show and
	 * remove the track-info dialogs, run on that thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second. It updates the seek bar and elapsed time, and posts itself
	 * again through the seek bar only while the service is playing, so polling stops by itself on
	 * pause or stop. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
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
                    if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/*****
	 * Track info dialog
	 *****/
	
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	View trackInfoView;
	AudioItem pendingTrackInfoItem;
	MetadataTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * The URI of the last live stream whose metadata fetch returned nothing. It is volatile, so a
	 * write from the metadata callback is visible to the thread that later reads it.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Returns true for a non-null URI that differs from the last failed one. onPrepareDialog uses
	 * it to skip a fresh fetch for a stream that has just failed. A null URI returns false.
	 */
	private boolean isNewBadHtml(String sourceHtml) {
		return sourceHtml != null && !sourceHtml.equals(lastBadHtml);
	}

	/**
	 * Fills the dialog fields from the item and its metadata. A null result or the
	 * TrackInfo2.empty() instance counts as no metadata. For example, a title "Morning" with song
	 * "Tune" gives "Morning", two line separators, then "Tune". Artist, album and year are always
	 * cleared, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfoFromMetadata(AudioItem item, TrackInfo2 metadata) {
		String shoutcastText;
		if (metadata != null && metadata != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status selects the "online" text. The listener counts and bitrate follow
			// on their own lines, each formatted by its string resource.
			shoutcastText =
					getString(metadata.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + lineSeparator +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Runs when a metadata fetch finishes. It clears the task and pending item at once, then posts
	 * the dialog work to the handler. The progress dialog is removed before the info dialog is
	 * shown, and the saved scroll offset is reset to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(MY_DIALOG_PROGRESS);
					setTrackInfoFromMetadata(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(MY_DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Builds share text from the title and any album, artist and year, joined in that order. For
	 * example, title "Song" with album "Live" and artist "Band" gives "Song (Live, Band)", and
	 * with only a year Y it gives "Song (Y)". A remote item also appends its URI. An item with no
	 * title falls back to its URI alone. The result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			boolean hasTitle = title != null && title.length() > 0;
			if (hasTitle) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}

				result = title;
			} else if (item.uri != null && item.uri.length() > 0) {
				result = item.uri;
			}
		}
		
		return getString(R.string.listening_to, result);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio627325_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent classes for navigation are read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/* Shared preference code */

	private SharedPreferences getPrefs() {
		// Repeat and shuffle modes are kept in this named private file. The list position uses the
		// activity's own getPreferences file.
		return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. loadRepeatModePref returns null only when getPrefs does, and
	 * otherwise defaults to OFF, so the playlist and service fallbacks apply only when no
	 * preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatModePref();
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
		Playlist.ShuffleMode mode = loadShuffleModePref();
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

	/**
	 * The stored value must be an exact RepeatMode name, because valueOf throws for any other
	 * name. When nothing is stored, OFF is used.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String RepeatModeTitle = "REPEAT_MODE";
			String modeName = prefs.getString(RepeatModeTitle,
					Playlist.RepeatMode.OFF.name());
			Playlist.RepeatMode mode = Playlist.RepeatMode
					.valueOf(modeName);
			return mode;
		} else {
			return null;
		}
	}

	/**
	 * Same rule for shuffle: a missing value gives SEQUENTIAL, and an unknown name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String PlaylistModeTitle = "PLAYLIST_MODE";
			String modeName = prefs.getString(PlaylistModeTitle,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			Playlist.ShuffleMode mode = Playlist.ShuffleMode
					.valueOf(modeName);
			return mode;
		} else {
			return null;
		}
	}

	/**
	 * Sets the mode on the local playlist and reshuffles it when switching on. The service's
	 * playlist gets the same mode, but it is reshuffled only when its order differs from the local
	 * one. When both are the same instance, the local shuffle already applied, so it is not
	 * shuffled twice. The mode is then persisted, and an optional toast confirms it.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode newShuffleMode, String noticeString) {
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		setShuffleIndicator(newShuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				String PlaylistModeTitle = "PLAYLIST_MODE";
				prefsEditor.putString(PlaylistModeTitle, newShuffleMode.name());

				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				prefsEditor.commit();
			}
		}

		if (noticeString != null && noticeString.length() > 0) {
			showToast(noticeString);
		}
	}

	/**
	 * Pushes the repeat mode to the service first, then to the local playlist, then to the
	 * indicator, and finally to the preferences that getRepeatMode reads first.
	 */
	private void applyRepeatMode(Playlist.RepeatMode newRepeatMode, String noticeString) {
		if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		setRepeatIndicator(newRepeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				String RepeatModeTitle = "REPEAT_MODE";
				prefsEditor.putString(RepeatModeTitle, newRepeatMode.name());

				prefsEditor.commit();
			}
		}

		if (noticeString != null && noticeString.length() > 0) {
			showToast(noticeString);
		}
	}

	/**
	 * Reuses a single Toast, so quick taps replace the text instead of queuing several toasts.
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if( message != null && message.length() > 0 ) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * @param prompt String
	 * @param listener DialogInterface.OnClickListener
	 */
	private void showConfirmDialog(String prompt,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		/* Create a dialog that lets the user confirm or cancel an action. */
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// Both buttons use the same listener, so callers tell OK from Cancel by the button code
		// passed as "which".
		alert.setMessage(prompt);

		alert.setPositiveButton(android.R.string.ok, listener);
		alert.setNegativeButton(android.R.string.cancel, listener);
		// Back or an outside tap goes to cancelListener, which lets callers clear their pending
		// state on that path too.
		alert.setOnCancelListener(cancelListener);

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	/* List management */

	protected RecyclerView recyclerView;
	/**
	 * Set in onCreate. restoreListPosition and saveListPosition read and write the scroll position
	 * through it.
	 */
	protected LinearLayoutManager layoutManager;

	private void restoreListPosition() {
		// Reads the row index stored by saveListPosition, defaulting to 0, and scrolls to it.
		// Nothing happens before the layout manager exists.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			String key = "listIndex";
			int listIndex = prefs.getInt(key, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Save the current list position
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) position = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					String key = "listIndex";
					prefsEditor.putInt(key, position);

					if (playlist != null) {
						// The playlist's player state and current index are saved in the same file
						// next to the scroll position.
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}
	
	private boolean isServicePlayingPlaylist() {
		// Every player-bar update passes through this test. It requires a service, a local
		// playlist, and a match by isSamePlaylist with the service's playlist.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Hands the new playlist to the service, keeping the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different playlist that does not match, the method returns and
		// the service is left alone. Otherwise the new list takes the service's current track and
		// state, and then becomes the service's playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted when it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first by
					// identity and then by URI. For example, if the current item sits at index 5
					// of the new list, the new list's current index becomes 5. An index that is
					// not found or not valid leaves the new list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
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
				// The playing, paused or stopped state is copied so the rows show the service's
				// real state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only when the cache service is bound, the name is non-empty, and the path the
		// service gives for that name exists as a file.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemFilePath(fileName)).exists();
	}
	
	/*** Shuffle and repeat indicators ***/

	private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// [Playlist shuffle mode]
		ImageButton indShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		// Shuffle is tinted with the active colour. Sequential resets the icon and uses the
		// inactive tint.
		if (indShuffle != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					indShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					indShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// [Repeat Mode]
		ImageView indRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		// Each repeat mode selects its icon, and OFF also uses the inactive tint.
		if (indRepeat != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shows the pause button only when isPlaying is true and the service is playing this screen's
	 * playlist. In every other case the play button is shown, so exactly one of the two is
	 * visible.
	 */
	private void setPlayingControls(boolean isPlaying) {
		boolean currentlyPlaying = false;
		if (isPlaying) {
			if (isServicePlayingPlaylist()) {
				currentlyPlaying = true;
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (currentlyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (currentlyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

		return;
	}

	/* User interface colors */

	private void applyToolbarColors(int baseColor) {
		// A base colour of -1 means the active tint comes from the toolbar theme's text colour.
		// onCreate passes -1, and onToolbarSwatchReady passes the swatch's contrast colour. The
		// inactive tint is the theme's secondary text colour derived from the active one, and it
		// falls back to the active tint when there is no toolbar theme.
		if (baseColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themeColor = ThemeUtils.createThemedContext(this, toolbarTheme);
				activeColor = ThemeUtils.getTextColor(themeColor);
			}
		} else {
			activeColor = baseColor;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themeColor = ThemeUtils.createThemedContext(this,
					toolbarTheme);
			inactiveColor = ThemeUtils.getSecondaryTextColor(themeColor, activeColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(activeColor);

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(activeColor);

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(activeColor);
		
		return;
	}

	/* Text setter methods */

	private void setTrackTitleText(String statusText) {
		// The text is recorded in statusText even when the view is missing, so it survives
		// recreation and the comparisons with no_track stay correct.
		this.statusText = statusText;
		
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(statusText);
	}

	private void setCurrentTimeText(String statusText) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(statusText);
	}

	private void setTotalTimeText(String statusText) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(statusText);
	}

	/* Permission management (user-requested) */

	private String getSoundTypeName(int ringtoneType) {
		// Only the three RingtoneManager types are valid. Any other value throws, and this class
		// calls it only with those three.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
	
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
	
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
	
			default:
	            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Records the request, then checks storage permission. Without it, the user first sees a
	 * rationale dialog or goes straight to the system prompt, and onRequestPermissionsResult
	 * finishes the work. With it, the sound is set at once and the pending fields are cleared.
	 */
	private void requestStoragePermission(int requestCode, int itemId) {
		permissionRequestCode = requestCode;
		permissionSoundType = itemId;
														   
		int permissionStatus = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    switch (which) {
								case android.content.DialogInterface.BUTTON_POSITIVE:
									// This uses the stored permissionRequestCode, so
									// onRequestPermissionsResult receives the same code the caller
									// passed in.
									ActivityCompat.requestPermissions(Audio627325.this,
			                			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                			permissionRequestCode);
									break;

								case android.content.DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionSoundType = -1;
									break;
		                    }
		                }
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionSoundType = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(Audio627325.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

			// The method returns here because the sound is set later, in
			// onRequestPermissionsResult, once the user answers.
			return;
		}

		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MY_PERMISSIONS_REQUEST_SET_ALARM:
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
		}

		permissionRequestCode = -1;
		permissionSoundType = -1;
	}

	/**
	 * Asks the user to confirm, then opens the system write-settings screen for this package.
	 * onActivityResult checks the grant and continues with requestStoragePermission using the
	 * stored code and row index.
	 */
	private void setWriteSettingsRequest(int requestCode, int itemId) {
		permissionRequestCode = requestCode;
		permissionSoundType = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                switch (which) {
						case android.content.DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
							startActivityForResult(intent, MY_PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS);
							break;

						case android.content.DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionSoundType = -1;
							break;
	                }
	            }
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionSoundType = -1;
				}
			});
	}

	/* Helper methods */

	private void setAsSound(int menuItemId, int ringtoneType) {
		// The checks run in order: storage mounted, playlist present, valid row, not a live
		// stream, and a phone-capable device for ringtones. Each failure shows a toast and stops.
		// Only then does SetRingtoneService receive the item, the playlist folder and the sound
		// type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// Retrieve the item
		if (playlist == null) {
			Toast.makeText(Audio627325.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
        if (playlist.isValidIndex(menuItemId)) {
            item = playlist.getItem(menuItemId);
        }
        if (item == null) {
			Toast.makeText(Audio627325.this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(Audio627325.this,
					getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(Audio627325.this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Copy file, create media store entry and set as appropriate system sound
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/* Player control methods */

	private void playTrackAt(int position) {
		// The local current index is set first, even when no item is found at that position.
		if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if( adapter != null ) item = adapter.getItem(position);
		// Nothing else happens without an adapter item or a connected service.
		if (item == null || audioService == null) return;

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		Intent playIntent = new Intent(
				audioService.getPlayAction(), null, this,
				audioService.getClass());
		playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
		startService(playIntent);

		// Clearing the cached title view makes updatePlayerControls treat the title as unset and
		// reload it from the service's now-playing text.
		trackTitleView = null;
		// When the service is not bound yet, the play intent is also used to bind, and
		// onServiceConnected then refreshes the controls. Otherwise the controls are refreshed at
		// once.
		if (!serviceBound) {
			serviceBindPending = true;
			bindService(playIntent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerControls();
		}

	}

	private void updatePlayerControls() {
		// The seek bar is looked up again on every call, and nothing happens without it. If the
		// service is missing or playing another list, the whole bar resets to zeros and no_track,
		// and the method returns early.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isServicePlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayingControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
	
				setTrackTitleText(getString(R.string.no_track));
				hideTrackTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			// Before the service is prepared, only the seek bar is enabled and zeroed. Duration,
			// position and title are read once it is prepared.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service's title replaces the current one only when no real title is known
				// yet, so an error message or a blanked title is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int total = audioService.getDuration();
				if (total != -1) {
					setTotalTimeText(TimeFormatter.format(total));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Starts the one-second polling. progressUpdater keeps posting itself while
					// playback continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A fresh listener is installed on every call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int position,
						boolean fromUser) {
					// Only moves made by the user act. They seek the service only when it is
					// playing this list, but the time text follows the thumb in every case.
					if (fromUser && audioService != null) {
						if (isServicePlayingPlaylist()) {
							audioService.seekTo(position);
						}
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
			});

			setPlayingControls(audioService.isPlaying());
		}
	}

	private void hideTrackTitleBlink() {
		// Stops blinking only when both the timer and the time view exist, and leaves the view
		// visible.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showRefreshAction() {
		// Before the options menu exists, the request is stored, and onCreateOptionsMenu runs it
		// later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The stored request is cleared even when there is no menu item, so a later menu build
		// will not expand it.
		startProgressWhenActionReady = false;
	}

	private void loadPlaylistFromManager() {
		// Places an empty playlist carrying the name, kind, modes and class-name id in the
		// manager's slot. The manager is then asked to expand the tracks from the four resource
		// arrays and save the result to the JSON file. The outcome comes back as PLAYLIST_EXPANDED
		// or ERROR, and the refresh action shows meanwhile.
		Intent expandIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio627325_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio627325/playlist_92";
		expander.kind = Playlist.PlaylistKind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		String playlistId = getClass().getName();
		expander.id = playlistId;

		Audio627325_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627325_track_files);
		expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627325_track_titles);
		expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627325_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627325_track_types);
		expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627325_playlist.json");
		expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshAction();

		return;
	}

	private void savePlaylist() {
		// The playlist goes into the manager's static slot before the service starts, because the
		// save intent carries only the file name.
		Intent saveIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager.action.SAVE", null, Audio627325.this,
				Audio627325_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627325_playlist.json");
		Audio627325_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void refreshPlaylistView() {
        // The adapter is created on the first call and only given the new playlist afterwards,
        // then the saved scroll position is restored.
        if( recyclerView == null ) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    Audio627325.this, playlist, R.layout.audio_list_row_audio627325));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if( playlist == null || audioService == null ) return;

        // Auto-play starts only when the service is stopped, or paused on a different list. For
        // example, a service paused on this same list is not restarted, yet autoPlayTrack is still
        // cleared so it does not fire later. With neither request pending the method returns
        // without changing playFirstOnLoad.
        if( autoPlayTrack >= 0 ) {
            boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstOnLoad) {
            boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        playFirstOnLoad = false;
    }

	/*** Activity override methods ***/

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen is handled here. If the grant is now present and a
		// request is pending, the storage-permission step follows. Otherwise the pending request
		// is dropped.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionSoundType != -1) {
						requestStoragePermission(permissionRequestCode, permissionSoundType);
					}
				} else {
					permissionRequestCode = -1;
					permissionSoundType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View control) {
		// The view id selects the action: play, pause, stop, previous, next, or cycling the
		// shuffle and repeat indicators.
		if (control == null) return;
		
		int viewId = control.getId();
		if (viewId == R.id.play) {
			// Play playlist functionality
			if (audioService != null) {
				// Play hands this screen's playlist to the service and starts at its current
				// index, or at 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				int index = 0;
				if (playlist != null)
					index = playlist.getCurrentIndex();
                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			// Pause playlist functionality
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			// Stop playlist functionality
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(viewId == R.id.prev) {
			// Previous playlist item functionality
			if( isServicePlayingPlaylist() ) {
		        Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
		        startService(intent);
			} else if( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText( Audio627325.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(viewId == R.id.next) {
			// Next playlist item functionality
			if( isServicePlayingPlaylist() ) {
		        Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
		        startService(intent);
			} else if( playlist != null ) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText( Audio627325.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// The shuffle indicator toggles between the two modes, and a toast names the new one.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if(viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist row and the group id selects the action. Items with id
		// -1 go straight to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		switch (item.getGroupId()) {
			case MY_CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Stores the row and opens the progress dialog. onPrepareDialog then
						// starts the metadata fetch for that item.
						pendingTrackInfoItem = audioItem;
						showDialog(MY_DIALOG_PROGRESS);
					}
				}
				break;

			// Caches the item and plays it once the download ends. The play request and a playlist
			// reload request travel as PendingIntents. Each gets a fresh IdGenerator request code,
			// because PendingIntents that differ only in extras would otherwise be matched to an
			// earlier one.
			case 11: // Download and play item
				if (playlist == null) break;
				final AudioItem audioItem11 = playlist.getItem(itemId);
				if (audioItem11 == null || !audioItem11.isCacheable() ||
						audioItem11.type.isLiveStream()) {
					// Items that cannot be cached, and live streams, are consumed without any
					// action.
					return true;
				}
				int playBroadcastId = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String trackTitle = audioItem11.title;
				Intent playIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null,
						this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", itemId);
				playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX",
						Audio627325_PlaylistManager.getActionPrefix());
				if (trackTitle != null && !trackTitle.isEmpty()) {
					playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", trackTitle);
				}
				Intent loadIntent = Audio627325_PlaylistManager.createLoadIntent(this, "Audio627325_playlist.json");
				playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				PendingIntent pendingPlayIntent =
						PendingIntent.getService(this, playBroadcastId,
							playIntent, 0);
				if (pendingPlayIntent != null) {
					// A bound cache service is called directly. Otherwise the cache service is
					// started with a DOWNLOAD intent that carries the auto-play request.
					if (audioCacheService != null) {
						audioCacheService.downloadItem(audioItem11.uri,
								false, true,
								pendingPlayIntent);
					} else {
						Intent cacheIntent;
						cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem11.uri);
						cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT",
								pendingPlayIntent);
						startService(cacheIntent);
					}
				} else {
					Toast.makeText(Audio627325.this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					break;
				}

				eventName();
				getActivityTitleForAnalytics();
				break;

			case 12: // Download item
				if (playlist == null) break;
				// Download-only follows the same rules as case 11 but plays nothing afterwards,
				// and a bound service just queues the URI.
				final AudioItem audioItem12 = playlist.getItem(itemId);
				if (audioItem12 == null || !audioItem12.isCacheable() ||
						audioItem12.type.isLiveStream()) {
					return true;
				}
				Intent cacheIntent;
				if (audioCacheService != null) {
					audioCacheService.queueDownload(audioItem12.uri);
				} else {
					cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem12.uri);
					cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				break;

			case 13: // Cancel download
				// Cancelling needs the bound cache service. There is no intent fallback here.
				if (playlist == null || audioCacheService == null) break;
				final AudioItem audioItem13 = playlist.getItem(itemId);
				if (audioItem13 != null) {
					audioCacheService.cancelDownload(audioItem13.uri);
				}
				break;
				
			case 14:
			case 15: // Play item
				playTrackAt(itemId);
				eventName();
                getActivityTitleForAnalytics();
				break;

			// Pause acts only when this row is the current track of the service's playlist. For
			// any other row the menu selection is consumed without effect.
			case 16:
                if (audioService == null || playlist == null) break;

                boolean result = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId);
                if (!result) return true;

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
                break;

			case 17:
				if (audioService == null || playlist == null) break;
				result = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId);
				if (!result) return true;

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
				break;

			case 18:
				if (audioService == null || playlist == null) break;

				boolean refresh = false;
				// Restarting the current track seeks the service to 0. For any row, the cached
				// playback progress is reset to 0 when the cache service is bound, and the rows
				// are redrawn only if something changed.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					refresh = true;
					if (audioCacheService != null) {
						String mediaUri = playlist.getItemUri(itemId);
						audioCacheService.setItemProgress(mediaUri,
								0);
					}
				} else if (audioCacheService != null) {
					String mediaUri = playlist.getItemUri(itemId);
					audioCacheService.setItemProgress(mediaUri,
							0);

					refresh = true;
				}

				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				if (playlist == null) break;
				// Deletes the cached copy, through the bound service or otherwise through a DELETE
				// intent.
				final AudioItem audioItem19 = playlist.getItem(itemId);
				if (audioItem19 == null) {
					return true;
				}
				if (audioCacheService != null) {
					audioCacheService.deleteItem(audioItem19.uri);
				} else {
					cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem19.uri);
					startService(cacheIntent);
				}
				break;

			case MY_CONTEXT_MENU_RINGTONE:
				if (!ringtoneEnabled) break;
				// Setting a system sound first needs the write-settings grant and then storage
				// permission. Without the first grant, the confirmation dialog and the settings
				// screen come first.
				if (canWriteSettings()) {
					requestStoragePermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
				} else {
					setWriteSettingsRequest(MY_PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
				}
				break;

			case MY_CONTEXT_MENU_NOTIFICATION_SOUND:
				if (!notificationEnabled) break;
				if (canWriteSettings()) {
					requestStoragePermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
				} else {
					setWriteSettingsRequest(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
				}
				break;

			case MY_CONTEXT_MENU_ALARM_SOUND:
				if (!alarmEnabled) break;
				if (canWriteSettings()) {
					requestStoragePermission(MY_PERMISSIONS_REQUEST_SET_ALARM, itemId);
				} else {
					setWriteSettingsRequest(MY_PERMISSIONS_REQUEST_SET_ALARM, itemId);
				}
				break;

			case MY_CONTEXT_MENU_SHARE:
				if (!shareContextEnabled) break;
				intent = null;
				// The share text is built from describeItem, with the app name as a fallback. No
				// share sheet opens when the row cannot be resolved.
				String text = "";
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						text = describeItem(track);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
                                    AppIconHelper.getAppName(this, themeIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(Audio627325.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio627325.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
				break;

			default:
				return super.onContextItemSelected(item);
	    }
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before onStart, which registers every receiver through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio627325_activity_title);

		// Inflate secondary toolbar
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Set up click handler for control buttons
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton indShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indShuffle != null) indShuffle.setOnClickListener(this);

		ImageButton indRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indRepeat != null) indRepeat.setOnClickListener(this);

		// This layout is expected to contain the list, because it is used here without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppIconHelper.getAppNameResId(this);
		}

		boolean statusTextSaved = false;
		// Restoring state brings back the track-info dialog fields, the title text and the
		// refresh-action flags. A pending track-info item marks the state as saved, which forces a
		// fresh playlist load below.
		if( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if( pendingTrackInfoItem != null ) {
				statusTextSaved = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if( statusText != null ) setTrackTitleText(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnLoad = false;

		// When the manager is already loading, no new load starts and the result arrives by
		// broadcast. Expandability is recomputed only on a fresh launch, because it is restored
		// otherwise.
		if (Audio627325_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio627325_track_types,
						R.array.Audio627325_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio627325_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It becomes 0 when a track-info dialog
			// or pending fetch is being restored, so the saved playlist is taken at any age.
			long maxAge = 24 * 60 * 60 * 1000;
			if (showingTrackInfo) maxAge = 0;
			if (statusTextSaved) maxAge = 0;

			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio627325_track_types,
					R.array.Audio627325_track_files);
			// An expandable playlist is loaded through the manager from the JSON file. Otherwise
			// it is built synchronously from the resource arrays and shown at once.
			if (playlistIsExpandable) {
				needRefreshAction = true;

				Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager.action.LOAD", null,
					this, Audio627325_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627325_playlist.json");
				loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio627325/playlist_92";
				expander = expander.addTracks(this,
							R.array.Audio627325_track_files,
							R.array.Audio627325_track_titles,
							R.array.Audio627325_track_descriptions,
							R.array.Audio627325_track_types);
				expander.kind = Playlist.PlaylistKind.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();

				String playlistId = getClass().getName();
				expander.id = playlistId;

				playlist = expander.build();

				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// Get device rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			// The display's current rotation is stored in displayRotation.
			displayRotation = display.getRotation();
		}
		
		// Starts with theme-derived tints. onToolbarSwatchReady may replace them with the swatch
		// colours later.
		applyToolbarColors(-1);
	}

	/**
	 * Context-menu group ids. Their values overlap the permission request codes below, but the two
	 * sets are used in separate callbacks.
	 */
	private static final int MY_CONTEXT_MENU_RINGTONE = 1;
	private static final int MY_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int MY_CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int MY_CONTEXT_MENU_SHARE = 4;
	private static final int MY_CONTEXT_MENU_TRACK_INFO = 6;

	private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private static final int MY_PERMISSIONS_REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS = 50;

	@Override
	public void onItemClick(int clickPosition) {
		// Negative positions are ignored. Any other row starts playing through playTrackAt.
		if( clickPosition < 0 ) return;
		playTrackAt(clickPosition);
		eventName();
		getActivityTitleForAnalytics();
		return;
	}

	/* Context menu specific */

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id, which onContextItemSelected reads back.
        // The ringtone entry also needs a phone-capable device.
        if (playlist == null ||
                !playlist.isValidIndex(position)) {
            return;
        }
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MY_CONTEXT_MENU_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isPhoneCapable()) {
			menu.add(MY_CONTEXT_MENU_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MY_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MY_CONTEXT_MENU_ALARM_SOUND, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareContextEnabled) {
			menu.add(MY_CONTEXT_MENU_SHARE, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int originalColor, int contrastColor) {
		// A colour of -1 means no swatch colour, so the bar keeps its background. The contrast
		// colour is still applied to the tints.
		if (originalColor != -1) {
			toolbarColor = originalColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(contrastColor);

		return;
	}

	/* Dialogs */

	private final static int MY_DIALOG_TRACK_INFO = 2;
	private final static int MY_DIALOG_PROGRESS = 3;

	/*
	 * Fills in the track info dialog, or starts loading the track info
	 * while the progress dialog is shown.
	 */

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each section (heading, divider line and text) is hidden when its
		// text is empty. For the progress dialog, this starts the metadata fetch.
		super.onPrepareDialog(id, dialog);
		if (id == MY_DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleView.setText(getString(R.string.track_has_no_title));
					} else {
						titleView.setText(trackInfoTitle);
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if( scrollView != null ) {
							// The scroll is posted so it runs after the dialog lays out its text,
							// otherwise the offset would have no content to scroll to.
							scrollView.post(new Runnable() {
						        public void run() { 
						            scrollView.scrollTo(0, trackInfoScrollY);
						        }
						    });
						}
					}
				}
			}
		} else if (id == MY_DIALOG_PROGRESS) {
			if( pendingTrackInfoItem != null ) {
				// A live stream that has not just failed is queried with ShoutcastInfoTask, and an
				// empty result records its URI as lastBadHtml. A stream that just failed shows the
				// dialog with empty metadata instead.
				if( pendingTrackInfoItem.type.isLiveStream() ) {
					if (isNewBadHtml(pendingTrackInfoItem.uri)) {
						final AudioItem itemWhenCreated = pendingTrackInfoItem;
						pendingTrackInfoItem = itemWhenCreated;
						trackInfoTask = new ShoutcastInfoTask(new MetadataTask.Callbacks() {
							@Override
							public void onTrackInfoReady(TrackInfo2 metadata) {
								if (metadata == null || metadata == TrackInfo2.empty()) {
									lastBadHtml = itemWhenCreated.uri;
								}
								showTrackInfo(itemWhenCreated, metadata);
							}
						});
						trackInfoTask.execute(new String[]{pendingTrackInfoItem.uri});
					} else {
						showTrackInfo(pendingTrackInfoItem, TrackInfo2.empty());
					}
				} else {
					final AudioItem itemWhenCreated = pendingTrackInfoItem;
					pendingTrackInfoItem = itemWhenCreated;
					MetadataTask.Callbacks resultCallback = new MetadataTask.Callbacks() {
						@Override
						public void onTrackInfoReady(TrackInfo2 metadata) {
							showTrackInfo(itemWhenCreated, metadata);
						}
					};
					// Assets are opened as folder/uri, using the playlist's folder or the fixed
					// folder name when there is no playlist. An IOException still shows the info
					// dialog, with empty metadata.
					if (pendingTrackInfoItem.isAsset()) {
						trackInfoTask = new AssetMetadataTask(resultCallback);
						try {
							String filename = pendingTrackInfoItem.uri;
							String folder = playlist != null ? playlist.folder : "Audio627325/playlist_92";
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							((AssetMetadataTask) trackInfoTask).execute(getAssets().openFd(filename));
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(MY_DIALOG_PROGRESS);
										setTrackInfoFromMetadata(itemWhenCreated, TrackInfo2.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(MY_DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Any other item is fetched with HtmlTrackInfoTask using its URI.
						trackInfoTask = new HtmlTrackInfoTask(resultCallback);
						((HtmlTrackInfoTask) trackInfoTask).execute(new String[]{pendingTrackInfoItem.uri});
					}
				}
			} else {
				// With no item pending, for example when the dialog is re-prepared after
				// recreation, the progress dialog is simply removed.
				if( handler != null ) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(MY_DIALOG_PROGRESS);
						}
					});
				}
			}
		}

		return;
	}

	@Override
	public void onStart() {
		// The playback service is bound only, while the cache service is started and then bound.
		// Each receiver is registered once, and the bar is then refreshed from whatever the
		// service reports.
		super.onStart();

		// Get configuration settings
		playerType = PodcastPreferences.getPlayerType(this);

		// Start required services
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;

			Intent playIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this,
					AudioService.class);
			playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register our broadcast listeners
		if (audioServiceReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
			f.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
			f.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
			f.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");

			f.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver,
						f);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");

			f.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager
						.registerReceiver(setRingtoneReceiver,
								f);
			}
		}

		// This receiver is unregistered in onDestroy rather than in onStop, so playlist results
		// delivered while the activity is stopped still update it.
		if (playlistManagerReceiver == null) {
			IntentFilter f = new IntentFilter(
					"com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.mivorio.dev653868.app1073537.Audio627325.PlaylistManager.broadcast.ERROR");

			f.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager
						.registerReceiver(playlistManagerReceiver,
								f);
			}
		}

		updatePlayerControls();

		return;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// If share facility not enabled, remove share menu item
		if (shareMenuEnabled) {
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

		// The refresh item is kept only for an expandable playlist. A progress request stored
		// before the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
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
	public boolean onOptionsItemSelected(MenuItem item) { 
		// Repeat items need a playlist, otherwise they fall through to the superclass. Shuffle
		// items are applied and then also passed to the superclass.
		boolean isProcessed = true;
        switch (item.getItemId()) { 
        	case R.id.goto_current_track:
				Toast.makeText( Audio627325.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

        	case R.id.refresh:
        		saveListPosition();
        		loadPlaylistFromManager();

				eventName();
				getActivityTitleForAnalytics();
        		break;

        	case R.id.share:
				// Share text prefers the service's now-playing title plus the URI of a remote
				// item. Otherwise it uses describeItem on the local current track, and finally the
				// app name.
				String text = "";
				if( audioService != null && audioService.isPrepared() ) {
					String trackTitle = audioService.getNowPlayingText();
					if( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)) ) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppIconHelper.getAppName(this, themeIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        		
        		startActivity(shareIntent);
        		break;

			// Repeat mode
			case R.id.repeat_mode_off:
				if( playlist != null ) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					isProcessed = false;
				}
				break;
			
			case R.id.repeat_mode_single:
				if( playlist != null ) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					isProcessed = false;
				}
				break;
			
			case R.id.repeat_mode_all:
				if( playlist != null ) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					isProcessed = false;
				}
				break;
			
			// Shuffle mode
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				isProcessed = false;
				break;
			
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				isProcessed = false;
				break;
			
			// Stop playlist
			case R.id.stop:
				if( audioService != null ) {
			        Intent intent = new Intent(audioService.getStopAction(), null,
			        		this, audioService.getClass());
			        startService(intent);
				}
				break;

            default: 
            	isProcessed = false;
        } 

        if( !isProcessed ) {
        	isProcessed = super.onOptionsItemSelected(item);
        }

        return isProcessed; 
    } 

	@Override
	public void onPause() {
		// The scroll position is saved on each pause, so restoreListPosition can return to it.
		super.onPause();
		
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current modes, read with preferences first,
		// each time the menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if( item != null ) {
			SubMenu submenu = item.getSubMenu();
			if( submenu != null ) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resourceId = R.id.shuffle_mode_off;
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					resourceId = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(resourceId);
				if( item != null ) item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if( item != null ) {
			SubMenu submenu = item.getSubMenu();
			if( submenu != null ) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resourceId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						resourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resourceId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(resourceId);
				if( item != null ) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // A granted permission sets the stored row as the matching sound type. The pending request
        // is cleared whatever the answer.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setAsSound(permissionSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setAsSound(permissionSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setAsSound(permissionSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

		permissionRequestCode = -1;
		permissionSoundType = -1;
	}

	@Override
	protected void onRestart() {
		// The ad is refreshed on restart only for an expandable playlist.
		super.onRestart();

		if (playlistIsExpandable) {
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
        // The flag is set here and cleared again in onPause.
        retainingConfig = true;
        Object instance = super.onRetainCustomNonConfigurationInstance();
        return instance;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistIsExpandable && !Audio627325_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();

		return;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case MY_DIALOG_TRACK_INFO:
				// Inflate the dialog view.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

				break;

			case MY_DIALOG_PROGRESS:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(MY_DIALOG_PROGRESS);
						}
					}
				});

				dialog = pd;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Written in onCreate from the default display's rotation.
	 */
	private int displayRotation = -1;

	// Brings the cache state of the playlist's tracks in line with the files on disk and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Runs off the main thread and reads the activity's playlist and services. For each track
		 * known to the cache, it marks entries complete or incomplete to match the files on disk,
		 * and may requeue queued downloads. It then sets the current track's status from the
		 * player, and returns whether any entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = Audio627325.this.playlist;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheAvailable();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another list is playing, AudioItem.empty() is used instead, so isSameAs
					// finds no current track in this list.
					AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track == null) continue;

						String uri = track.uri;
						boolean isCurrent = track.isSameAs(currentItem);
						if (audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							// A complete entry whose file is gone, or whose storage is
							// unavailable, is marked incomplete. A DOWNLOADED entry becomes
							// complete when its file exists, and otherwise drops to NONE.
							if (cacheItem.complete) {
								if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
									audioCacheService.setItemComplete(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
									audioCacheService.setItemComplete(uri, true);
								} else {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							// Queued downloads are requeued only when auto-download is on. A
							// PLAYING or STREAMING mark left on any track other than the current
							// one becomes STOPPED.
							if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
								if (track.isCacheable() && !track.type.isLiveStream()) {
									audioCacheService.queueDownload(track.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!playingThisList || !isCurrent)) {
								audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						if (playingThisList && isCurrent) {
							CacheItem.CacheState newStatus;
							// The current track is marked STREAMING or PLAYING, or PAUSED when
							// paused. A stopped player leaves its status unchanged.
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									newStatus = CacheItem.CacheState.STREAMING;
								} else {
									newStatus = CacheItem.CacheState.PLAYING;
								}
							} else if (audioService.isPaused()) {
								newStatus = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							audioCacheService.setItemStatus(uri, newStatus);
							changed = true;
						}
					}
				} else {
					// Without the playback service only the file checks run, so playback marks are
					// not touched.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track == null) continue;

						String uri = track.uri;
						if (audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.complete) {
								if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								audioCacheService.setItemComplete(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
									audioCacheService.setItemComplete(uri, true);
								} else {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The rows are redrawn only when the task was not cancelled and at least one entry
			// changed.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
