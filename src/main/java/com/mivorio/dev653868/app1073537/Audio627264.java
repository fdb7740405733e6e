/*
 * Shows an audio playlist, binds AudioService for playback and AudioCacheService for downloads,
 * and keeps the control bar in step with the service's state. On create the list is either built
 * directly from resource arrays or requested from Audio627264_PlaylistManager, which reports back
 * by local broadcast to PlaylistManagerReceiver; each list that arrives is then handed to the
 * service. onStart binds both services and registers receivers, and onStop unbinds, unregisters
 * the two service receivers and saves an expandable playlist. Row context menus set a track as
 * ringtone, notification or alarm sound through a write-settings then storage permission chain,
 * share text, show a track-info dialog filled by background metadata tasks, and drive cache
 * downloads. Shuffle and repeat choices are stored in shared preferences, and the stored value
 * wins over the playlist's own.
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
import android.content.res.Resources;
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

public class Audio627264 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids passed to showDialog: 2 is the finished track-info dialog, 3 the indeterminate progress
	 * dialog shown while metadata loads; onCreateDialog and onPrepareDialog switch on these
	 * values.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int MSG_TRACK_INFO_DIALOG = 3;

	/**
	 * Actions sent to Audio627264_PlaylistManager; expand rebuilds the list from resource arrays,
	 * load reads the JSON file, save writes it.
	 */
	private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev653868.app1073537.Audio627264.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev653868.app1073537.Audio627264.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev653868.app1073537.Audio627264.PlaylistManager.action.SAVE";

	/**
	 * The receiver's filter in onStart is built from these five strings, so they must equal what
	 * the manager broadcasts or its results are never seen.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev653868.app1073537.Audio627264.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev653868.app1073537.Audio627264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev653868.app1073537.Audio627264.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev653868.app1073537.Audio627264.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev653868.app1073537.Audio627264.PlaylistManager.broadcast.ERROR";

	private static boolean alwaysEnabled = true;

	/**
	 * One helper object shared by every instance of this screen; here it is used only to decide
	 * whether the parent screen is reachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Set only from the binder in onServiceConnected and cleared in onDestroy; binding is
	 * asynchronous, so nearly every playback path tests it for null and does nothing until it is
	 * set.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection;
	/**
	 * serviceConnected is true between the connection callback and onStop; serviceBinding is
	 * raised before bindService so a second onStart cannot bind twice while the first bind is
	 * still pending.
	 */
	private boolean serviceConnected;
	private boolean serviceBinding;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection;
	/**
	 * Created afresh on every cache-service connection and cancelled in onStop, so at most one
	 * sync runs per visible period.
	 */
	private Audio627264.CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	/**
	 * The list this screen shows; it may be replaced by the service's own instance on connect, or
	 * by the manager's result when a load or expand broadcast arrives.
	 */
	private Playlist playlist;

	/**
	 * Whether the options menu keeps its refresh item; true for expandable playlists and carried
	 * across recreation through the saved state.
	 */
	private boolean refreshNeeded;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can start it once the item is found.
	 */
	private boolean progressStartPending;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 when absent; whichever
	 * of onServiceConnected or refreshPlaylistView first has both a playlist and a service plays
	 * it and resets it to -1.
	 */
	private int autoPlayTrack;
	/**
	 * When true and no autoPlayTrack is set, playback starts from index 0 at the same two points;
	 * onCreate clears it.
	 */
	private boolean startPlaybackPending;
	private boolean playlistExpandable;
	private int toolbarColor;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Toggles the current-time text on and off while playback is paused; stopBlinking halts it and
	 * leaves the text visible.
	 */
	private BlinkTimer blinker;
	private boolean blinkVisible;
	/**
	 * Self-rescheduling one-second loop that moves the seek bar and time text; it ends on its own
	 * when playback stops or the seek bar reference is cleared.
	 */
	private Runnable progressUpdater;
	private SeekBar seekBar;
	/**
	 * The last text passed to setTrackTitle, kept even when no view exists; it is saved in
	 * onSaveInstanceState and compared with the no_track string to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean retainingInstance;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist row held while a permission
	 * flow is open, -1 meaning none; the type also serves as the storage permission request code,
	 * so onRequestPermissionsResult can tell which sound was asked for.
	 */
	private int pendingType;
	private int pendingItemIndex;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession pendingCacheState;

	/**
	 * Gate which sound-setting entries the row context menu adds and which of its groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;

	/**
	 * shareMenuEnabled gates the per-row share entry; shareActionEnabled decides whether the
	 * toolbar share item is shown as an action or removed.
	 */
	private boolean shareMenuEnabled;
	private boolean shareActionEnabled;
	/**
	 * Resource id of the app name used in fallback share text; -1 until onCreate resolves it.
	 */
	int fallbackTitleRes;
	/**
	 * A single toast reused by showToast, so quick mode changes replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast;

	/**
	 * Tints for the control bar: active for buttons and text, inactive for the shuffle and repeat
	 * indicators when off; both are recomputed in applyThemeColors.
	 */
	private int activeColor;
	private int inactiveColor;

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int lastRotation;
	/**
	 * Created in the constructor, so it posts to the thread that builds the activity; track-info
	 * work is posted through it to run after the current callback returns.
	 */
	private final Handler handler;

	// Context menu dialogs
	private View trackInfoView;
	/**
	 * State of the track-info dialog: whether it is open, its scroll offset and the texts
	 * onPrepareDialog shows; all are saved and restored, so the dialog reappears with the same
	 * content after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose metadata is being fetched; non-null while the progress dialog is up and saved as
	 * a parcelable so onCreate can tell a lookup was in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	MetadataTask trackInfoTask;

	/**
	 * Uri of the last live stream whose info page could not be read; hasNewTrackHtml compares
	 * against it to skip a repeat fetch. Written by the metadata callback and saved across
	 * recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Sets every sentinel field (-1 for indices and ids) and builds both service connections and
	 * both runnables here, so they exist before onStart first binds.
	 */
	public Audio627264() {
		fallbackTitleRes = -1;
		pendingType = -1;
		pendingItemIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		activeColor = 0xdfffffff;
		inactiveColor = 0xdfffffff;
		serviceConnected = false;
		serviceBinding = false;
		ringtoneMenuEnabled = true;
		notificationMenuEnabled = true;
		alarmMenuEnabled = true;
		shareMenuEnabled = true;
		shareActionEnabled = true;
		blinkVisible = false;
		handler = new Handler();
		lastRotation = -1;
		autoPlayTrack = -1;
		audioConnection = new ServiceConnection() {
			// Runs on connection: takes the service from the binder's weak-style serviceRef,
			// refreshes the controls, then reconciles playlists and fires any pending autoplay.
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder must be a ServiceBinder or this cast throws; the referenced service
				// can still be null, which is why the checks below test audioService again.
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				serviceConnected = true;

				// Called before the null test because updatePlayerControls handles a missing
				// service itself by showing the idle state.
				updatePlayerControls();

				if (audioService != null) {
					// If the service is already paused on this same playlist, restart the blink so
					// the screen matches the paused look it would have had.
					if (isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}

				int startIndex;
				// If the service holds a non-empty list that is the same playlist, adopt the
				// service's instance so both share one current index and adapter data; if it holds
				// none or an empty one, give it ours; a different non-empty list is left
				// untouched.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							// startIndex 0 and autoplay off, so handing over a list never starts
							// playback by itself.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						startIndex = 0;
						audioService.startIndex = startIndex;
						audioService.setAutoPlay(false);
					}

					// An explicit track from the launch intent wins over the generic start-at-zero
					// request; both flags are cleared so playback is started only once.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						startPlaybackPending = false;
					}
					else if (startPlaybackPending) {
						startIndex = 0;
						playTrack(startIndex);
						startPlaybackPending = false;
					}
				}

				// Indicators are redrawn from getShuffleMode and getRepeatMode, which prefer the
				// stored preference over the service's values.
				Playlist.ShuffleMode serviceMode = getShuffleMode();
				updateShuffleIndicator(serviceMode);
				Playlist.RepeatMode mode = getRepeatMode();
				updateRepeatIndicator(mode);
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceConnected = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			// On connection the cache service is pointed at "audio_cache.dat", this screen's
			// "Audio627264_cache.dat" is merged into it, and only then the sync task starts, so
			// the sync sees the merged records.
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheBound = true;
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.mergeCachedFile("Audio627264_cache.dat");
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio627264.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Cache calls elsewhere test audioCacheService for null, not this flag; with
				// cacheBound false onStop will not unbind again.
				cacheBound = false;
				pendingCacheState = null;
			}
		};
		// Each tick flips visibility; blinkVisible starts false, so the first tick hides the time
		// text and the next shows it: false to INVISIBLE, true to VISIBLE, and so on.
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					TextView view;
					int visible;
					if (blinkVisible) {
						view = currentTimeView;
						visible = View.VISIBLE;
					}
					else {
						view = currentTimeView;
						visible = View.INVISIBLE;
					}

					view.setVisibility(visible);
					blinkVisible = !blinkVisible;
				}
			}
		});
		// Position -1 from the service means unknown; the bar still gets -1, which ProgressBar
		// clamps to its minimum, and the text shows "0:00". The loop only reposts while isPlaying
		// is true, so pausing stops it and updatePlayerControls restarts it.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService == null) {
					return;
				}

				if (seekBar == null) {
					return;
				}

				int currentPosition = audioService.getPosition();
				String timeText;
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					timeText = TimeFormatter.format(currentPosition);
					setCurrentTimeText(timeText);
				}
				else {
					seekBar.setProgress(currentPosition);
					timeText = "0:00";
					setCurrentTimeText(timeText);
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		};
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by
	 * requestWriteSettingsPermission. The result code is not consulted; canWriteSettings is
	 * checked again, and if granted with a pending type and row the flow continues to the storage
	 * permission step, otherwise the pending pair is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingItemIndex != -1) {
						setTrackSoundWithPermission(pendingType, pendingItemIndex);
					}
				}
				else {
					pendingType = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar buttons by view id; every playback command is an intent to the bound
	 * service's own class, so nothing happens until the service has connected.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play always hands the service this screen's playlist first and sends the
				// playlist's current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// getClass names the concrete service class actually bound, so the intent reaches
				// that service rather than a fixed class.
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				else {
					trackIndex = 0;
				}

				serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (viewId == R.id.prev) {
			// When the service is playing this playlist it moves the track; otherwise only the
			// local cursor moves and the rows are redrawn, with no playback started.
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Toggles between the two modes; any mode other than SEQUENTIAL is treated as on, so
			// the next click turns it off.
			Playlist.ShuffleMode newShuffleMode;
			String newModeStatus;
			Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
			if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				newModeStatus = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(newShuffleMode, newModeStatus);
			}
			else {
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				newModeStatus = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(newShuffleMode, newModeStatus);
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new
			// state.
			Playlist.RepeatMode mode = getRepeatMode();
			String status;
			switch (mode) {
				case OFF: {
					mode = Playlist.RepeatMode.ONE_TRACK;
					status = getString(R.string.repeating_current_song);
					setRepeatMode(mode, status);
					break;
				}
				case ONE_TRACK: {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					status = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, status);
					break;
				}
				case ALL_TRACKS: {
					mode = Playlist.RepeatMode.OFF;
					status = getString(R.string.repeat_is_off);
					setRepeatMode(mode, status);
					break;
				}
			}
		}
	}

	/**
	 * Context menu items carry the playlist row as their item id and the action as their group id
	 * (see onCreateItemContextMenu). Groups: 1 to 3 set a sound, 4 shares, 6 shows track info, 11
	 * downloads then plays, 12 queues a download, 13 cancels it, 14 and 15 play, 16 pauses, 17
	 * stops, 18 restarts, 19 deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent serviceIntent;
		int adapterChanged = 0;
		AudioItem audioItem;

		switch (item.getGroupId()) {
			case 1: {
				if (!ringtoneMenuEnabled) {
					break;
				}

				// Setting a system sound needs write-settings first; once granted,
				// setTrackSoundWithPermission goes on to the storage permission.
				if (canWriteSettings()) {
					setTrackSoundWithPermission(1, position);
				}
				else {
					requestWriteSettingsPermission(1, position);
				}
				break;
			}
			case 2: {
				if (!notificationMenuEnabled) {
					break;
				}

				if (canWriteSettings()) {
					setTrackSoundWithPermission(2, position);
				}
				else {
					requestWriteSettingsPermission(2, position);
				}
				break;
			}
			case 3: {
				if (!alarmMenuEnabled) {
					break;
				}

				if (canWriteSettings()) {
					setTrackSoundWithPermission(3, position);
				}
				else {
					requestWriteSettingsPermission(3, position);
				}
				break;
			}
			case 4: {
				if (!shareMenuEnabled) {
					break;
				}

				// The share text comes from buildListeningText, with the app name used if that
				// text is empty; missing playlist or item gives a toast and no share sheet.
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String title = buildListeningText(selectedItem);
						if (title.length() == 0) {
							title = getString(R.string.listening_to, AppIconHelper.getAppName(this, fallbackTitleRes));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, title);
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			}
			case 6: {
				if (playlist == null) {
					break;
				}

				audioItem = playlist.getItem(position);
				if (audioItem == null) {
					break;
				}

				// The item is stored before showDialog because onPrepareDialog for the progress
				// dialog reads it to decide which metadata task to start.
				pendingTrackInfoItem = audioItem;
				showDialog(MSG_TRACK_INFO_DIALOG);
				break;
			}
			case 11: {
				if (playlist == null) {
					break;
				}

				audioItem = playlist.getItem(position);
				if (audioItem == null) {
					break;
				}

				// Only cacheable, non-live items can be downloaded; live streams and others fall
				// through silently.
				if (!audioItem.isCacheable()) {
					break;
				}

				if (audioItem.type.isLiveStream()) {
					break;
				}

				// The play intent is wrapped in a PendingIntent that the cache service fires after
				// the download; two different IdGenerator codes keep this one and the
				// playlist-load PendingIntent from matching and replacing each other.
				int requestCode = IdGenerator.next();

				Playlist playlist = this.playlist;
				String title = audioItem.title;

				serviceIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
				serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
				if (playlist != null) {
					serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", playlist.id);
				}

				String prefix;
				prefix = Audio627264_PlaylistManager.getActionPrefix();
				serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", prefix);
				if (title != null && !title.isEmpty()) {
					serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
				}

				// A second PendingIntent reloads the saved playlist file, travelling inside the
				// play intent so the service can restore the list when it acts on it.
				String filename = "Audio627264_playlist.json";
				Intent intent = Audio627264_PlaylistManager.createLoadIntent(this, filename);
				serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));

				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
				if (pendingIntent != null) {
					// A bound cache service is called directly; otherwise the same request is sent
					// as a DOWNLOAD intent carrying the uri, the autoplay flag and the play
					// PendingIntent.
					if (audioCacheService != null) {
						audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
					}
					else {
						serviceIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(serviceIntent);
					}

					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 12: {
				if (playlist == null) {
					break;
				}

				audioItem = playlist.getItem(position);
				if (audioItem == null) {
					break;
				}

				if (!audioItem.isCacheable()) {
					break;
				}

				if (audioItem.type.isLiveStream()) {
					break;
				}

				// Queues a download without autoplay, by intent when the cache service is not
				// bound.
				if (audioCacheService == null) {
					serviceIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
					serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				else {
					audioCacheService.queueDownload(audioItem.uri);
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; with it unbound nothing happens.
				if (playlist == null || audioCacheService == null) {
					break;
				}

				audioItem = playlist.getItem(position);
				if (audioItem == null) {
					break;
				}

				audioCacheService.cancelDownload(audioItem.uri);
				break;
			}
			case 14:
			// Both groups just play the row.
			case 15: {
				playTrack(position);

				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds; otherwise the command is ignored.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case 18: {
				// Restart: the current track is sought to 0 and its cached progress reset; any
				// other row only has its cached progress reset, which needs the cache service.
				// adapterChanged makes the list redraw after either.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						adapterChanged = 1;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						adapterChanged = 1;
					}

					if (adapterChanged != 0) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Removes the cached file, by DELETE intent when the cache service is not bound.
			case 19: {
				if (playlist == null) {
					break;
				}

				audioItem = playlist.getItem(position);
				if (audioItem == null) {
					break;
				}

				if (audioCacheService == null) {
					serviceIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
					startService(serviceIntent);
				}
				else {
					audioCacheService.deleteItem(audioItem.uri);
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Every matched group reports the item handled, even when a guard stopped the action.
		return true;
	}

	/**
	 * Builds the screen: inflates the control bar, wires buttons, restores saved state, then
	 * either starts a playlist load through the manager or builds the playlist directly from
	 * resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained first because onStart registers all receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio627264_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout, which onToolbarSwatchReady later
			// looks up as the control bar.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached fields reused by updatePlayPauseButtons; the other buttons
		// only need a click listener.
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

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; many methods call recyclerView.getAdapter()
		// without a null test.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean infoSeen = false;

		if (fallbackTitleRes == -1) {
			fallbackTitleRes = AppIconHelper.getAppNameResId(this);
		}

		// Restores the dialog texts, flags and status text written by onSaveInstanceState; the
		// keys here must match the ones written there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				infoSeen = true;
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

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// Autoplay is read only on a fresh start, so recreation after rotation does not restart
		// the track.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// A load already in progress, for example from a previous instance, is left to finish; its
		// broadcast will arrive here, and the spinner is shown only while an expand is running.
		if (Audio627264_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio627264_track_types, R.array.Audio627264_track_files);
			}
			if (Audio627264_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		else {
			// Expandable lists are loaded from the JSON file with a maximum age of 60*60*24*1000 =
			// 86,400,000 ms, one day; 0 is sent instead when a track-info dialog was open or
			// loading before recreation.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio627264_track_types, R.array.Audio627264_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAgeMilliseconds;
				if (!showingTrackInfo && !infoSeen) {
					maxAgeMilliseconds = 60 * 60 * 24 * 1000L;
				}
				else {
					maxAgeMilliseconds = 0;
				}

				String action = ACTION_PLAYLIST_LOAD;
				Intent intent = new Intent(action, null, this, Audio627264_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627264_playlist.json");
				intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
				startService(intent);
			}
			else {
				// Non-expandable lists are built synchronously from the four resource arrays, with
				// the stored shuffle and repeat modes and the class name as id, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio627264/playlist_62";
				expander = expander.addTracks(this, R.array.Audio627264_track_files, R.array.Audio627264_track_titles, R.array.Audio627264_track_descriptions, R.array.Audio627264_track_types);
				expander.kind = Playlist.PlaylistKind.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Opaque white is the sentinel for "derive the colour from the toolbar theme".
		applyThemeColors(0xffffffff);
	}

	/**
	 * For color 0xffffffff the active tint comes from the toolbar theme's text colour, and stays
	 * as before if that theme attribute is not set; any other color is used as is. The inactive
	 * tint is the theme's secondary text colour derived from the active one, or equal to it
	 * without a theme. Buttons and time texts get the active tint, shuffle and repeat the inactive
	 * one.
	 */
	private void applyThemeColors(int color) {
		if (color == 0xffffffff) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
				activeColor = themeColor;
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int derivedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), activeColor);
			inactiveColor = derivedColor;
		}

		TextView timeView;
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		timeView = (TextView)findViewById(R.id.track_title);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}

		timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}

		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		timeView = (TextView)findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
	}

	/**
	 * Track-info dialog: the inflated view is kept in trackInfoView because onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll; OK and cancel clear showingTrackInfo so it is
	 * not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				Dialog dialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				return dialog;
			}
			// Progress dialog: cancelling aborts the metadata task and removes the dialog, so the
			// next showDialog builds a new one; it only acts while a task is running.
			case MSG_TRACK_INFO_DIALOG: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(MSG_TRACK_INFO_DIALOG);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Share is shown as a toolbar action or removed; refresh is kept only for expandable lists,
	 * and any spinner requested before the menu existed is started now that refreshMenuItem is
	 * set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the three-argument onCreateOptionsMenu overload provided by MivorioActivity.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	/**
	 * Cancels any metadata fetch and unregisters the playlist receiver, the one receiver onStop
	 * leaves in place; clearing audioService keeps late callbacks from using it.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Options menu actions; each case sets handled so unhandled ids reach super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent shareIntent;
		String shareTitle;
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				handled = true;
				// This item always only shows the no_current_track toast.
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first so restoreListPosition can return to it when
				// the expanded list is shown.
				saveListPosition();
				expandPlaylist();
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.share: {
				shareTitle = "";
				String listeningText;
				// Share text prefers the service's now-playing text while prepared, ignoring the
				// no_track placeholder, and appends the uri of a remote item; without a service it
				// uses the playlist's current item, and with nothing at all falls back to the app
				// name.
				if (audioService != null && audioService.isPrepared()) {
					String playingText = audioService.getNowPlayingText();
					if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, playingText);
					}
					else {
						listeningText = shareTitle;
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}
				else {
					listeningText = shareTitle;
				}

				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, AppIconHelper.getAppName(this, fallbackTitleRes));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop: {
				Intent intent;

				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// The three repeat items only act when a playlist exists and pass no toast text, so
			// the change is silent.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			// The shuffle items leave handled false, so super.onOptionsItemSelected also runs for
			// them.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				handled = false;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause so a later onCreate or refresh can scroll back;
	 * retainingInstance set in onRetainCustomNonConfigurationInstance is cleared here.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills the saved texts into trackInfoView; for the progress dialog,
	 * starts the metadata task for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		String description;
		TextView textView;
		View heading;
		View line;

		switch (id) {
			case TRACK_INFO_DIALOG: {
				// Nothing is filled when the dialog was not meant to be open or its view was never
				// inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
					description = getString(R.string.track_has_no_title);
				}
				else {
					description = trackInfoTitle;
				}
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(description);
				}

				// Each optional section (artist, album, year, stream info, description) shows its
				// heading, divider line and text only when the value is non-empty, and hides all
				// three with GONE otherwise.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling earlier could not reach offsets past the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case MSG_TRACK_INFO_DIALOG: {
				final AudioItem item = pendingTrackInfoItem;
				// No item to fetch, for example after recreation once the lookup was dropped; the
				// dialog is removed by a posted call so the removal runs after this prepare step
				// and showDialog have finished.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(MSG_TRACK_INFO_DIALOG);
							}
						});
					}
					break;
				}

				if (item.type.isLiveStream()) {
					// Live streams are fetched only when their uri is not the one whose page last
					// failed; a known failure shows the empty info at once without a network
					// request.
					if (hasNewTrackHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataTask.Callbacks callbacks = new MetadataTask.Callbacks() {
							@Override
							public final void onTrackInfoReady(TrackInfo2 info) {
								// A page that is not server information counts as unreadable.
								if (info == null || !info.displayed) {
									onHtml(item.uri);
									return;
								}
								showTrackInfo(item, info);
							}

							public final void onHtml(String html) {
								// The page could not be read; skip it on the next request
								lastBadHtml = item.uri;
								showTrackInfo(item, TrackInfo2.empty());
							}
						};

						// The task is kept in trackInfoTask so cancelling the progress dialog or
						// onDestroy can stop it.
						ShoutcastInfoTask task = new ShoutcastInfoTask(callbacks);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
					else {
						showTrackInfo(item, TrackInfo2.empty());
					}
					break;
				}

				pendingTrackInfoItem = item;
				// Callbacks shared by the asset and remote tasks below: a null result goes to
				// onError, any other result to onComplete with a null title, which then falls back
				// to item.title.
				MetadataTask.Callbacks apiLevel10Callbacks = new MetadataTask.Callbacks() {
					@Override
					public final void onTrackInfoReady(TrackInfo2 info) {
						// This copy reads no tags: a readable file shows the playlist's title.
						if (info == null) {
							onError();
							return;
						}
						onComplete(null, "", "", "");
					}

					// Clears the task, removes the progress dialog and fills the info fields from
					// the arguments and the item; for example title null gives trackInfoTitle =
					// item.title, and stream info is always blank on this path.
					public final void onComplete(String title, String artist, String album, String year) {
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						removeDialog(MSG_TRACK_INFO_DIALOG);
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}

					public final void onError() {
						showTrackInfo(item, TrackInfo2.empty());
					}
				};

				// Asset path is folder + "/" + uri, for example folder "Audio627264/playlist_62"
				// and uri "a.mp3" give "Audio627264/playlist_62/a.mp3"; an empty or null folder
				// uses the uri alone, and without a playlist the default folder is used.
				if (item.isAsset()) {
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(apiLevel10Callbacks);
					trackInfoTask = assetMetadataTask;

					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : "Audio627264/playlist_62";
						String filename;
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + uri;
						}
						else {
							filename = uri;
						}

						AssetFileDescriptor afd = getAssets().openFd(filename);
						assetMetadataTask.execute(new AssetFileDescriptor[] {afd});
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, TrackInfo2.empty());
								}
							});
						}
					}
				}
				else {
					// Other tracks are read remotely from their uri by HtmlTrackInfoTask.
					HtmlTrackInfoTask remoteMetadataTask = new HtmlTrackInfoTask(apiLevel10Callbacks);
					trackInfoTask = remoteMetadataTask;
					String[] params = new String[] {item.uri};
					remoteMetadataTask.execute(params);
				}
				break;
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes; any repeat mode
	 * besides ONE_TRACK and ALL_TRACKS ticks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}
				else {
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem shuffleMenuItem = subMenu.findItem(itemId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem repeatItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						repeatId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatId = R.id.repeat_mode_all;
						break;
					}
				}

				repeatItem = subMenu.findItem(repeatId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound types used as request codes in setTrackSoundWithPermission,
	 * mapped here to RingtoneManager types; the row comes from pendingItemIndex. The pending pair
	 * is cleared for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int type;

		switch (requestCode) {
			case 1: {
				type = RingtoneManager.TYPE_RINGTONE;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, type);
				}
				break;
			}
			case 2: {
				type = RingtoneManager.TYPE_NOTIFICATION;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, type);
				}
				break;
			}
			case 3: {
				type = RingtoneManager.TYPE_ALARM;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, type);
				}
				break;
			}
			default : {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Ads are refreshed on return only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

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

	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate restores; keys must stay identical on both sides.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is open; otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service once, starts and binds the cache service, registers the three
	 * receivers that are absent, and refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		String action;
		Intent serviceIntent;
		IntentFilter filter;

		// playerType is refreshed from preferences on each start; the bind intent itself carries
		// player type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceConnected == false && serviceBinding == false) {
			serviceBinding = true;
			action = "com.mivorio.dev653868.app1073537.audio.action.START";
			serviceIntent = new Intent(action, null, this, AudioService.class);
			int playerTypeOrdinal = 0;
			serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", playerTypeOrdinal);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it.
		if (cacheBound == false) {
			serviceIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only if absent. The service ones are unregistered in onStop, so
		// their broadcasts arrive only while visible; the playlist one stays until onDestroy, so a
		// result that comes while the screen is away is not lost.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
			action = "com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED";
			filter.addAction(action);
			action = "com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED";
			filter.addAction(action);
			action = "com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED";
			filter.addAction(action);
			action = "com.mivorio.dev653868.app1073537.broadcast.ERROR";
			filter.addAction(action);
			action = Intent.CATEGORY_DEFAULT;
			filter.addCategory(action);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
			action = "com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR";
			filter.addAction(action);
			action = Intent.CATEGORY_DEFAULT;
			filter.addCategory(action);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			action = BROADCAST_PLAYLIST_NOT_LOADED;
			filter.addAction(action);
			action = BROADCAST_PLAYLIST_SAVED;
			filter.addAction(action);
			action = BROADCAST_PLAYLIST_EXPANDED;
			filter.addAction(action);
			action = BROADCAST_ERROR;
			filter.addAction(action);
			action = Intent.CATEGORY_DEFAULT;
			filter.addCategory(action);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the controls for whatever service reference is held now; the connection callback
		// refreshes them again once binding completes.
		updatePlayerControls();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, stops the cache sync, unbinds
	 * services that are connected and drops the two service receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio627264_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Clearing seekBar also ends the progress loop, whose runnable returns early when seekBar
		// is null; the views are looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio627264_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared helper with the "material" style name.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A non-white swatch colours the control bar background; the text colour is then applied as
	 * tint, with white again meaning "take it from the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != 0xffffffff) {
			toolbarColor = color;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds a row's context menu with the row index as every item's id and the action as group
	 * id, matching the groups in onContextItemSelected. Track info is offered only when the row
	 * has an item, the ringtone entry only on devices with phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasPhoneService()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other row
	 * starts playing.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		String eventName = getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts present, for example title "Song",
	 * artist "Band", year "1999" gives "Song (Band, 1999)"; remote items append a space and their
	 * uri. Without a title the uri alone is used, and a null item gives an empty part; the result
	 * is always wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String listenText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					listenText = title + " (";
					if (haveArtist) {
						listenText += artist;
						if (haveAlbum) {
							listenText += ", " + album;
						}
						if (haveYear) {
							listenText += ", " + year;
						}
					}
					else if (haveAlbum) {
						listenText += album;
						if (haveYear) {
							listenText += ", " + year;
						}
					}
					else if (haveYear) {
						listenText += year;
					}

					listenText += ")";
				}
				else {
					listenText = title;
				}

				if (item.isRemote()) {
					if (listenText.length() > 0) {
						listenText += " ";
					}
					listenText += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					listenText = item.uri;
				}
			}
		}

		String formattedText = getString(R.string.listening_to, listenText);
		return formattedText;
	}

	/**
	 * Before API 23 write-settings is granted at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * True unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager also counts as
	 * having phone service.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * A read-only mount reports MEDIA_MOUNTED_READ_ONLY, which fails the equality test and yields
	 * false.
	 */
	private static boolean isExternalStorageMounted() {
		boolean result = false;

		// Device must be mounted for both reading and writing
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			result = true;
		}

		return result;
	}

	/**
	 * Remembers the type and row, then asks the user; OK opens the system write-settings screen
	 * for this package with request code 50, answered in onActivityResult, while Cancel or
	 * dismissing clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingType = type;
		pendingItemIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						String url = "package:com.mivorio.dev653868.app1073537";
						Uri uri = Uri.parse(url);
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Second step of setting a sound: needs storage permission. If missing, a rationale dialog or
	 * a direct request uses the type as request code, the pending pair stays set for
	 * onRequestPermissionsResult, and the method returns. If granted, the type is mapped to a
	 * RingtoneManager type, the service is started and the pair cleared.
	 */
	private void setTrackSoundWithPermission(int type, int index) {
		pendingType = type;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean showDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (showDialog) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingType holds the same type value stored at the start of
								// this method.
								ActivityCompat.requestPermissions(Audio627264.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}

		int ringtoneType;
		switch (type) {
			case 1: {
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				startSetRingtoneService(index, ringtoneType);
				break;
			}
			case 2: {
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				startSetRingtoneService(index, ringtoneType);
				break;
			}
			case 3: {
				ringtoneType = RingtoneManager.TYPE_ALARM;
				startSetRingtoneService(index, ringtoneType);
				break;
			}
		}

		pendingType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the row is valid, the track is
	 * not a live stream, and, for ringtones, that the device has phone service; the first failure
	 * shows a toast and stops. The item, folder and type then go to SetRingtoneService.
	 */
	private void startSetRingtoneService(int index, int type) {
		if (!isExternalStorageMounted()) {
			// getSoundTypeName throws for types other than the three RingtoneManager constants,
			// which are all the callers pass.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item;
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}
		else {
			item = null;
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Seeds the manager's current playlist with a build carrying name, kind, modes and id but no
	 * tracks added here, then has the manager expand it from the four resource arrays and save
	 * afterwards; the result returns as the expanded broadcast.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();

		String action = ACTION_PLAYLIST_EXPAND;
		Intent intent = new Intent(action, null, context, Audio627264_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio627264/playlist_62";
		expander.kind = Playlist.PlaylistKind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio627264_PlaylistManager.setCurrentPlaylist(expander.build());

		String fileExtra = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID";
		intent.putExtra(fileExtra, R.array.Audio627264_track_files);

		String titleExtra = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID";
		intent.putExtra(titleExtra, R.array.Audio627264_track_titles);

		String descriptionExtra = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		intent.putExtra(descriptionExtra, R.array.Audio627264_track_descriptions);

		String trackTypesExtra = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		intent.putExtra(trackTypesExtra, R.array.Audio627264_track_types);

		String filename = "Audio627264_playlist.json";
		String filenameExtra = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
		intent.putExtra(filenameExtra, filename);

		boolean saveAfterExtra = true;
		String saveAfterExpandingExtra = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		intent.putExtra(saveAfterExpandingExtra, saveAfterExtra);
		startService(intent);
		// Starts the spinner now, or marks it pending until the refresh menu item exists.
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, restores the saved
	 * scroll, then handles pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		PlaylistAdapter adapter;

		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627264);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean changePlaylist = playlist.isSamePlaylist(servicePlaylist) == false;
				// && binds tighter than ||: restart when the service is stopped, or paused while
				// holding a different list. A playing service is left alone, but the pending
				// request is still cleared.
				boolean restartPlayback = audioService.isStopped() || audioService.isPaused() && changePlaylist;
				if (restartPlayback) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlaybackPending = false;
			}
			else if (startPlaybackPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean changePlaylist = playlist.isSamePlaylist(servicePlaylist) == false;
				boolean restartPlayback = audioService.isStopped() || audioService.isPaused() && changePlaylist;
				if (restartPlayback) {
					int startIndex = 0;
					playTrack(startIndex);
				}
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Uses this activity's own preferences file, and scrolls to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences extraPrefs = getPreferences(Context.MODE_PRIVATE);
		if (extraPrefs == null) {
			return;
		}

		int index = extraPrefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * playlist's player state name and current track, and commits synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}

		SharedPreferences extraPrefs = getPreferences(Context.MODE_PRIVATE);
		if (extraPrefs == null) {
			return;
		}

		SharedPreferences.Editor prefsEditor = extraPrefs.edit();
		if (prefsEditor == null) {
			return;
		}

		prefsEditor.putInt("listIndex", index);
		if (playlist != null) {
			prefsEditor.putString("playerState", playlist.playerState.name());
			int currentTrack = playlist.getCurrentIndex();
			prefsEditor.putInt("currentTrack", currentTrack);
		}
		prefsEditor.commit();
	}

	/**
	 * The empty TrackInfo2 is detected by reference. Otherwise the title becomes item title, two
	 * line separators and the song title, for example "Station\n\nSong", and the stream text lists
	 * status, current and unique listeners, peak, maximum and bitrate on separate lines. Artist,
	 * album and year are always blanked here.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String shoutcastText;
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			shoutcastText = new StringBuilder()
				.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(separator)
				.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(separator)
				.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(separator)
				.append(getString(R.string.metadata_bitrate, trackInfo.bitrate)).toString();
		}
		else {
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
	 * Lookup state is cleared at once so a cancel no longer affects this result; dialog changes
	 * are posted through the handler and run afterwards.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(MSG_TRACK_INFO_DIALOG);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reads "REPEAT_MODE", defaulting to the name of OFF; a stored name that is no longer a
	 * RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String defaultValue = Playlist.RepeatMode.OFF.name();
			String repeatPreference = prefs.getString("REPEAT_MODE", defaultValue);
			repeatMode = Playlist.RepeatMode.valueOf(repeatPreference);
		}

		return repeatMode;
	}

	/**
	 * Reads "PLAYLIST_MODE" the same way, defaulting to SEQUENTIAL; an unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String shufflePreference = prefs.getString("PLAYLIST_MODE", defaultValue);
			shuffleMode = Playlist.ShuffleMode.valueOf(shufflePreference);
		}

		return shuffleMode;
	}

	/**
	 * The stored preference wins; only without it does the value come from the playlist, then the
	 * service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: stored preference, playlist, service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * True for a non-null uri other than the last failed one; for example with lastBadHtml "a" the
	 * uri "b" gives true and "a" gives false.
	 */
	private boolean hasNewTrackHtml(String html) {
		if (html != null && html.equals(lastBadHtml) == false) {
			return true;
		}
		return false;
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service gives for it.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getItemFilePath(fileName)).exists();
	}

	/**
	 * A named preferences file shared by every activity in the app, unlike getPreferences which is
	 * per activity; shuffle and repeat live here.
	 */
	private SharedPreferences getAudioPreferences() {
		Context context = this;
		int mode = Context.MODE_PRIVATE;
		SharedPreferences prefs;
		prefs = context.getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", mode);
		return prefs;
	}

	/**
	 * Playing counts only when the service holds this playlist; exactly one of play and pause is
	 * visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isPlayingCurrentPlaylist()) {
			playing = true;
		}
		else {
			playing = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the mode on the local list, shuffling it for SHUFFLE, then on the service's list, which
	 * is reshuffled only when no local list exists or its order differs, so a shared instance is
	 * not shuffled twice. The mode is stored and a toast shown when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		Playlist servicePlaylist;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			String shufflePreference = "PLAYLIST_MODE";
			String shuffleModeName = mode.name();
			if (prefsEditor != null) {
				prefsEditor.putString(shufflePreference, shuffleModeName);
				prefsEditor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Pushes the mode through the service and onto the local list, redraws the indicator and
	 * stores it under "REPEAT_MODE"; menu callers pass null text so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			String repeatPreference = "REPEAT_MODE";
			String repeatModeName = mode.name();
			if (prefsEditor != null) {
				prefsEditor.putString(repeatPreference, repeatModeName);
				prefsEditor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * One listener serves both buttons, so it must check the button constant it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Empty or null text is ignored; the one Toast instance is created on first use and its text
	 * replaced after that.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * active tint, and ALL_TRACKS the plain icon; after the final call at the end, ALL_TRACKS is
	 * also left tinted with the active colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			int colorFilter;
			Drawable drawable;
			switch (repeatMode) {
				case OFF: {
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					colorFilter = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					view.setImageDrawable(drawable);
					colorFilter = activeColor;
					break;
				}
				case ALL_TRACKS: {
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					colorFilter = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					view.setColorFilter(colorFilter);
					colorFilter = activeColor;
					break;
				}
				default: {
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and tints it inactive; SHUFFLE keeps the current drawable and
	 * tints it active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton view;
		Drawable drawable;
		Resources resources;

		int colorFilter;
		view = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (view != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					resources = getResources();
					drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
					view.setImageDrawable(drawable);
					colorFilter = inactiveColor;
					break;
				}
				case SHUFFLE: {
					colorFilter = activeColor;
					break;
				}
				default: {
					resources = getResources();
					drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
					view.setImageDrawable(drawable);
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request is
	 * remembered so onCreateOptionsMenu can start it.
	 */
	private void startRefreshSpinner() {
		boolean progressStartPending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else {
			progressStartPending = true;
		}

		this.progressStartPending = progressStartPending;
	}

	/**
	 * Collapses the action view if present and drops any deferred start.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressStartPending = false;
	}

	/**
	 * True only with a bound service and a local playlist that isSamePlaylist matches against the
	 * service's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		int result = 0;

		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
					result = 1;
				}
			}
		}

		return result != 0;
	}

	// Hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// When the service list does not match the local one but is the same playlist, the
			// current index is carried over: the service's own index if it still points at the
			// service's current item, else the position of that item in the new list, searched by
			// item and then by uri.
			Playlist.prepare();
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				int currentIndex = servicePlaylist.getCurrentIndex();
				// Example: the service list's index 3 holds a different item than the one playing;
				// the playing item is then looked up in the new list, and an index of -1 is not
				// applied.
				if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem serviceCurrentItem = audioService.getCurrentItem();
					if (serviceCurrentItem != null) {
						currentIndex = newPlaylist.indexOf(serviceCurrentItem);
						if (currentIndex == -1) {
							currentIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
						}
					}
					else {
						currentIndex = -1;
					}
				}

				if (newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			// The playback state is copied whenever the service already holds a list, before the
			// new list replaces it.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * The manager takes the list from its static holder, so setCurrentPlaylist must run before the
	 * SAVE intent is started.
	 */
	private void savePlaylist() {
		String action = ACTION_PLAYLIST_SAVE;
		Context appContext = this;
		Intent intent = new Intent(action, null, appContext, Audio627264_PlaylistManager.class);
		String filenameExtra = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME";
		String filename = "Audio627264_playlist.json";
		intent.putExtra(filenameExtra, filename);
		Audio627264_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Looks up the seek bar again on each call. Without a service playing this playlist,
	 * everything resets to an idle state; otherwise the bar range, title, times and play/pause
	 * buttons follow the service and the progress loop starts while playing.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		SeekBar.OnSeekBarChangeListener barListener;

		if (audioService == null || isPlayingCurrentPlaylist() == false) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service's title replaces the shown one only when nothing or the no_track
				// text is shown, so a title set by a broadcast is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Position or duration -1 means unknown and shows as "0:00" with the bar at 0.
				int currentPosition = audioService.getPosition();
				String currentTime;
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					currentTime = TimeFormatter.format(currentPosition);
				}
				else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTimeText(currentTime);

				String duration;
				int totalDuration = audioService.getDuration();
				if (totalDuration != -1) {
					duration = TimeFormatter.format(totalDuration);
				}
				else {
					duration = "0:00";
				}
				setTotalTimeText(duration);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			barListener = new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act: the service seeks only while it plays this playlist,
					// but the time text follows the thumb in either case.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {

				}
			};

			seekBar.setOnSeekBarChangeListener(barListener);
			boolean playing;
			playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Background pass that brings cache records in line with the files on disk and the service's
	 * current playback, then redraws the list if anything changed. The activity field must be set
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio627264 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			int trackCount;
			int i;
			AudioItem item;
			AudioItem currentItem;
			boolean itemIsCurrent;
			String itemUri;
			boolean doingResume;
			boolean keepCache;
			boolean updatedList = false;
			CacheItem cacheItem;
			CacheItem.CacheState itemState;

			Playlist playlist = activity.playlist;
			AudioService service = activity.audioService;
			// Needs both a playlist and a bound cache service; otherwise nothing is checked and
			// false is returned.
			if (playlist != null && activity.audioCacheService != null) {
				keepCache = CacheSettings.isCacheAvailable();
				doingResume = CacheSettings.isAutoDownloadEnabled();

				if (service != null) {
					// currentItem is the service's item only when it plays this playlist;
					// otherwise AudioItem.empty() is used for the comparisons.
					boolean alreadyPlaying = playlist.isSamePlaylist(service.getPlaylist());
					if (alreadyPlaying) {
						currentItem = service.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}

					trackCount = playlist.size();

					// isCancelled is checked each iteration, so the cancel in onStop ends the pass
					// early.
					for (i = 0; i < trackCount && isCancelled() == false; i++) {
						item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						itemUri = item.uri;
						itemIsCurrent = item.isSameAs(currentItem);

						if (activity.audioCacheService.hasItem(itemUri)) {
							cacheItem = activity.audioCacheService.getItem(itemUri);

							// A complete record whose file is gone, or whose cache is not
							// available, is marked incomplete; a DOWNLOADED record that is not
							// complete becomes complete when its file exists and NONE otherwise.
							if (cacheItem.complete) {
								if (!(keepCache && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.setItemComplete(itemUri, false);
									updatedList = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCache && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setItemComplete(itemUri, true);
								}
								else {
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
								updatedList = true;
							}

							itemState = cacheItem.state;

							// With auto-download on, QUEUED items that are cacheable and not live
							// are queued again; PLAYING or STREAMING records of anything except
							// the track the service is playing become STOPPED.
							if (doingResume && itemState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && item.type.isLiveStream() == false) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							}
							else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
									&& (!alreadyPlaying || !itemIsCurrent)) {
								activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
								updatedList = true;
							}
						}

						// The service's current track is marked STREAMING, PLAYING or PAUSED from
						// the service state; in any other state it is skipped.
						if (alreadyPlaying && itemIsCurrent) {
							CacheItem.CacheState newState;

							if (service.isPlaying()) {
								if (service.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								}
								else {
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else {
								if (!service.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}

							activity.audioCacheService.setItemStatus(itemUri, newState);
							updatedList = true;
						}
					}
				}
				else {
					// Without a playback service only the file checks run; no playback states are
					// changed.
					trackCount = playlist.size();

					for (i = 0; i < trackCount && isCancelled() == false; i++) {
						item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						itemUri = item.uri;

						if (activity.audioCacheService.hasItem(itemUri)) {
							cacheItem = activity.audioCacheService.getItem(itemUri);
							if (cacheItem.complete) {
								if (keepCache && activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemComplete(itemUri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepCache && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setItemComplete(itemUri, true);
								}
								else {
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
							}
							updatedList = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			// The Boolean is autoboxed and cast back in onPostExecute.
			return updatedList;
		}

		/**
		 * Redraws the rows only when the pass changed something, was not cancelled and the list
		 * view still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updatedList = (Boolean)result;
			if (!isCancelled() && updatedList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Moves the local cursor, then takes the item from the adapter; without an item or a bound
	 * service it stops there. Otherwise the whole playlist goes to the service and a play intent
	 * names the row.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem;

		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		else {
			audioItem = null;
		}

		if (audioItem == null) {
			return;
		}

		// Start the service
		if (audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		String action = audioService.getPlayAction();
		Class<? extends AudioService> serviceClass;
		serviceClass = audioService.getClass();
		Intent intent = new Intent(action, null, this, serviceClass);
		intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
		startService(intent);
		// Cleared so the next setTrackTitle looks the view up again.
		trackTitleView = null;

		// With the reference held but the connection dropped, for example after onStop unbound,
		// the play intent is also used to bind again; otherwise the controls refresh at once.
		if (serviceConnected == false) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updatePlayerControls();
		}
	}

	@Override
	protected void setContentView() {
		int layoutId = R.layout.audio_main;
		setContentView(layoutId);
	}

	/**
	 * The view is looked up once and then cached; missing views make these setters do nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no view exists, so the text is still saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Leaves the time text visible, so a stop during a hidden blink phase does not leave it
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		String typeName = "";

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		typeName = getString(resId);
		return typeName;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Applies manager results: a loaded or expanded playlist replaces the local one with the
		 * stored modes, a failed load falls back to expanding, and an expand error stops the
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			boolean applyToService;
			Playlist playlist;
			PlaylistStatus playlistStatus;

			action = intent.getAction();

			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Whether the service gets the list is decided before the local playlist is
				// replaced: only when the service holds no list or the same playlist as the one
				// shown before this broadcast.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(Audio627264.this.playlist)) {
						applyToService = true;
					}
					else {
						applyToService = false;
					}
				}
				else {
					applyToService = false;
				}
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				playlist = Audio627264_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio627264.this.playlist = playlist;
					Audio627264.this.playlist.repeatMode = repeatMode;
					Audio627264.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio627264.this.playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved again; the expand path below relies on the
					// SAVE_AFTER_EXPANDING request in expandPlaylist instead.
					savePlaylist();

					if (applyToService) {
						audioService.setPlaylist(Audio627264.this.playlist);
						audioService.startIndex = 0;
					}

					updatePlayerControls();

					// Restores the blink when the service is already paused on this list.
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			}
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(Audio627264.this.playlist)) {
						applyToService = true;
					}
					else {
						applyToService = false;
					}
				}
				else {
					applyToService = false;
				}
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				playlist = Audio627264_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio627264.this.playlist = playlist;
					Audio627264.this.playlist.repeatMode = repeatMode;
					Audio627264.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio627264.this.playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (applyToService) {
						audioService.setPlaylist(Audio627264.this.playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager had no playlist.
				stopRefreshSpinner();
			}
			else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
			}
			else if (BROADCAST_ERROR.equals(action)) {
				String statusText;

				// STATUS must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING stops the spinner.
				statusText = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();

			if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			String state;
			AudioService.PlaybackState playbackState;

			action = intent.getAction();

			if (isPlayingCurrentPlaylist() == false) {
				return;
			}

			if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
				intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState audioServiceState;
				// STATE must name a PlaybackState constant; a null or unknown value makes valueOf
				// throw.
				audioServiceState = AudioService.PlaybackState.valueOf(state);

				switch (audioServiceState) {
					// Preparing shows the new title and the pause button and resets time and bar;
					// Stopped resets them and blanks the title unless it already shows no_track;
					// Playing refreshes everything, which also restarts the progress loop; Paused
					// shows play and starts the blink.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}

						break;
					}
					case Playing: {
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default: {
						break;
					}
				}

				// Rows are redrawn after every state change so their playing marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while the seek bar is known.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, a non-empty text is
				// blanked unless the title already reads no_track, in which case the new text is
				// shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null) {
					playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Stopped) {
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
				// A service error message takes the title's place; a missing message leaves the
				// title unchanged.
				String errorText = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}
}
