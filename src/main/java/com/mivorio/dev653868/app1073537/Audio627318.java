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

import com.mivorio.dev653868.app1073537.CacheItem.CacheState;
import com.mivorio.dev653868.app1073537.Playlist.RepeatMode;
import com.mivorio.dev653868.app1073537.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio627318 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Sound-type codes for setSoundWithPermission; the same values also serve as runtime
	 * permission request codes, so onRequestPermissionsResult can tell which sound type a grant
	 * was for. Sharing the value 2 with CREATE_DIALOG_TRACK_INFO is harmless because dialog ids
	 * and request codes are separate namespaces.
	 */
	private static final int TRACK_FOR_RINGTONE = 0x00000001;
	private static final int TRACK_FOR_NOTIFICATION_SOUND = 0x00000002;
	private static final int TRACK_FOR_ALARM_SOUND = 0x00000003;
	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int CREATE_DIALOG_TRACK_INFO = 0x00000002;
	private static final int CREATE_DIALOG_GETTING_TRACK_INFO = 0x00000003;
	/**
	 * Request code for the system write-settings screen started in requestSettingsPermission and
	 * matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 0x00000032;
	/**
	 * Maximum playlist age in milliseconds sent with the manager's LOAD action: 86,400,000 ms is
	 * 24 hours. onCreate sends 0 instead when a track info dialog or fetch is being restored.
	 */
	private static final int PLAYLIST_REQUEST_TIMEOUT = 86400000;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; they must match on
	 * both sides or the restored value silently falls back to null, false or 0.
	 */
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * These three keys go into this activity's own SharedPreferences (getPreferences), not the
	 * Bundle: saveListScroll writes them and restoreListScroll reads the list index.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	private static boolean defaultEnabled = true;
	/**
	 * One helper shared by every instance; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Last text handed to setTrackTitleText, kept even when the view is missing; it is saved
	 * across recreation and compared against the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText;

	/**
	 * True when the playlist is produced by the manager service rather than built directly; onStop
	 * saves the playlist file only in that case and onRestart refreshes ads only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both the playlist and the service are available;
	 * onServiceConnected and refreshPlaylistView clear it after use, and onCreate resets it to
	 * false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * These two remember which sound type and which row an in-flight permission flow belongs to,
	 * so the flow can be finished from a dialog, onRequestPermissionsResult or onActivityResult;
	 * -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast so a new message replaces the text of the one already shown rather than
	 * queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Tint colors for the control bar; applyThemeColors overwrites both from the toolbar theme or
	 * a palette swatch, and the shuffle and repeat icons switch between them to show on and off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action whose action view is expanded to show progress during playlist expansion;
	 * null before the menu exists or when needRefresh removed the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the refresh menu item existed, so onCreateOptionsMenu
	 * can start it later; saved and restored across recreation.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefresh;

	/**
	 * serviceBound is set only once the connection arrives, so bindRequested guards against a
	 * second bindService while the first is still pending; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSession cacheRequest;
	/**
	 * Started anew each time the cache service connects and cancelled in onStop, so its loop stops
	 * between the walk's items.
	 */
	private CacheRefreshTask cacheTask;
	private Playlist playlist;
	/**
	 * Visibility the blinker will apply on its next tick; flipped after every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction of the activity on the main thread, so runnables posted here
	 * from metadata callbacks touch dialogs and fields on that thread.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Resolved lazily in onCreate and used as the app name in share text when nothing else is
	 * available.
	 */
	int appTitleId = -1;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed exactly
	 * once by onServiceConnected or refreshPlaylistView, whichever first finds both a playlist and
	 * a service.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;

	/**
	 * Feature switches consulted when building the item context menu, when handling its selections
	 * and when creating the options menu's share action.
	 */
	private boolean ringtoneOptionEnabled = true;
	private boolean notificationOptionEnabled = true;
	private boolean alarmOptionEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Track info dialog state: these fields are filled by showTrackInfo, rendered by
	 * onPrepareDialog and saved in onSaveInstanceState so the dialog reappears with the same
	 * content and scroll offset after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched while the progress dialog is up; saved as a Parcelable,
	 * and its presence on restore makes onCreate request the playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	MetadataTask currentTask;
	/**
	 * Only the most recent failing stream URI is held, so a second bad stream replaces the first
	 * and the first will be fetched again.
	 */
	volatile String lastBadHtml; // Cache the bad streams so we won't get metadata

	/**
	 * Set when the framework asks to retain a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Connection for AudioService: on connect it refreshes the controls, restarts blinking if this
	 * playlist is paused, reconciles the activity's playlist with the service's, and performs any
	 * pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder serviceBinder)
			{
			// The service is reached through the binder's serviceRef, and the result is checked
			// for null below before use.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;

			// Run before playlist reconciliation so the controls show the service's state as soon
			// as the connection arrives.
			updatePlaybackUi();

			if (audioService != null)
				{
				// A paused service playing this playlist gets the blinking time label back, since
				// the blinker is not running after recreation.
				if (isPlayingPlaylist())
					{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
						if (blinker != null)
							blinker.start();
						}
					}
				}

			// Three outcomes: a service with no or an empty playlist is given this one without
			// auto-play; a service already holding the same playlist wins, and its instance, which
			// carries the live current index, replaces the activity's and the adapter's; a service
			// playing some other playlist is left alone.
			if (playlist != null && audioService != null)
				{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					}
				else if (playlist.isSamePlaylist(servicePlaylist))
					{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
					}

				// An explicit start index from the launch intent takes priority over the generic
				// auto-play; both flags are cleared so a later reconnect does not start playback
				// again.
				if (autoPlayTrack >= 0)
					{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					}
				else if (pendingAutoPlay)
					{
					playTrackAt(0);
					pendingAutoPlay = false;
					}
				}

			// Icons come from preferences first, so they are right even when the service's
			// playlist replaced the activity's.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName)
			{
			// Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
			serviceBound = false;
			}
		};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder serviceBinder)
			{
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;

			// The shared cache is selected and this activity's cache file merged into it before
			// the refresh task runs, because the task looks up every playlist URI in that cache.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCachedFile("Audio627318_cache.dat");
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio627318.this;
			cacheTask.execute();
			} // onServiceConnected

		@Override
		public final void onServiceDisconnected(final ComponentName componentName)
			{
			cacheBound = false;
			// A disconnect drops the pending cache request along with the bound flag.
			cacheRequest = null;
			} // onServiceDisconnected
		};

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	/**
	 * Ticks of this timer alternate the current-time label between visible and invisible to mark a
	 * paused track; stopBlinking stops it and forces the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
		{
		@Override
		public void run()
			{
			if (currentTimeView != null)
				{
				// The stored flag is applied first and then flipped, so successive ticks
				// alternate; with blinkVisible false, the first tick hides the label.
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Polls the service position once a second while playing: each run reposts itself only if
	 * isPlaying is still true, so a pause or stop ends the loop without explicit removal.
	 */
	private Runnable progressUpdater = new Runnable()
		{
		@Override
		public void run()
			{
			if (audioService != null)
				{
				if (seekBar != null)
					{
					final int position = audioService.getPosition();
					// A position of -1 means no position is known; setProgress clamps it to the
					// bar's minimum and the label shows 0:00.
					if (position != -1)
						{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
						}
					else
						{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
						}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	/**
	 * Receives AudioService broadcasts registered in onStart and updates the control bar; every
	 * broadcast is ignored unless the service holds this activity's playlist, so playback started
	 * from another screen leaves this one unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			final String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action))
				{
				final String stateName = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
				final AudioService.PlaybackState state;
				intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant; valueOf
				// throws for a missing or unknown name.
				state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
				// A new track is starting: show its title, switch to the pause button at once and
				// reset progress to zero before duration and position are known.
				case Preparing:
					{
					if (audioService != null)
						setTrackTitleText(audioService.getNowPlayingText());
					updatePlayPauseVisibility(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
					}
				// Full refresh picks up the duration and restarts the progress poll now that the
				// player is prepared.
				case Playing:
					{
					updatePlaybackUi();
					updatePlayPauseVisibility(true);
					stopBlinking();
					break;
					}
				// Paused keeps the position on screen and starts the blinking label.
				case Paused:
					{
					updatePlayPauseVisibility(false);
					if (blinker != null)
						blinker.start();
					break;
					}
				// The seek bar field is nulled by onStop, so it is looked up again here; the title
				// is blanked unless it already shows the no_track text.
				case Stopped:
					{
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseVisibility(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitleText("");
					break;
					}
				default:
					break;
				}
				// Rows are redrawn after every state change so the adapter's playing, paused and
				// stopped indicators follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action))
				{
				if (seekBar != null)
					{
					final int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					}
				}
			else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				String title = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						title = "";
					}
				setTrackTitleText(title);
				}
			else if (!"com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action))
				{
				final String reason = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
				if (reason != null)
					setTrackTitleText(reason);
				}
			} // onReceive
		} // AudioServiceReceiver

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			final String action = intent.getAction();

			if (!"com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action);
			} // onReceive
		} // SetRingtoneReceiver

	/**
	 * Handles results from Audio627318_PlaylistManager; unlike the other receivers it stays
	 * registered from onStart to onDestroy, so results arriving while the activity is stopped
	 * still replace the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			final String action = intent.getAction();

			if ("com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// Decided before the playlist is replaced: the service follows the new playlist
				// only if it has none or holds the old version of this one; a service playing
				// another playlist is not redirected.
				boolean updatePlayer = false;

				if (audioService != null)
					{
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
						updatePlayer = true;
					}

				// Captured before the swap because both getters fall back to the current
				// playlist's own modes, and the loaded playlist must carry the user's choice
				// rather than whatever was saved in the file.
				final RepeatMode latestRepeat = getRepeatMode();
				final ShuffleMode latestShuffle = getShuffleMode();

				// The manager publishes its result in a static slot shared with this activity; a
				// null slot leaves the current playlist in place.
				final Playlist expandedPlaylist = Audio627318_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
					{
					playlist = expandedPlaylist;
					playlist.repeatMode = latestRepeat;
					playlist.shuffleMode = latestShuffle;
					// Carries the service's current track position over to the new playlist before
					// the list view and icons are refreshed.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A loaded playlist is written back with the new modes through the manager's
					// SAVE action.
					savePlaylistFile();

					if (updatePlayer)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}

					// After the swap, the controls and blinking are refreshed the same way as on
					// service connection.
					updatePlaybackUi();
					if (audioService != null)
						{
						if (isPlayingPlaylist())
							{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
								{
								if (blinker != null)
									blinker.start();
								}
							}
						}
					}
				}
			else if ("com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
				{
				expandPlaylist();
				}
			else if ("com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
				{
				boolean updatePlayer = false;

				if (audioService != null)
					{
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
						updatePlayer = true;
					}

				final RepeatMode latestRepeat = getRepeatMode();
				final ShuffleMode latestShuffle = getShuffleMode();

				final Playlist expandedPlaylist = Audio627318_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
					{
					playlist = expandedPlaylist;
					playlist.repeatMode = latestRepeat;
					playlist.shuffleMode = latestShuffle;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updatePlayer)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}
					}

				stopProgressIcon();
				}
			else if (!"com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager.broadcast.ERROR".equals(action))
				{
				final String statusString = intent
					.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
				if (statusString != null)
					{
					// The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
					// an expansion error has a visible effect, ending the progress icon.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						{
						stopProgressIcon();
						break;
						}
					default:
						break;
					}
					}
				}
			} // onReceive
		} // PlaylistManagerReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			}
		}

	/**
	 * Walks the playlist off the main thread and reconciles each cache entry with the files on
	 * disk and with what the service is playing now; it returns a Boolean telling onPostExecute
	 * whether any entry changed and the list needs redrawing.
	 */
	final class CacheRefreshTask extends AsyncTask
		{
		Audio627318 activity;

		@Override
		protected final Object doInBackground(final Object[] params)
			{
			// The playlist reference is read once, so replacing activity.playlist mid-walk does
			// not switch lists part way through.
			final Playlist playlist = activity.playlist;
			boolean anyChanges = false;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (playlist == null || activity.audioCacheService == null)
				{
				if (activity.playlist != null)
					{
					final AudioCacheService audioCacheService = activity.audioCacheService;
					}
				}
			else
				{
				// With keepFiles false every fileExists test below is false, so downloaded entries
				// fall back to NONE and complete entries are marked incomplete.
				final boolean keepFiles = CacheSettings.isCacheAvailable();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
					{
					// isActive is true only when the service holds this playlist; otherwise
					// AudioItem.empty() is what each item is compared with for isCurrent.
					final boolean isActive = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem serviceCurrentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					// The loop checks isCancelled on every item, so cancellation from onStop takes
					// effect after the current item.
					for (int loop = 0; loop < count && !isCancelled(); ++loop)
						{
						final AudioItem item = playlist.getItem(loop);
						if (item != null)
							{
							final String key = item.uri;
							final boolean isCurrent = item.isSameAs(serviceCurrentItem);
							if (activity.audioCacheService.hasItem(key))
								{
								final CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// An entry marked DOWNLOADED but not complete is finished if its
								// file exists and otherwise reset to NONE; either way it counts as
								// a change. For example, keepFiles true and the file present give
								// setItemComplete(key, true).
								if (!cacheItem.complete)
									{
									if (cacheItem.state == CacheState.DOWNLOADED)
										{
										final boolean fileExists = keepFiles && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists());
										if (fileExists)
											{
											activity.audioCacheService.setItemComplete(key, true);
											}
										else
											{
											activity.audioCacheService.setItemStatus(key, CacheState.NONE);
											}
										anyChanges = true;
										}
									}
								else
									{
									// A complete entry whose file has gone, or whose files are not
									// kept, is marked incomplete.
									final boolean fileExists = keepFiles && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists());
									if (!fileExists)
										{
										activity.audioCacheService.setItemComplete(key, false);
										anyChanges = true;
										}
									}
								// This reads the state on the cacheItem fetched before the updates
								// above.
								final CacheState itemState = cacheItem.state;
								// Queued items are handed back to the downloader when
								// auto-download is on, except items that are not cacheable or are
								// live streams.
								if (autoDownload && itemState == CacheState.QUEUED)
									{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.queueDownload(item.uri);
									}
								else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING)
									{
									if (!isActive || !isCurrent)
										{
										activity.audioCacheService.setItemStatus(key, CacheState.STOPPED);
										anyChanges = true;
										}
									}
								}
							// The current track gets its status from the live service state,
							// STREAMING or PLAYING while playing and PAUSED while paused; a
							// stopped service sets nothing. This also runs for items the cache has
							// no entry for.
							if (isActive && isCurrent)
								{
								if (activity.audioService.isPlaying())
									{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(key, CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(key, CacheState.PLAYING);
									anyChanges = true;
									}
								else if (activity.audioService.isPaused())
									{
									activity.audioCacheService.setItemStatus(key, CacheState.PAUSED);
									anyChanges = true;
									}
								}
							}
						}
					}
				else // if (activity.audioService == null)
					{
					final int count = playlist.size();
					for (int loop = 0; loop < count && !isCancelled(); ++loop)
						{
						final AudioItem item = playlist.getItem(loop);
						if (item != null)
							{
							final String key = item.uri;
							if (activity.audioCacheService.hasItem(key))
								{
								final CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (!cacheItem.complete)
									{
									if (cacheItem.state == CacheState.DOWNLOADED)
										{
										final boolean fileExists = keepFiles && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists());
										if (fileExists)
											{
											activity.audioCacheService.setItemComplete(key, true);
											}
										else
											{
											activity.audioCacheService.setItemStatus(key, CacheState.NONE);
											}
										anyChanges = true;
										}
									}
								else
									{
									final boolean fileExists = keepFiles && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists());
									if (!fileExists)
										{
										activity.audioCacheService.setItemComplete(key, false);
										anyChanges = true;
										}
									}
								}
							}
						}
					}
				}
			// Autoboxed to Boolean, which onPostExecute casts back.
			return anyChanges;
			} // doInBackground

		@Override
		protected final void onPostExecute(final Object result)
			{
			final Boolean anyChanges = (Boolean) result;
			// Rows are redrawn only when the walk changed something.
			if (!isCancelled() && anyChanges)
				{
				if (activity.recyclerView != null)
					{
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				}
			}

		@Override
		protected final void onCancelled()
			{
			}
		} // CacheRefreshTask

	@Override
	public void onCreate(final Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio627318_activity_title);

		// Inflates the music control bar into the stub; NO_ID lets the inflated root keep the id
		// from its own layout, which onToolbarSwatchReady looks up.
		ViewStub inflater = (ViewStub) findViewById(R.id.music_controls);
		if (inflater != null)
			{
			inflater.setLayoutResource(R.layout.music_controls);
			inflater.setInflatedId(View.NO_ID);
			View inflatedView = inflater.inflate();
			if (inflatedView == null)
				inflater.setVisibility(View.GONE);
			}

			{
			// Buttons are looked up after the stub is inflated because they live in the inflated
			// layout; play and pause are kept in fields for updatePlayPauseVisibility.
			if (playButton == null)
				playButton = ((ImageButton) findViewById(R.id.play));
			if (playButton != null)
				playButton.setOnClickListener(this);
			if (pauseButton == null)
				pauseButton = ((ImageButton) findViewById(R.id.pause));
			if (pauseButton != null)
				pauseButton.setOnClickListener(this);
			final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
			if (prevButton != null)
				prevButton.setOnClickListener(this);
			final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
			if (nextButton != null)
				nextButton.setOnClickListener(this);
			final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (shuffleButton != null)
				shuffleButton.setOnClickListener(this);
			final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
			if (repeatButton != null)
				repeatButton.setOnClickListener(this);
			}

		// The recycler is required by audio_main; its adapter is created later by
		// refreshPlaylistView once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1)
			appTitleId = AppIconHelper.getAppNameResId(this);

		// Whether a track info dialog or fetch was in progress before recreation; either one makes
		// the playlist request below use a max age of 0.
		boolean getTrackInfo = false;
		boolean isVisible = false;
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean(Audio627318.SHOWING_TRACK_INFO_KEY);
			isVisible = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(Audio627318.LAST_BAD7_HTML_KEY);
			final AudioItem providedPendingTrackInfoItem;
			{
			final AudioItem item = savedInstanceState.getParcelable(Audio627318.GETTING_TRACK_INFO_KEY);
			providedPendingTrackInfoItem = item;
			}
			pendingTrackInfoItem = providedPendingTrackInfoItem;
			// A restored pending item means the fetch was interrupted; onSaveInstanceState writes
			// this key only while one is pending.
			getTrackInfo = providedPendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(Audio627318.TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(Audio627318.TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(Audio627318.TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(Audio627318.TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(Audio627318.TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(Audio627318.TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(Audio627318.TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(Audio627318.STATUS_TEXT_KEY);
			// Restores the title text at once, before any service broadcast arrives.
			if (statusText != null)
				setTrackTitleText(statusText);
			progressRunning = savedInstanceState.getBoolean(Audio627318.START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(Audio627318.PLAYLIST_IS_EXPANDABLE_KEY);
			}

		final Intent intent = getIntent();
		// Only a fresh start reads the launch extras, so recreating the activity does not
		// auto-play again.
		if (intent != null && savedInstanceState == null)
			{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false); // UNUSED
			}

		pendingAutoPlay = false;
		// If the manager is already loading, its broadcast will deliver the playlist; otherwise an
		// expandable playlist is requested with LOAD and a fixed one is built here at once from
		// the resource arrays.
		if (!Audio627318_PlaylistManager.isLoading(this))
			{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio627318_track_types, R.array.Audio627318_track_files);
			if (playlistExpandable)
				{
				needRefresh = true;

				// The manager receives 0 instead of 24 hours when a track info dialog or fetch is
				// being restored.
				long timeout = PLAYLIST_REQUEST_TIMEOUT;
				if (isVisible || getTrackInfo)
					timeout = 0;

				final Intent serviceIntent = new Intent(
					"com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager.action.LOAD", null, this,
					Audio627318_PlaylistManager.class);
				serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
					"Audio627318_playlist.json");
				serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS",
					timeout);
				startService(serviceIntent);
				}
			else
				{
				// Non-expandable case: the playlist is built synchronously from the four resource
				// arrays with the saved modes, and refreshPlaylistView creates the adapter.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio627318/playlist_78";
				final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
					R.array.Audio627318_track_files, R.array.Audio627318_track_titles,
					R.array.Audio627318_track_descriptions, R.array.Audio627318_track_types);
				resourceExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
				}
			}
		else
			{
			if (savedInstanceState == null)
				{
				// On a fresh start both flags are set from the same check; after recreation they
				// were already restored from the Bundle.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio627318_track_types,
					R.array.Audio627318_track_files);
				}
			// Shows the progress icon, or defers it until the menu exists, while an expansion is
			// still running.
			if (Audio627318_PlaylistManager.isExpanding(this))
				startProgressIcon();
			}

		// Routes the hardware volume keys to the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// The rotation at creation time is recorded.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 means no palette swatch yet, so the control colors come from the toolbar theme.
		applyThemeColors(-1);
		}

	@SuppressWarnings("deprecation")
	private void updatePlaybackUi()
		{
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isPlayingPlaylist())
			{
			seekBar.setEnabled(true);
			// Duration and position are only read once the player is prepared; before that the bar
			// sits at zero.
			if (audioService.isPrepared())
				{
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when nothing meaningful is shown yet; other text
				// already shown, such as an error reason from the ERROR broadcast, is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitleText(audioService.getNowPlayingText());

				final int position = audioService.getPosition();
				String positionText;
				if (position != -1)
					{
					seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
					}
				else
					{
					seekBar.setProgress(0);
					positionText = "0:00";
					}

				setCurrentTimeText(positionText);

				final int duration = audioService.getDuration();
				String durationText;
				if (duration != -1)
					durationText = TimeFormatter.format(duration);
				else
					durationText = "0:00";

				setTotalTimeText(durationText);

				// Starts the once-a-second position poll, which stops itself when playback stops.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
				}
			else
				{
				seekBar.setProgress(0);
				}
			// The listener is reinstalled on each call; only user drags seek, and only while this
			// playlist is the service's, while the time label follows the drag whenever a service
			// exists.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
			@Override
			public final void onStopTrackingTouch(final SeekBar seekBar)
				{
				}

			@Override
			public final void onStartTrackingTouch(final SeekBar seekBar)
				{
				}

			@Override
			public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
				{
				if (!fromUser)
					return;

				if (audioService != null)
					{
					if (isPlayingPlaylist())
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				});

			final boolean playing = audioService.isPlaying();
			updatePlayPauseVisibility(playing);
			}
		else
			{
			// Idle state: bar disabled and zeroed, play button shown, times reset, title set to
			// no_track, blinking stopped and rows redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopBlinking();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			}
		} // updatePlaybackUi

	private void savePlaylistFile()
		{
		final Intent serviceIntent = new Intent(
			"com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager.action.SAVE", null, this,
			Audio627318_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
			"Audio627318_playlist.json");
		Audio627318_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
		}

	// Matches the new playlist's current track to what the service is playing, then hands it to the service.
	private void syncServicePlaylist(final Playlist newPlaylist)
		{
		// Without a service or a new playlist nothing happens; if the service has no playlist the
		// new one is handed over without any index matching.
		if (audioService != null && newPlaylist != null)
			{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
				{
				Playlist.prepare();
				// The comparison is against the activity's current playlist field: if the service
				// still holds exactly that, index matching is skipped; if it holds an unrelated
				// playlist, the method returns without handing anything over.
				if (!servicePlaylist.matches(playlist))
					{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's own index is reused if it still points at the service's
					// current item; otherwise the item is searched in the new playlist, first as
					// an item and then by URI. For example, index 3 still holding the current item
					// keeps 3; if it does not, finding that item at 5 in the new list gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
						{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
							{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						else
							index = -1;
						}
					// -1 or an index past the end of the new playlist leaves its current index as
					// it was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
					}
				// The new playlist takes on the service's playback state before the service is
				// given it.
				newPlaylist.playerState = audioService.getState();
				}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
			}
		}

	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		} // setContentView

	private void expandPlaylist()
		{
		final Intent serviceIntent = new Intent(
			"com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio627318_PlaylistManager.class);
		// The playlist placed in the manager's slot carries only name, kind, modes and id; no
		// tracks are added here.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio627318/playlist_78";
		expander.kind = Playlist.PlaylistKind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		final Playlist playlist = expander.build();
		Audio627318_PlaylistManager.setCurrentPlaylist(playlist);
		serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio627318_track_files);
		serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio627318_track_titles);
		serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio627318_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio627318_track_types);
		serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME",
			"Audio627318_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// Started last so the spinner appears only once the request is on its way;
		// PLAYLIST_EXPANDED or an expansion ERROR stops it.
		startProgressIcon();
		}

	@SuppressWarnings("deprecation")
	private void refreshPlaylistView()
		{
		if (recyclerView == null)
			return;

		// The adapter is created only once; later calls hand it the new playlist instead of
		// replacing it.
		if (recyclerView.getAdapter() == null)
			{
			final PlaylistAdapter adapter;
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627318);
			recyclerView.setAdapter(adapter);
			}
		else
			{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
			}

		restoreListScroll();

		if (playlist != null && audioService != null)
			{
			// The requested track plays only if the service is stopped, or paused on a different
			// playlist, so playback already underway is not interrupted; the request is consumed
			// either way. For example, with the service playing this list, AutoPlayTrack 2 is
			// dropped.
			if (autoPlayTrack >= 0)
				{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
				}
			else if (pendingAutoPlay)
				{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrackAt(0);
				}
			else
				return;

			pendingAutoPlay = false;
			}
		} // refreshPlaylistView

	private void playTrackAt(final int index)
		{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
			{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the cached title view forces the next setTrackTitleText to look it up again.
			trackTitleView = null;
			// If the connection is gone, the service is bound with the same intent and the
			// controls update from onServiceConnected rather than here.
			if (!serviceBound)
				{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
				}
			updatePlaybackUi();
			}
		} // playTrackAt

	private SharedPreferences getPrefs()
		{
		return this.getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", Context.MODE_PRIVATE);
		}

	private RepeatMode getRepeatMode()
		{
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
			{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
			}
		return repeatMode;
		}

	private ShuffleMode getShuffleMode()
		{
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
			{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		return shuffleMode;
		}

	private RepeatMode loadRepeatMode()
		{
		final SharedPreferences prefs = getPrefs();
		RepeatMode mode = null;
		if (prefs != null)
			{
			// A stored name that is not a RepeatMode constant makes valueOf throw.
			final String repeatModeName = prefs.getString(Audio627318.REPEAT_MODE_KEY, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(repeatModeName);
			}
		return mode;
		}

	private ShuffleMode loadShuffleMode()
		{
		final SharedPreferences prefs = getPrefs();
		ShuffleMode mode = null;
		if (prefs != null)
			{
			// A stored name that is not a ShuffleMode constant makes valueOf throw.
			final String shuffleModeName = prefs.getString(Audio627318.PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(shuffleModeName);
			}
		return mode;
		}

	private void setRepeatMode(final RepeatMode mode, final String toastMessage)
		{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
				{
				prefsEditor.putString(Audio627318.REPEAT_MODE_KEY, mode.name());
				prefsEditor.commit();
				}
			}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
		}

	private void restoreListScroll()
		{
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
			{
			// With nothing stored the list scrolls to row 0.
			final int listIndex = prefs.getInt(Audio627318.LIST_INDEX_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
			}
		}

	private void saveListScroll()
		{
		if (layoutManager != null)
			{
			// The first fully visible row is stored; -1, when no row is fully visible, becomes 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
				{
				final SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
					{
					prefsEditor.putInt(Audio627318.LIST_INDEX_KEY, listIndex);
					if (playlist != null)
						{
						// Player state and current index are stored alongside the scroll position.
						prefsEditor.putString(Audio627318.PLAYER_STATE_KEY, playlist.playerState.name());
						prefsEditor.putInt(Audio627318.CURRENT_TRACK_KEY, playlist.getCurrentIndex());
						}
					prefsEditor.commit();
					}
				}
			}
		}

	private void showToast(final String message)
		{
		if (message != null && message.length() > 0)
			{
			// The toast is created with empty text once and then reused.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
				{
				toast.setText(message);
				toast.show();
				}
			}
		}

	@Override
	public void onStart()
		{
		super.onStart();

		IntentFilter filter;

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested keeps a second bind from being sent while the first connection is pending.
		if (!serviceBound && !bindRequested)
			{
			bindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		if (!cacheBound)
			{
			final Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this,
				AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds.
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
			}

		// Each receiver is created and registered only if its field is null; onStop nulls the
		// audio and ringtone receivers, but the playlist receiver stays registered, so it is
		// registered once per instance.
		if (audioServiceReceiver == null)
			{
			filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		if (setRingtoneReceiver == null)
			{
			filter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		if (playlistManagerReceiver == null)
			{
			filter = new IntentFilter(
				"com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627318.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}

		// The service is usually not connected yet at this point, so this shows the idle bar until
		// onServiceConnected refreshes it.
		updatePlaybackUi();
		} // onStart

	@Override
	public void onStop()
		{
		super.onStop();

		// Saving is skipped while the manager is already saving.
		if (playlistExpandable && !Audio627318_PlaylistManager.isSaving(this))
			savePlaylistFile();

		if (cacheTask != null)
			{
			cacheTask.cancel(true);
			cacheTask = null;
			}

		if (serviceBound)
			{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopProgressIcon();
		} // onStop

	@Override
	public void onClick(final View v)
		{
		if (v == null)
			return;

		final int id = v.getId();

		// Play hands the playlist to the service and plays from the playlist's current index, or 0
		// without a playlist.
		if (id == R.id.play)
			{
			if (audioService != null)
				{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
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
				{
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				}
			}
		else if (id == R.id.stop)
			{
			if (audioService != null)
				{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				}
			}
		else if (id == R.id.prev)
			{
			if (isPlayingPlaylist())
				{
				final Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
				}
			else
				{
				if (playlist != null)
					{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					{
					final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
					} // No playlist
				}
			}
		else if (id == R.id.next)
			{
			if (isPlayingPlaylist())
				{
				final Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
				}
			else
				{
				if (playlist != null)
					{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					{
					final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
					} // No playlist
				}
			}
		else if (id == R.id.indicator_shuffle)
			{
			final ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		else if (id == R.id.indicator_repeat)
			{
			final RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				{
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
				}
			case ONE_TRACK:
				{
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
				}
			case ALL_TRACKS:
				{
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
				}
			default:
				break;
			}
			}
		} // onClick

	private void setTrackTitleText(final String title)
		{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
		}

	private void setCurrentTimeText(final String timeString)
		{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
		}

	private void setTotalTimeText(final String timeString)
		{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
		}

	private void updateShuffleIcon(final ShuffleMode shuffleMode)
		{
		final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				{
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				}
			case SHUFFLE:
				{
				imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				}
			default:
				{
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				}
			}
			}
		}

	private void setShuffleMode(final ShuffleMode mode, final String toastMessage)
		{
		if (playlist != null)
			{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			}
		Playlist serviceListWeAreInterestedIn = null;
		if (audioService != null)
			serviceListWeAreInterestedIn = audioService.getPlaylist();
		if (serviceListWeAreInterestedIn != null)
			{
			serviceListWeAreInterestedIn.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE
				&& (playlist != null ? !serviceListWeAreInterestedIn.hasSameOrder(playlist) : true))
				{
				serviceListWeAreInterestedIn.shuffle();
				}
			}
		updateShuffleIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
				{
				prefsEditor.putString(Audio627318.PLAYLIST_MODE_KEY, mode.name());
				prefsEditor.commit();
				}
			}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
		}

	private void updateRepeatIcon(final RepeatMode repeatMode)
		{
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			{
			switch (repeatMode)
			{
			case OFF:
				{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				}
			case ONE_TRACK:
				{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				}
			case ALL_TRACKS:
				{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The next setColorFilter call replaces this filter, so the active tint is what
				// shows.
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				}
			default:
				{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				}
			}
			}
		}

	private String buildNowPlayingText(final AudioItem item)
		{
		String nowPlayingText = "";
		if (item != null)
			{
			final String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
				{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final StringBuilder stringBuilder;

				final boolean isArtistSet = artist != null && artist.length() > 0;
				final boolean isAlbumSet = album != null && album.length() > 0;
				final boolean isYearSet = year != null && year.length() > 0;
				final boolean isAnythingSet = isArtistSet || isAlbumSet || isYearSet;
				stringBuilder = new StringBuilder();

				if (isAnythingSet)
					{
					stringBuilder.append(itemTitle);
					stringBuilder.append(" (");
					if (isArtistSet)
						{
						stringBuilder.append(artist);
						if (isAlbumSet)
							{
							stringBuilder.append(", ").append(album);
							if (isYearSet)
								stringBuilder.append(", ").append(year);
							}
						else if (isYearSet)
							stringBuilder.append(", ").append(year);
						}
					else if (isAlbumSet)
						{
						stringBuilder.append(album);
						if (isYearSet)
							stringBuilder.append(", ").append(year);
						}
					else if (isYearSet)
						{
						stringBuilder.append(year);
						}
					stringBuilder.append(")");
					}
				else
					{
					stringBuilder.append(itemTitle);
					}
				nowPlayingText = stringBuilder.toString();
				if (item.isRemote())
					{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
					}
				}
			else if (item.uri != null && item.uri.length() > 0)
				{
				nowPlayingText = item.uri;
				}
			else
				{
				nowPlayingText = "";
				}
			}
		// The result is always wrapped in the listening_to format string.
		final String listeningTo = getString(R.string.listening_to, nowPlayingText);
		return listeningTo;
		} // buildNowPlayingText

	private void setSoundWithPermission(final int type, final int index)
		{
		permissionRequestCode = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(Audio627318.this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
						{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
						{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							{
							ActivityCompat.requestPermissions(Audio627318.this,
								new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;
							}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							{
							// Declining or dismissing the rationale dialog clears the pending
							// request.
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
							}
						}
						} // onClick
						}, // DialogInterface.OnClickListener
					new DialogInterface.OnCancelListener()
						{
					@Override
					public void onCancel(final DialogInterface dialog)
						{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						}
						}); // DialogInterface.OnCancelListener
				}
			else
				{
				ActivityCompat.requestPermissions(Audio627318.this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
				}
			}
		else
			{
			// Maps the request type to the RingtoneManager type; the pending request is cleared
			// afterwards.
			switch (type)
			{
			case TRACK_FOR_RINGTONE:
				{
				setSoundForItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
				}
			case TRACK_FOR_NOTIFICATION_SOUND:
				{
				setSoundForItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
				}
			case TRACK_FOR_ALARM_SOUND:
				{
				setSoundForItem(index, RingtoneManager.TYPE_ALARM);
				break;
				}
			default:
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
			}
		} // setSoundWithPermission

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener)
		{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
		}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
		{
		switch (requestCode)
		{
		case TRACK_FOR_RINGTONE:
			{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
				setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			break;
			}
		case TRACK_FOR_NOTIFICATION_SOUND:
			{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
				setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;
			}
		case TRACK_FOR_ALARM_SOUND:
			{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
				setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			break;
			}
		default:
			{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
			}
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
		} // onRequestPermissionsResult

	@Override
	public final void onItemClick(final int itemIndex)
		{
		if (itemIndex < 0)
			return;

		playTrackAt(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
		}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int itemIndex)
		{
		if (playlist == null || !playlist.isValidIndex(itemIndex))
			{
			return;
			}

		final AudioItem item = playlist.getItem(itemIndex);
		if (item != null)
			{
			contextMenu.setHeaderTitle(item.title);

			contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
		else
			{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

		if (this.ringtoneOptionEnabled)
			{
			if (isPhoneDevice())
				contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
		if (this.notificationOptionEnabled)
			contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		if (this.alarmOptionEnabled)
			contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (this.shareOptionEnabled)
			contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		} // onCreateItemMenu

	@Override
	public boolean onContextItemSelected(final MenuItem item)
		{
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();
		// Track info shows the progress dialog; onPrepareDialog then starts the metadata fetch for
		// pendingTrackInfoItem.
		if (groupId == 6)
			{
			if (playlist != null)
				{
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
					{
					pendingTrackInfoItem = audioItem;
					showDialog(CREATE_DIALOG_GETTING_TRACK_INFO);
					}
				}
			return true;
			}

		Intent intent;
		switch (groupId)
		{
		// Setting a sound needs write-settings access first; once that is granted the storage
		// permission step follows.
		case 1:
			{
			if (this.ringtoneOptionEnabled)
				{
				if (canWriteSettings())
					setSoundWithPermission(TRACK_FOR_RINGTONE, position);
				else
					requestSettingsPermission(TRACK_FOR_RINGTONE, position);
				}
			break;
			}
		case 2:
			{
			if (this.notificationOptionEnabled)
				{
				if (canWriteSettings())
					setSoundWithPermission(TRACK_FOR_NOTIFICATION_SOUND, position);
				else
					requestSettingsPermission(TRACK_FOR_NOTIFICATION_SOUND, position);
				}
			break;
			}
		case 3:
			{
			if (this.alarmOptionEnabled)
				{
				if (canWriteSettings())
					setSoundWithPermission(TRACK_FOR_ALARM_SOUND, position);
				else
					requestSettingsPermission(TRACK_FOR_ALARM_SOUND, position);
				}
			break;
			}
		// Shares the row's track as plain text, or shows a toast when there is no playlist or no
		// item at that row.
		case 4:
			{
			if (this.shareOptionEnabled)
				{
				intent = null;
				if (this.playlist != null)
					{
					final AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
						{
						String nowPlayingText = buildNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0)
							nowPlayingText = getString(R.string.listening_to, AppIconHelper.getAppName(this, this.appTitleId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
					else
						{
						final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
						toast.show();
						}
					}
				else
					{
					final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
					}
				if (intent != null)
					startActivity(intent);
				}

			break;
			}
		// Downloads the row and plays it when done: a play intent carrying the row, playlist id,
		// manager prefix, title and a pending reload of the playlist file is wrapped in a
		// PendingIntent and passed to the cache service, directly or through a DOWNLOAD intent.
		// Live streams and items that are not cacheable are skipped.
		case 11:
			{
			if (playlist != null)
				{
				final AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
					{
					// A fresh request code keeps this PendingIntent from matching an earlier one
					// built from an equal intent.
					final int requestCode = IdGenerator.next();
					final Playlist currentPlaylist = playlist;
					final String title = playlistItem.title;
					final Intent playIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null,
						this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX",
						Audio627318_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
					final Intent loadIntent = Audio627318_PlaylistManager.createLoadIntent(this,
						"Audio627318_playlist.json");
					playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoPlayPendingIntent != null)
						{
						if (audioCacheService != null)
							{
							audioCacheService.downloadItem(playlistItem.uri, false, true, autoPlayPendingIntent);
							}
						else
							{
							final Intent serviceIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", playlistItem.uri);
							serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
							startService(serviceIntent);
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
			}
		// Queues a download without auto-play, through the bound service or a DOWNLOAD intent when
		// unbound.
		case 12:
			{
			if (playlist != null)
				{
				final AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
					{
					if (audioCacheService == null)
						{
						final Intent serviceIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", playlistItem.uri);
						serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
						startService(serviceIntent);
						}
					else
						audioCacheService.queueDownload(playlistItem.uri);
					}
				}
			break;
			}
		// Cancelling needs the bound cache service; without it the selection is ignored.
		case 13:
			{
			if (playlist != null && audioCacheService != null)
				{
				final AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null)
					audioCacheService.cancelDownload(playlistItem.uri);
				}
			break;
			}
		case 14:
		case 15:
			{
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
			break;
			}
		// Pause and stop apply only when the row is the current track of the playlist the service
		// is playing.
		case 16:
			{
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(serviceIntent);
				}
			break;
			}
		case 17:
			{
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(serviceIntent);
				}
			break;
			}
		// Restarts a row from the beginning: the current track is seeked to 0 and its saved
		// progress reset; any other row only has its saved progress reset, which needs the cache
		// service.
		case 18:
			{
			if (audioService != null && playlist != null)
				{
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
					changed = true;
					}
				else if (audioCacheService != null)
					{
					audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
					changed = true;
					}
				if (changed)
					{
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				}
			break;
			}
		// Deletes the row's cached file, through the bound service or a DELETE intent when
		// unbound.
		case 19:
			{
			if (playlist != null)
				{
				final AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null)
					{
					if (audioCacheService == null)
						{
						final Intent serviceIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", playlistItem.uri);
						startService(serviceIntent);
						}
					else
						audioCacheService.deleteItem(playlistItem.uri);
					}
				}
			break;
			}
		default:
			{
			return super.onContextItemSelected(item);
			}
		}

		return true;
		} // onContextItemSelected

	private boolean isPlayingPlaylist()
		{
		final boolean result;
		if (audioService == null || playlist == null)
			result = false;
		else
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
		}

	private void updatePlayPauseVisibility(final boolean isPlaying)
		{
		final boolean showPause = isPlaying && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
			}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			{
			if (showPause)
				{
				pauseButton.setVisibility(View.VISIBLE);
				}
			else
				pauseButton.setVisibility(View.GONE);
			}
		} // updatePlayPauseVisibility

	private void stopBlinking()
		{
		if (blinker != null)
			{
			if (currentTimeView != null)
				{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
				}
			}
		}

	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		}

	private boolean differsFromLastBad(final String html)
		{
		return html != null && !html.equals(lastBadHtml);
		}

	private void showTrackInfo(final AudioItem updatedTrackInfoItem, final TrackInfo2 md)
		{
		currentTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
			{
			handler.post(new Runnable()
				{
			@Override
			public final void run()
				{
				Audio627318.this.removeDialog(CREATE_DIALOG_GETTING_TRACK_INFO);
				String shoutcastInfo;
				// With no metadata, or the empty instance, only the item title is shown and the
				// stream section stays empty.
				if (md != null && md != TrackInfo2.empty())
					{
					final String lineSeparator = System.getProperty("line.separator");
					// A known song title goes under the item title after a blank line, for example
					// "Radio X", two separators, then "Song".
					if (md.getSongTitle().length() > 0)
						trackInfoTitle = updatedTrackInfoItem.title + lineSeparator + lineSeparator + md.getSongTitle();
					else
						trackInfoTitle = updatedTrackInfoItem.title;
					final StringBuilder stringBuilder = new StringBuilder();
					// A non-zero status reads as online; listener counts and bitrate follow on
					// separate lines.
					stringBuilder.append(getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
						.append(lineSeparator);
					stringBuilder.append(getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners)).append(lineSeparator);
					stringBuilder.append(getString(R.string.metadata_peak_listeners, md.peakListeners)).append(lineSeparator);
					stringBuilder.append(getString(R.string.metadata_max_listeners, md.maxListeners)).append(lineSeparator);
					stringBuilder.append(getString(R.string.metadata_bitrate, md.bitrate));
					shoutcastInfo = stringBuilder.toString();
					}
				else
					{
					trackInfoTitle = updatedTrackInfoItem.title;
					shoutcastInfo = "";
					}
				trackInfoShoutcast = shoutcastInfo;
				// Artist, album and year are cleared, so onPrepareDialog hides those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = updatedTrackInfoItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(CREATE_DIALOG_TRACK_INFO);
				differsFromLastBad(updatedTrackInfoItem.uri);
				}
				});
			} // post
		} // showTrackInfo

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case CREATE_DIALOG_TRACK_INFO:
			{
			if (showingTrackInfo && trackInfoView != null)
				{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));

				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null)
						{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
					}

				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumView != null)
						{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
					}

				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearView != null)
						{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
					}

				final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
						{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
					}

				final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionView != null)
						{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							{
							// The scroll is posted so it runs after the dialog lays out its text;
							// scrolling right away would act on an unmeasured view.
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
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
					}
				}
			break;
			}
		case CREATE_DIALOG_GETTING_TRACK_INFO:
			{
			final AudioItem updatedTrackInfoItem = pendingTrackInfoItem;
			if (updatedTrackInfoItem != null)
				{
				// Live streams use ShoutcastInfoTask unless the same URI already failed, in which
				// case empty info is shown at once; a null result records the URI as the last
				// failure.
				if (updatedTrackInfoItem.type.isLiveStream())
					{
					if (differsFromLastBad(updatedTrackInfoItem.uri))
						{
						pendingTrackInfoItem = updatedTrackInfoItem;
						final ShoutcastInfoTask updateTask = new ShoutcastInfoTask(new MetadataTask.Callbacks()
							{
							@Override
							public void onTrackInfoReady(final TrackInfo2 trackInfo)
								{
								if (trackInfo == null)
									lastBadHtml = updatedTrackInfoItem.uri;
								showTrackInfo(updatedTrackInfoItem, trackInfo);
								}
							});
						currentTask = updateTask;
						updateTask.execute(updatedTrackInfoItem.uri);
						}
					else
						showTrackInfo(updatedTrackInfoItem, TrackInfo2.empty());
					break;
					}

				pendingTrackInfoItem = updatedTrackInfoItem;
				final MetadataTask.Callbacks listener = new MetadataTask.Callbacks()
					{
					@Override
					public void onTrackInfoReady(final TrackInfo2 trackInfo)
						{
						showTrackInfo(updatedTrackInfoItem, trackInfo);
						}
					};
				// An asset is opened from the playlist folder, or from "Audio627318/playlist_78"
				// when there is no playlist; an empty folder uses the URI alone. For example,
				// folder "F" and URI "a.mp3" open "F/a.mp3".
				if (updatedTrackInfoItem.isAsset())
					{
					// Get MetaData from asset file
					final AssetMetadataTask updateTask = new AssetMetadataTask(listener);
					currentTask = updateTask;
					try
						{
						final String uri = updatedTrackInfoItem.uri;
						final String folder = playlist != null ? playlist.folder : "Audio627318/playlist_78";
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						updateTask.execute(getAssets().openFd(path));
						}
					catch (final IOException e)
						{
						e.printStackTrace();
						currentTask = null;
						pendingTrackInfoItem = null;
						if (handler != null)
							{
							handler.post(new Runnable()
								{
							@Override
							public final void run()
								{
								showTrackInfo(updatedTrackInfoItem, null);
								}
								});
							}
						}
					} // is asset file
				else
					{
					// Get MetaData from web file
					final HtmlTrackInfoTask updateTask = new HtmlTrackInfoTask(listener);
					currentTask = updateTask;
					updateTask.execute(updatedTrackInfoItem.uri);
					}
				}
			else if (handler != null)
				{
				handler.post(new Runnable()
					{
				@Override
				public final void run()
					{
					removeDialog(CREATE_DIALOG_GETTING_TRACK_INFO);
					}
					});
				}
			break;
			}
		default:
			break;
		}
	} // onPrepareDialog

	@Override
	protected Dialog onCreateDialog(final int id)
		{
		Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder;
		switch (id)
		{
		case CREATE_DIALOG_TRACK_INFO:
			{
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = (new android.support.v7.app.AlertDialog.Builder(this))
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
				@Override
				public final void onClick(final DialogInterface dialog, final int which)
					{
					// OK or cancel ends the showing state, so the dialog is not saved as open.
					showingTrackInfo = false;
					}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
				@Override
				public final void onCancel(final DialogInterface dialog)
					{
					showingTrackInfo = false;
					}
					});
			dialog = builder.create();
			break;
			}
		case CREATE_DIALOG_GETTING_TRACK_INFO:
			{
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(final DialogInterface dialog)
					{
					// Cancelling the progress dialog cancels the running fetch and removes the
					// dialog so the next request creates it afresh.
					if (currentTask != null)
						{
						currentTask.cancel(true);
						currentTask = null;
						pendingTrackInfoItem = null;
						removeDialog(CREATE_DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			break;
			}
		default:
			{
			dialog = super.onCreateDialog(id);
			break;
			}
		}
		return dialog;
	} // onCreateDialog

	private void startProgressIcon()
		{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		progressRunning = refreshMenuItem == null;
		}

	private void stopProgressIcon()
		{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRunning = false;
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
		return parentChecker.isParentReachable(this, "material");
		} // isParentReachable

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
	protected void onToolbarSwatchReady(final int darkMuted, final int lightVibrant)
		{
		if (darkMuted != -1)
			{
			this.toolbarColor = darkMuted;
			final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		applyThemeColors(lightVibrant);
		} // onToolbarSwatchReady

	private void applyThemeColors(int swatchColor)
		{
		if (swatchColor == -1)
			{
			final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
				{
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
				this.activeColor = swatchColor;
				}
			}
		else
			{
			this.activeColor = swatchColor;
			}
		this.inactiveColor = this.activeColor;

		final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), this.activeColor);

		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		final TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null)
			titleTextView.setTextColor(this.activeColor);
		final TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentTextView != null)
			timeCurrentTextView.setTextColor(this.activeColor);
		final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null)
			prevImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		final ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null)
			nextImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat start with the inactive tint; their update methods switch them to
		// active.
		final ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null)
			shuffleImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
			repeatImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		final TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
		if (timeTotalTextView != null)
			timeTotalTextView.setTextColor(this.activeColor);
		}

	private void setSoundForItem(final int itemIndex, final int whatToSet)
		{
		if (isStorageMounted())
			{
			if (playlist != null)
				{
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = this.playlist.getItem(itemIndex);
				if (item != null)
					{
					if (item.type.isLiveStream())
						{
						String kindName = getRingtoneTypeName(whatToSet);
						String message = getString(R.string.unable_to_set_live_stream, kindName);
						final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
						}
					else if (!isPhoneDevice() && whatToSet == RingtoneManager.TYPE_RINGTONE)
						{
						final Toast toast = Toast.makeText(Audio627318.this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG);
						toast.show();
						}
					else
						{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", whatToSet);
						startService(intent);
						}
					} // item != null
				else
					{
					final Toast toast = Toast.makeText(Audio627318.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG);
					toast.show();
					}
				} // playlist != null
			else
				{
				final Toast toast = Toast.makeText(Audio627318.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
				}
			} // Storage is mounted
		else
			{
			String kindName = getRingtoneTypeName(whatToSet);
			final Toast toast = Toast
				.makeText(this, getString(R.string.unable_to_set_no_external_storage, kindName), Toast.LENGTH_LONG);
			toast.show();
			}
		} // setSoundForItem

	private String getRingtoneTypeName(final int type)
		{
		final String typeName;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	} // getRingtoneTypeName

	private void requestSettingsPermission(final int type, final int index)
		{
		permissionRequestCode = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
		@Override
		public void onClick(final DialogInterface dialog, final int which)
			{
			switch (which)
			{
			case DialogInterface.BUTTON_POSITIVE:
				{
				final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
				startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
				break;
				}
			case DialogInterface.BUTTON_NEGATIVE:
			default:
				{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
				break;
				}
			}
			} // onClick
			}, // DialogInterface.OnClickListener
		new DialogInterface.OnCancelListener()
			{
		@Override
		public void onCancel(DialogInterface dialog)
			{
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
			}
			}); // DialogInterface.OnCancelListener
		} // requestSettingsPermission

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
		{
		switch (requestCode)
		{
		case WRITE_SETTINGS_PERMISSION_REQUEST:
			{
			if (canWriteSettings())
				{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					{
					setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
					}
				}
			else
				{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		} // onActivityResult

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	private boolean canWriteSettings()
		{
		boolean canWriteSettings = true; // Assume prior to Marshmallow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
		}

	private boolean isPhoneDevice()
		{
		boolean isPhoneDevice = true;
		TelephonyManager manager;
		manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
			isPhoneDevice = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isPhoneDevice;
		}

	private static boolean isStorageMounted()
		{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
		} // onRetainCustomNonConfigurationInstance

	@Override
	protected void onRestart()
		{
		super.onRestart();
		if (playlistExpandable)
			AdManager.refresh();
		}

	@Override
	public void onDestroy()
		{
		if (currentTask != null)
			{
			final MetadataTask tempTask = currentTask;
			tempTask.cancel(true);
			currentTask = null;
			}
		pendingTrackInfoItem = null;
		if (playlistManagerReceiver != null)
			{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
			}
		audioService = null;
		super.onDestroy();
		} // onDestroy

	@Override
	public void onSaveInstanceState(final Bundle outState)
		{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
			{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
				{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
				}
			}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressRunning);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
		} // onSaveInstanceState

	/**
	 * Keys in the mode preferences file, used by loadShuffleMode, loadRepeatMode and the two mode
	 * setters.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	@Override
	protected void onUserLeaveHint()
		{
		}

	@Override
	public void onResume()
		{
		super.onResume();
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Audio627318_activity_title);
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
		return "Audio";
		}

	private static String getEventName()
		{
		return "Audio".toLowerCase() + "_event";
		}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
		{
		MenuItem menuItem;

			{
			menuItem = menu.findItem(R.id.shuffle_mode);
			if (menuItem != null)
				{
				final SubMenu shuffleModeMenu = menuItem.getSubMenu();
				if (shuffleModeMenu != null)
					{
					final ShuffleMode shuffleMode = getShuffleMode();
					menuItem = shuffleModeMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
					if (menuItem != null)
						menuItem.setChecked(true);
					} // shuffleModeMenu != null
				} // menuItem != null
			}
			{
			menuItem = menu.findItem(R.id.repeat_mode);
			if (menuItem != null)
				{
				final SubMenu repeatModeMenu = menuItem.getSubMenu();
				if (repeatModeMenu != null)
					{
					final RepeatMode repeatMode = getRepeatMode();
					// Repeat OFF, and any unlisted mode, check the off entry.
					int checkedId = R.id.repeat_mode_off;
					switch (repeatMode)
					{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
					}
					menuItem = repeatModeMenu.findItem(checkedId);
					if (menuItem != null)
						menuItem.setChecked(true);
					}
				}
			}
		return super.onPrepareOptionsMenu(menu);
		} // onPrepareOptionsMenu

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
		{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
			{
			final MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
				{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
					{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			menu.removeItem(R.id.share);
		if (needRefresh)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressRunning)
				this.startProgressIcon();
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		final boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);

		return result;
		} // onCreateOptionsMenu

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
		{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.refresh:
			{
			// The scroll position is saved before expanding so refreshPlaylistView can restore it
			// when the new playlist arrives.
			saveListScroll();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			}
		// The shuffle entries leave handled false, so the base class also sees them.
		case R.id.shuffle_mode_off:
			{
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
			}
		case R.id.shuffle_mode_on:
			{
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
			}
		// Repeat entries are handled only when a playlist exists; otherwise they fall through to
		// the base class.
		case R.id.repeat_mode_off:
			if (playlist != null)
				{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				}
			break;
		case R.id.stop:
			if (audioService != null)
				{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				}
			handled = true;
			break;
		case R.id.share:
			{
			String nowPlayingText = "";
			if (audioService != null && audioService.isPrepared())
				{
				final String itemTitle = audioService.getNowPlayingText();
				if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track)))
					nowPlayingText = getString(R.string.listening_to, itemTitle);
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
					{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += currentItem.uri;
					}
				}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
			if (nowPlayingText.length() == 0)
				nowPlayingText = getString(R.string.listening_to, AppIconHelper.getAppName(this, this.appTitleId));
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			handled = true;
			break;
			} // R.id.share
		case R.id.goto_current_track:
			{
			// Always only shows the no_current_track toast.
			final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();

			handled = true;
			break;
			}
		default:
			break;
		} // Switch

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
		} // onOptionsItemSelected

	@Override
	public void onPause()
		{
		super.onPause();
		saveListScroll();
		retainingInstance = false;
		} // onPause
	}
