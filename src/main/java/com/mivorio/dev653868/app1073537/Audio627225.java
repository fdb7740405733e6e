/*
 * Runs a music player screen for a fixed set of bundled tracks. It builds or loads the playlist,
 * shows it in a RecyclerView, and turns button, menu and context-menu choices into intents for
 * AudioService, AudioCacheService, SetRingtoneService and the playlist manager. Playback runs in
 * the bound AudioService, and when the service holds this same playlist, AudioServiceReceiver
 * turns its local broadcasts into seek-bar, time, title and button updates. onStart binds both
 * services and registers the receivers, and onStop saves and unbinds. onDestroy drops the playlist
 * receiver, so playlist load and expand results still reach PlaylistManagerReceiver between onStop
 * and onDestroy. Track info takes two steps: a progress dialog starts a metadata task, and the
 * task's callback fills the trackInfo fields and opens the info dialog.
 */
package com.mivorio.dev653868.app1073537;

import android.Manifest;
import android.annotation.TargetApi;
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

@SuppressWarnings("WeakerAccess")
public class Audio627225 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance; in this class it is used only to answer isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	private static boolean enabled = true;

	/**
	 * Managed dialog ids passed to showDialog and removeDialog. They are a separate space from the
	 * permission request codes below, so the shared value 2 does not clash.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Request codes for the storage permission request; onRequestPermissionsResult maps each one
	 * back to a RingtoneManager sound type.
	 */
	private static final int REQUEST_PERMISSIONS_SAVE_RINGTONE = 1;
	private static final int REQUEST_PERMISSIONS_SAVE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSIONS_SAVE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; its answer comes back through
	 * onActivityResult, not through the permission callback.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * The action and track waiting on a permission. A value of -1 in either field means nothing is
	 * pending, and each path that ends the wait resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * String resource id of the app name. It is resolved once in onCreate and used as the fallback
	 * share text.
	 */
	int appNameId = -1;
	private int toolbarColor;

	/**
	 * The playlist shown in the list. It can be replaced by the copy the service holds or by one
	 * the playlist manager loads, so a reference kept across those events may point to a list that
	 * is no longer shown.
	 */
	private Playlist playlist;
	private CacheSession cacheHelper;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set only by serviceConnection once binding finishes. Until then playback commands are
	 * skipped, so methods check it for null before use.
	 */
	private AudioService audioService;
	private ImageButton playButton;
	/**
	 * Last text sent to the title view. It is kept even when the view is not found, so
	 * onSaveInstanceState still saves it.
	 */
	private String statusText;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private CacheSyncTask cacheTask;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast that showToast reuses, instead of creating a new one for each message.
	 */
	private Toast toast = null;
	/**
	 * Tints for the control icons, both recomputed by applyThemeColors. The normal tint covers
	 * play, pause, prev, next and the time texts; the active tint covers the shuffle and repeat
	 * indicators.
	 */
	private int normalTint = 0xDFFFFFFF;
	private int activeTint = 0xDFFFFFFF;
	/**
	 * serviceBinding is raised as soon as bindService is called, so onStart does not bind a second
	 * time before onServiceConnected sets serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Each flag gates both the context menu entry and the matching branch of
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * True when the playlist manager can expand the track list. onCreate chooses it from the
	 * resource arrays, and it is saved across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, track 0 starts the next time both a playlist and the service are available, and
	 * the flag drops back to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean showShareAction = true;
	/**
	 * The refresh item of the current options menu. It is null before the menu exists and when the
	 * menu has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is requested before the menu exists. onCreateOptionsMenu then
	 * starts the animation, and startRefreshAnimation clears the flag.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh action; it is set only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;

	/**
	 * Inflated once by onCreateDialog; onPrepareDialog fills it in each time the info dialog
	 * shows.
	 */
	private View trackInfoView;
	/**
	 * Values for the track info dialog. They are set before showDialog(TRACK_INFO_DIALOG) and
	 * written to the saved state, so after recreation the dialog returns with the same text and
	 * scroll offset.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched and the task fetching it. Both are null when no lookup
	 * runs, and the dialog callbacks clear them when a lookup ends.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	/**
	 * URI of the last live stream whose lookup failed; isNewHtml uses it to skip a second lookup
	 * of the same stream. It is volatile, so a value written by a task callback on another thread
	 * is visible to the main thread.
	 */
	volatile String lastBadHtml;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, which is the main thread, so runnables
	 * posted to it can touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run flips the elapsed-time view between visible and invisible. The blinker starts when
	 * playback pauses; hideTitleBlink stops it and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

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

	// Keeps the seek bar and elapsed time in step while a track plays.
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Reads the position from the service and reposts itself after 1000 ms only while the
			// service reports playing. A pause or stop therefore ends the loop after at most one
			// more tick.
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 is shown as 0:00 instead of being formatted.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch. A
	 * value of -1 means no auto-play, and the field is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The grant is judged by canWriteSettings rather than by resultCode. On success the stored
		// action resumes through requestTrackAction, which then asks for storage access; otherwise
		// the pending pair is dropped.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						requestTrackAction(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the action and track so onActivityResult can resume them, then asks the user before
	 * leaving for the system screen. OK opens the write-settings page for this package with
	 * REQUEST_WRITE_SETTINGS_PERMISSION; Cancel or dismissing the dialog clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				});
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; the callbacks tell them apart by the which argument,
		// which is BUTTON_POSITIVE for OK.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(final String text) {
		// Null or empty text shows nothing.
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int viewId = v.getId();
			// Hands the whole playlist to the service and starts it at the playlist's current
			// index, or at 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.next) {
				final Intent intent;

				// When the service holds this playlist, skipping is left to the service. Otherwise
				// only the local selection moves, and the list is redrawn so the highlighted row
				// follows.
				if (isPlayingCurrent()) {
					intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.prev) {
				final Intent intent;

				// Same split as for next: rewind through the service, or step the local selection
				// back.
				if (isPlayingCurrent()) {
					intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles ALL_TRACKS to OFF to ONE_TRACK and back to ALL_TRACKS, with a toast
				// naming the new mode.
				final Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
				// on and is turned off.
				final Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
		}
	}

	/**
	 * Each context menu entry carries the track position as its item id and the action as its
	 * group id, so one switch serves every track. Groups 1 to 3 set a sound and need
	 * write-settings access and then storage permission. Group 4 shares, 6 opens track info, 11 to
	 * 13 download or cancel, 14 to 18 control playback, and 19 deletes a cached file. An item id
	 * of -1 and unknown groups go to the superclass; every handled group returns true even when
	 * its checks skip the action.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int groupId;

		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		groupId = item.getGroupId();

		switch (groupId) {
			case 1:
				// Write-settings access is checked first; requestTrackAction then checks storage
				// permission before setAsSound is reached.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestTrackAction(REQUEST_PERMISSIONS_SAVE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_SAVE_RINGTONE, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestTrackAction(REQUEST_PERMISSIONS_SAVE_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_SAVE_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestTrackAction(REQUEST_PERMISSIONS_SAVE_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_SAVE_ALARM_SOUND, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							final Intent intent;
							final String label = formatTrackLabel(audioItem);
							final String shareText = label.length() != 0 ? label : getString(R.string.listening_to, AppIconHelper.getAppName(this, appNameId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);

							if (intent != null) {
								startActivity(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The item is stored before showDialog because onPrepareDialog reads
						// pendingItem to decide which lookup to start.
						pendingItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					// Only cacheable items that are not live streams can be downloaded; any other
					// item is ignored without a message.
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						final int requestCode;
						final Playlist currentList;
						final String title;
						final Intent audioService1;
						final Intent playlistService;

						PendingIntent playGeneratedItemIntent;
						// Builds two PendingIntents, each with a fresh request code from
						// IdGenerator.next(). Extras alone do not make PendingIntents differ, so
						// the new code keeps the system from returning an earlier one with stale
						// extras. The outer one plays this track when the download finishes and
						// carries the playlist id, the manager's action prefix, any title and the
						// inner one. The inner one reloads the saved playlist file.
						requestCode = IdGenerator.next();
						currentList = playlist;
						title = audioItem.title;

						audioService1 = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
						audioService1.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
						audioService1.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							audioService1.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", currentList.id);
						}
						audioService1.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627225_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							audioService1.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
						}

						playlistService = Audio627225_PlaylistManager.createLoadIntent(this, "Audio627225_playlist.json");
						audioService1.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistService, 0));

						playGeneratedItemIntent = PendingIntent.getService(this, requestCode, audioService1, 0);
						if (playGeneratedItemIntent != null) {
							// A bound cache service is called directly; otherwise the same
							// download is sent as an intent with AUTOPLAY true, which starts the
							// service.
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri, false, true, playGeneratedItemIntent);
							} else {
								final Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", playGeneratedItemIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Queues the file with autoplay off, either through the bound service or
						// through a DOWNLOAD intent.
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						} else {
							final Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound service; without it nothing happens.
				if ((playlist != null) && (cacheService != null)) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			// Both groups play the chosen track.
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause acts only when the service is on this playlist and the chosen row is its
				// current track; auto-play is turned off before pausing.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Resets a track's saved progress to zero. For the current track of the service's
				// playlist the service also seeks to 0. For any other track only the cache record
				// changes, and only when the cache service is bound.
				if ((audioService != null) && (playlist != null)) {
					boolean adapterDirty = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						adapterDirty = true;
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(position), 0);
						adapterDirty = true;
					}

					if (adapterDirty) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deleting goes to the bound service; otherwise a DELETE intent starts the
						// cache service.
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							final Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
							startService(intent);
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
	 * Builds the controls and restores the saved state, then picks how the playlist arrives. It
	 * may come from a load already running in the playlist manager, from a LOAD request for an
	 * expandable list, or from the resource arrays, built in place. onStart binds the services, so
	 * the playlist may arrive before or after the service.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio627225_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout root keep the id it already has.
			stub.setInflatedId(View.NO_ID);
			final View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility.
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; -1 means not resolved yet.
		if (appNameId == -1) {
			appNameId = AppIconHelper.getAppNameResId(this);
		}

		boolean isShowingTrackInfo;

		if (savedInstanceState != null) {
			// A restored pendingItem means the progress dialog was up, so it counts as showing
			// track info. That makes the playlist load below use a max age of 0.
			isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last title is shown right away; updatePlaybackUi replaces it once the service
			// state is known.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			isShowingTrackInfo = false;
		}

		final Intent intent = getIntent();
		// Auto-play is read only on a fresh launch. On recreation the extra is ignored, so
		// rotating the screen does not restart the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// A load started earlier is still running, and its result will arrive at
		// PlaylistManagerReceiver, so no new request is sent. The refresh animation resumes if the
		// manager is expanding.
		if (Audio627225_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio627225_track_types, R.array.Audio627225_track_files);
			}

			if (Audio627225_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio627225_track_types, R.array.Audio627225_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The cached playlist file may be up to 86400000 ms (24 hours) old when no track
				// info dialog is showing or pending; otherwise a max age of 0 is sent. A fresh
				// launch gives 86400000, while recreating with the progress dialog open gives 0.
				final long maxAge = !showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L;
				final Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager.action.LOAD", null, this, Audio627225_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627225_playlist.json");
				loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				// Without expansion, the list is built from the resource arrays right away, given
				// the stored shuffle and repeat modes, and shown. Its id is this class's name.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio627225/playlist_10";
				final Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio627225_track_files, R.array.Audio627225_track_titles, R.array.Audio627225_track_descriptions, R.array.Audio627225_track_types);
				withTracks.kind = Playlist.PlaylistKind.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.id = getClass().getName();
				playlist = withTracks.build();
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the tint from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog to fill, and OK or cancel clears showingTrackInfo so the dialog is not
	 * restored. Cancelling the progress dialog cancels the running task, drops pendingItem and
	 * removes the dialog, so the next request builds a fresh one. If no task is running, the
	 * cancel leaves the fields untouched.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;

		switch (id) {
			case TRACK_INFO_DIALOG:
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}

						})
						.create();
				break;
			case GETTING_TRACK_INFO_DIALOG:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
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
	 * Shows share as an action, or removes it when showShareAction is false. Refresh is kept only
	 * when needRefreshAction is set; an animation requested before the menu existed starts now
	 * that refreshMenuItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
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

	/**
	 * Cancels any running info lookup and unregisters the playlist receiver. onStop leaves that
	 * receiver registered, so load and expand results that arrive while stopped still update the
	 * list.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh stores the list scroll first, then asks the playlist manager to expand the list. The
	 * repeat items count as handled only when a playlist exists. The shuffle items never set
	 * handled, so they also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;

		handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				final Intent intent;
				// With a prepared track, the share text comes from the service: its now-playing
				// text (unless empty or the no-track text) plus the URI of a remote item.
				// Otherwise the local current item is formatted, and an empty result falls back to
				// the app name. For example, a prepared remote track titled T gives the
				// listening_to text for T, a space, then its URI.
				String shareText = "";
				if ((audioService != null) && audioService.isPrepared()) {
					final String currentTitle = audioService.getNowPlayingText();
					if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, currentTitle);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					final AudioItem currentItem = playlist.getCurrentItem();
					shareText = formatTrackLabel(currentItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppIconHelper.getAppName(this, appNameId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				// Stop counts as handled even without a service, so the superclass never sees it.
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the current modes, read
	 * through getShuffleMode and getRepeatMode. Any repeat mode other than ONE_TRACK or ALL_TRACKS
	 * checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the share text for one item and wraps it in the listening_to string. The title is
	 * followed by whichever of artist, album and year are non-empty, in parentheses and separated
	 * by commas, then by the URI for a remote item. For example, title T, no artist, album A and
	 * year Y give T (A, Y). An item without a title uses its URI alone, and a null item gives
	 * listening_to with an empty label.
	 */
	private String formatTrackLabel(final AudioItem item) {
		String label = "";
		final String track;
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			track = item.title;
			final String artist = item.artist;
			final String album = item.album;
			final String year = item.year;
			final boolean hasArtist = (artist != null) && (artist.length() > 0);
			final boolean hasAlbum = (album != null) && (album.length() > 0);
			final boolean hasYear = (year != null) && (year.length() > 0);
			String trackLabel;
			if (hasArtist || hasAlbum || hasYear) {
				trackLabel = track + " (";
				if (hasArtist) {
					trackLabel = trackLabel + artist;
					if (hasAlbum) {
						trackLabel = trackLabel + ", " + album;
					}
					if (hasYear) {
						trackLabel = trackLabel + ", " + year;
					}
				} else if (hasAlbum) {
					trackLabel = trackLabel + album;
					if (hasYear) {
						trackLabel = trackLabel + ", " + year;
					}
				} else if (hasYear) {
					trackLabel = trackLabel + year;
				}
				trackLabel = trackLabel + ")";
			} else {
				trackLabel = track;
			}
			if (item.isRemote()) {
				if (trackLabel.length() > 0) {
					trackLabel = trackLabel + " ";
				}
				trackLabel = trackLabel + item.uri;
			}
			label = trackLabel;
		} else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
			label = item.uri;
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Saves the scroll position and player state on every pause. It also clears retainingInstance,
	 * which onRetainCustomNonConfigurationInstance raises during a configuration change.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();
		retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo fields
	 * into the view. For the progress dialog it starts the lookup for pendingItem, choosing a
	 * live-stream task, an asset reader or a page reader by the item's type.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Each section is a heading, a divider line and a text view. All three show when the
			// value is non-empty; otherwise they are hidden with GONE, so empty sections take no
			// space.
			if (showingTrackInfo && (trackInfoView != null)) {
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String infoTitle;
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						infoTitle = trackInfoTitle;
					} else {
						infoTitle = getString(R.string.track_has_no_title);
					}
					titleView.setText(infoTitle);
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out, restoring the saved offset.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose last lookup failed is not fetched again; the info dialog
					// opens at once with empty info, showing only the title and description.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new AudioItemCallback(this, item));
						pendingTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					final AudioInfoCallback audioCallback = new AudioInfoCallback(this, item);
					// Asset tracks are read through an AssetFileDescriptor; items that are not
					// assets go to HtmlTrackInfoTask with their URI.
					if (item.isAsset()) {
						final AssetMetadataTask assetTask = new AssetMetadataTask(audioCallback);
						pendingTask = assetTask;
						try {

							String uri;
							String folder;

							uri = item.uri;
							// Asset paths are relative to the playlist folder, and the fixed
							// folder is used when there is no playlist. For example, folder F and
							// URI a.mp3 open F/a.mp3.
							folder = playlist != null ? playlist.folder : "Audio627225/playlist_10";
							if ((folder != null) && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}

							assetTask.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;
							// When the asset cannot be opened, the info dialog still shows, with
							// only the item's title and description. The switch is posted, so it
							// runs after this preparation returns.
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										applyTrackInfo(item, TrackInfo2.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}

								});
							}
						}
					} else {
						final HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(audioCallback);
						pendingTask = htmlTask;
						htmlTask.execute(item.uri);
					}
				}
			} else if (handler != null) {
				// With no item to look up, the progress dialog is removed; the removal is posted
				// so it happens after this preparation returns.
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}

				});
			}
		}
	}

	/**
	 * Returns false for a null URI and for the URI whose last lookup failed, so only those lookups
	 * are skipped.
	 */
	private boolean isNewHtml(final String trackUrl) {
		return (trackUrl != null) && !trackUrl.equals(lastBadHtml);
	}

	/**
	 * Fills the dialog fields from an item and, for real stream info, from its status.
	 * TrackInfo2.empty() is matched by reference, so only that exact object counts as no info.
	 * With info, the song title follows the track title after a blank line, and the stream text
	 * lists status, current and unique listeners, peak, maximum and bitrate on separate lines.
	 * Artist, album and year are always cleared.
	 */
	private void applyTrackInfo(final AudioItem item, final TrackInfo2 info) {
		final String shoutcast;
		if ((info != null) && (info != TrackInfo2.empty())) {
			final String separator = System.getProperty("line.separator");

			trackInfoTitle = (info.getSongTitle().length() > 0 ? (item.title + separator + separator + info.getSongTitle()) : item.title);

			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ separator + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ separator + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends the lookup and switches from the progress dialog to the info dialog. The pending fields
	 * are cleared at once, but the dialog work is posted to handler, so it runs on the main thread
	 * after the caller returns, whatever thread the caller is on.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}

			});
		}
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds the entries that onContextItemSelected handles, with the track position as item id and
	 * the action as group id. Only valid positions get entries. A null item still gets the sound
	 * and share entries but no track info entry, and the ringtone entry appears only on devices
	 * with phone hardware.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Only the first result is checked, since each request asks for the single storage permission.
	 * The track comes from pendingTrackIndex, which requestTrackAction sets, and both pending
	 * fields are cleared afterwards whether or not access was granted.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permission, final int[] optionResults) {
		switch (requestCode) {
			case REQUEST_PERMISSIONS_SAVE_ALARM_SOUND:
				if ((optionResults.length > 0) && (optionResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case REQUEST_PERMISSIONS_SAVE_NOTIFICATION_SOUND:
				if ((optionResults.length > 0) && (optionResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_PERMISSIONS_SAVE_RINGTONE:
				if ((optionResults.length > 0) && (optionResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permission, optionResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// Ads refresh on return only for an expandable playlist.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back, so the key strings must stay identical in both
	 * places. The info dialog's scroll offset is taken from the live view only while the dialog is
	 * showing; otherwise no offset is saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View infoView = trackInfoView.findViewById(R.id.scrollview);
				if (infoView != null) {
					trackInfoScrollY = infoView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type and binds AudioService unless it is already bound or binding. The
	 * cache service is started and then bound; a started service keeps running after this activity
	 * unbinds. Each receiver is registered only when its field is null, so a restart does not
	 * register it twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			final Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The service may not be connected yet, so this can show the stopped state until
		// onServiceConnected refreshes the controls.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services and unregisters two receivers. The title view and seek bar references
	 * are dropped so later calls look them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio627225_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A normal color of -1 leaves the controls background unchanged. The second color becomes the
	 * icon tint, and -1 there makes applyThemeColors use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int normal, final int more) {
		if (normal != -1) {
			toolbarColor = normal;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(more);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio627225_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns audio_event on every call.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Preferences holding the repeat and shuffle modes, separate from the per-activity preferences
	 * that hold the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins: loadRepeatMode returns null only when getPrefs does, and
	 * otherwise defaults to OFF when nothing is stored. Only in the null case are the playlist,
	 * then the service, then OFF consulted.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode;

		mode = loadRepeatMode();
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

	/**
	 * Same order as getRepeatMode: the stored preference, defaulting to SEQUENTIAL, then the
	 * playlist, the service and SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode;

		mode = loadShuffleMode();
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
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode;
		SharedPreferences settings;
		String name;

		mode = null;

		settings = getPrefs();

		if (settings != null) {
			name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}

		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode;
		SharedPreferences settings;
		String name;

		mode = null;

		settings = getPrefs();

		if (settings != null) {
			name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}

		return mode;
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save it to the
	 * playlist file. An empty expander with the same name, id and modes is first handed over
	 * through setCurrentPlaylist for the manager to fill. The result comes back as a
	 * PLAYLIST_EXPANDED or ERROR broadcast, which stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		final Intent intent;
		final Playlist.PlaylistExpander expander;

		intent = new Intent("com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627225_PlaylistManager.class);
		expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio627225/playlist_10";
		expander.kind = Playlist.PlaylistKind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio627225_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627225_track_files);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627225_track_titles);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627225_track_descriptions);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627225_track_types);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627225_playlist.json");
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Scrolls to the row saved by saveListState, or to the top when none is saved.
	 */
	private void restoreListScroll() {
		final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			final int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * True when the service holds this same playlist, whether or not it is playing; most playback
	 * UI updates are limited to this case.
	 */
	private boolean isPlayingCurrent() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Selects the track locally. If the adapter has an item there and the service is bound, it
	 * hands the playlist to the service and sends a play intent for that index. The title view is
	 * dropped so the next update finds it again. If the service is not bound yet, the play intent
	 * doubles as the bind intent; otherwise the controls refresh right away.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
			startService(intent);

			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Shows the current playlist, creating the adapter on first use, then restores the scroll.
	 * Once both a playlist and the service exist, a pending auto-play runs: the requested track,
	 * or track 0 for autoPlayPending. It plays only if the service is stopped or paused on another
	 * playlist; for example, with autoPlayTrack 3 and the service paused on this playlist, nothing
	 * plays, but autoPlayTrack is still reset to -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627225));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playing;

					playing = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean playing;

					playing = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
						playTrack(0);
					}
				} else {
					// Nothing is pending, so the flag reset below is skipped.
					return;
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static setter; the SAVE intent only names the
	 * file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager.action.SAVE", null, this, Audio627225_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627225_playlist.json");
		Audio627225_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
	 * exists, its player state and current index. commit writes synchronously, so the values are
	 * stored before onPause returns.
	 */
	private void saveListState() {
		int position;
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		if (layoutManager != null) {

			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}

		}
	}

	/**
	 * Below API level 23 there is no runtime grant for writing settings, so writing counts as
	 * allowed.
	 */
	@TargetApi(23)
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	/**
	 * A device that reports no phone type counts as not a phone; a missing TelephonyManager counts
	 * as a phone.
	 */
	private boolean isPhone() {
		final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service gives for that name.
	 */
	private boolean isCachedFileAvailable(final String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getItemFilePath(fileName)).exists();
	}

	/**
	 * Runs a sound action once storage can be written. Without the permission it asks for it,
	 * first explaining through a dialog when the system says a rationale should be shown. The
	 * answer arrives in onRequestPermissionsResult under the same request code, which finishes the
	 * action from pendingTrackIndex. If the permission is already granted, the sound is set at
	 * once and the pending fields are cleared.
	 */
	private void requestTrackAction(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio627225.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}

						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}

						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}

		switch (requestCode) {
			case REQUEST_PERMISSIONS_SAVE_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSIONS_SAVE_NOTIFICATION_SOUND:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSIONS_SAVE_ALARM_SOUND:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that the device is a phone. Each failed check
	 * shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type, and its result broadcasts go to SetRingtoneReceiver.
	 */
	private void setAsSound(final int index, final int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item;

				item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent service = new Intent(this, SetRingtoneService.class);

						service.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						service.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", type);
						startService(service);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used here; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		int id;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	/**
	 * A color of -1 derives the normal tint from the toolbar theme's text color; if the theme
	 * attribute does not resolve, the previous normalTint stays. The active tint is the theme's
	 * secondary text color, computed with normalTint as the second argument, and equals normalTint
	 * when the theme does not resolve. Transport buttons and time texts use the normal tint; the
	 * shuffle and repeat indicators use the active one.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
				normalTint = color;
			}
		} else {
			normalTint = color;
		}

		activeTint = normalTint;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), normalTint);
		}

		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(normalTint);
		}
		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(normalTint);
		}
		final ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(normalTint);
		}
	}

	/**
	 * The pause button shows only when playing is true and the service holds this playlist;
	 * otherwise play shows. When both views exist, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && isPlayingCurrent();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state still carries the
	 * latest title.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			// the menu is not ready yet; start once it has been created
			progressPending = true;
		}
	}

	/**
	 * Also drops a deferred request, so a menu created later does not start an animation for a
	 * refresh that has finished.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Stops the pause blink and forces the elapsed time to visible, since the blinker may have
	 * stopped on its invisible phase.
	 */
	private void hideTitleBlink() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Rebuilds the control bar from the service. When the service holds this playlist, the seek
	 * bar is enabled. For a prepared track, the maximum, position, both times and, if still
	 * unknown, the title come from the service, and the updater starts while playing. Otherwise
	 * everything resets to the stopped look and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no title is known,
					// or the title is the no-track text, so other text such as an error message
					// stays.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int position = audioService.getPosition();
					final String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					final int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on each call. Only changes made by the user seek,
				// and only while the service still holds this playlist; the time text follows the
				// thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrent()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar bar) {
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			hideTitleBlink();

			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist current = audioService.getPlaylist();
			// When the service has no playlist, the new one is handed over as is.
			if (current != null) {
				Playlist.prepare();
				// If the service's playlist still matches the local one, the selection is left
				// alone; otherwise the new list must be the same playlist as the service's, or
				// nothing is handed over. The service's index is kept if it still points at the
				// playing item. If not, the playing item is looked up in the new list, first as an
				// item and then by URI, and a miss leaves the new list's index unchanged.
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = current.getCurrentIndex();
					if ((currentIndex == -1) || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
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
				// The new list takes the service's playback state before it replaces the service's
				// list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Stores the bound AudioService, refreshes the controls and resumes the pause blink. If the
	 * service's playlist is non-empty and the same as the local one, the activity adopts the
	 * service's copy so indices and state match what plays; if the service has none or an empty
	 * one, it receives the local list. A pending auto-play then runs without the stopped check
	 * that refreshList applies. Disconnecting only clears serviceBound; audioService keeps its
	 * last reference.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder is cast to ServiceBinder, whose serviceRef points at the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if ((audioService != null) && isPlayingCurrent() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) blinker.start();
			}

			if ((playlist != null) && (audioService != null)) {
				final Playlist current = audioService.getPlaylist();
				if ((current != null) && (current.size() != 0)) {
					if (playlist.isSamePlaylist(current)) {
						playlist = current;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Cache service reference and bound flag, set only by cacheConnection; onStop unbinds and
	 * clears the flag.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Once the cache service is bound, it selects the shared cache file, merges this screen's own
	 * cache file into it, and starts CacheSyncTask to reconcile the list. Disconnecting clears
	 * cacheBound and cacheHelper but keeps the cacheService reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCachedFile("Audio627225_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio627225.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}

	};

	/**
	 * SHUFFLE keeps the current drawable and uses the normal tint; SEQUENTIAL resets the drawable
	 * and uses the active tint.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;

			switch (mode) {
				case SHUFFLE:
					color = normalTint;
					break;
				case SEQUENTIAL:
					color = activeTint;
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when shuffle is turned on. The
	 * service's playlist also gets the mode, and is shuffled only when there is no local playlist
	 * or its order differs from the local one. The mode is saved under PLAYLIST_MODE for
	 * getShuffleMode. A toast shows only for non-empty text, so menu choices, which pass null, are
	 * silent.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String text) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE)) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		} else {
			currentPlaylist = null;
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist != null) ? !currentPlaylist.hasSameOrder(playlist) : true) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = getPrefs();
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable.
	 * ALL_TRACKS and ONE_TRACK end with the normal tint, OFF with the active tint.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;

			switch (mode) {
				case ALL_TRACKS:
					color = normalTint;
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				case OFF:
					color = activeTint;
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					color = normalTint;
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, updates the icon and saves it under
	 * REPEAT_MODE, the key loadRepeatMode reads. Null or empty text shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences settings;
		SharedPreferences.Editor editor;

		settings = getPrefs();
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	/**
	 * Runs in the background after the cache service connects and returns a Boolean that tells
	 * whether any cache record changed. It reads the activity's playlist and services directly and
	 * checks isCancelled before each item, so the cancel in onStop ends it between items.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio627225 activity;

		@Override
		protected final Object doInBackground(final Object[] arg0) {
			Playlist playlist = activity.playlist;
			int i;
			AudioItem item;
			AudioItem current;
			int n;
			String audioUrl;
			boolean keepDownloads;
			boolean autoDownload;
			CacheItem cacheItem;
			CacheItem.CacheState status;
			boolean dirty;
			boolean playing;
			boolean chosenPlaying;

			dirty = false;

			// Without a playlist or a cache service nothing is reconciled and false is returned.
			if ((playlist == null) || (activity.cacheService == null)) {
				if (activity.playlist != null) {
					final AudioCacheService service = activity.cacheService;
				}

				return dirty;
			}

			keepDownloads = CacheSettings.isCacheAvailable();
			autoDownload = CacheSettings.isAutoDownloadEnabled();

			// With the service bound, each row's playing state is synced as well; otherwise only
			// the file checks in the second loop run.
			if (activity.audioService != null) {
				playing = playlist.isSamePlaylist(activity.audioService.getPlaylist());
				if (playing) {
					current = activity.audioService.getCurrentItem();
				} else {
					// When the service plays another playlist, playing is false, so every row is
					// treated as not playing.
					current = AudioItem.empty();
				}

				for (i = 0, n = playlist.size(); (i < n) && !isCancelled(); i++) {
					item = playlist.getItem(i);

					if (item == null) {
						continue;
					}

					audioUrl = item.uri;
					chosenPlaying = item.isSameAs(current);

					if (activity.cacheService.hasItem(audioUrl)) {
						cacheItem = activity.cacheService.getItem(audioUrl);

						// A completed record stays complete only if downloads are kept and its
						// file exists. A record still marked DOWNLOADED becomes complete when the
						// file exists, or drops to NONE. For example, a complete item whose file
						// was deleted is marked incomplete and the list is flagged dirty.
						if (cacheItem.complete) {
							if (!(keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName))) {
								activity.cacheService.setItemComplete(audioUrl, false);
								dirty = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.cacheService.setItemComplete(audioUrl, true);
							} else {
								activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
							}
							dirty = true;
						}

						status = cacheItem.state;
						// With auto-download on, queued items that are cacheable and not live are
						// queued again. Rows left in PLAYING or STREAMING that are not the
						// service's current item are set to STOPPED.
						if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
							if (item.isCacheable() && !item.type.isLiveStream()) {
								activity.cacheService.queueDownload(item.uri);
							}
						} else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
							if (!playing || !chosenPlaying) {
								activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}
					}

					// The current item's record then follows the service: STREAMING or PLAYING
					// while playing, PAUSED when paused.
					if (playing && chosenPlaying) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.STREAMING);
							} else {
								activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.PLAYING);
							}
							dirty = true;
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.PAUSED);
							dirty = true;
						}
					}
				}
			} else {
				// Without the service, only completed and downloaded records are checked against
				// their files; rows in other states are skipped.
				for (i = 0, n = playlist.size(); (i < n) && !isCancelled(); i++) {
					item = playlist.getItem(i);

					if (item == null) {
						continue;
					}

					audioUrl = item.uri;

					if (activity.cacheService.hasItem(audioUrl)) {
						cacheItem = activity.cacheService.getItem(audioUrl);

						if (cacheItem.complete) {
							if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
								continue;
							}
							activity.cacheService.setItemComplete(audioUrl, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.cacheService.setItemComplete(audioUrl, true);
							} else {
								activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
							}
						}
						dirty = true;
					}
				}
			}

			return dirty;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread. A cancelled task changes nothing, and the list is redrawn only
		 * when a record changed.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final boolean dirty;

			dirty = (Boolean) result;

			if (isCancelled()) {
				return;
			}

			if (dirty) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Applies playback broadcasts to the controls, but only while the service holds this playlist;
	 * broadcasts about any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action;

			action = intent.getAction();

			if (!isPlayingCurrent()) {
				return;
			}

			if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");

				intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						hideTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						hideTitleBlink();
						// On stop the title is blanked, unless it already shows the no-track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						hideTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					default:
						break;
				}
				// Rows show per-track state, so the list is redrawn after every state change.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while no seek bar is cached, as after onStop.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track text. While the service is stopped and a title is
				// shown, new text blanks the title instead.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded list replaces the local
	 * playlist, takes the stored repeat and shuffle modes, is synced to the service and is shown.
	 * A load that finds nothing starts an expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final Playlist playlist;
				final boolean playing;
				final Playlist.RepeatMode repeatMode;
				final Playlist.ShuffleMode shuffleMode;
				// Computed before the local playlist is replaced: true when the service has no
				// playlist or is on the old local one. In that case the service is handed the new
				// list after the sync.
				playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(Audio627225.this.playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				playlist = Audio627225_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio627225.this.playlist = playlist;
					Audio627225.this.playlist.repeatMode = repeatMode;
					Audio627225.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio627225.this.playlist);
					refreshList();
					updateModeIcons();
					// A loaded list is saved right away; the expand request already asks the
					// manager to save, so expanded lists are not saved here.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(Audio627225.this.playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if ((audioService != null) && isPlayingCurrent() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final Playlist playlist;
				final boolean playing;
				final Playlist.RepeatMode repeatMode;
				final Playlist.ShuffleMode shuffleMode;
				playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(Audio627225.this.playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				playlist = Audio627225_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio627225.this.playlist = playlist;
					Audio627225.this.playlist.repeatMode = repeatMode;
					Audio627225.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio627225.this.playlist);
					refreshList();
					updateModeIcons();

					if (playing) {
						audioService.setPlaylist(Audio627225.this.playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev653868.app1073537.Audio627225.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusText;
				statusText = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for an unknown status name; statuses other than
					// ERROR_EXPANDING are ignored.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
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

	// Receives the metadata read from an asset or web page and shows it in the track info dialog.
	static class AudioInfoCallback implements MetadataTask.Callbacks {
		final Audio627225 activity;
		final AudioItem item;

		AudioInfoCallback(final Audio627225 activity, final AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Switches from the progress dialog to the info dialog directly, without posting, so it
		 * touches dialogs on the caller's thread. An empty title falls back to the playlist title,
		 * and the description always comes from the item.
		 */
		public void onMetadataLoaded(final String title, final String artist, final String album, final String year) {
			activity.pendingTask = null;
			activity.pendingItem = null;
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG);

			activity.trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
			activity.trackInfoArtist = artist;
			activity.trackInfoAlbum = album;
			activity.trackInfoYear = year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;

			activity.showingTrackInfo = true;
			activity.showDialog(TRACK_INFO_DIALOG);
		}

		@Override
		public void onTrackInfoReady(final TrackInfo2 info) {
			// This copy reads no tags: a readable file shows the playlist's title.
			if (info == null) {
				onError();
				return;
			}
			onMetadataLoaded(null, "", "", "");
		}

		/**
		 * Shows the info dialog with only the item's own title and description.
		 */
		public void onError() {
			activity.showTrackInfo(item, TrackInfo2.empty());
		}
	}

	// Receives the stream status of a live stream and shows it in the track info dialog.
	static class AudioItemCallback implements MetadataTask.Callbacks {
		final Audio627225 activity;
		final AudioItem item;

		AudioItemCallback(final Audio627225 activity, final AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfoReady(final TrackInfo2 info) {
			// A page that is not server information counts as a failed lookup.
			if ((info == null) || !info.displayed) {
				onError();
				return;
			}
			activity.showTrackInfo(item, info);
		}

		/**
		 * Records the stream's URI so isNewHtml skips the next lookup for it, then shows the
		 * dialog without stream data.
		 */
		public void onError() {
			activity.lastBadHtml = item.uri;
			activity.showTrackInfo(item, TrackInfo2.empty());
		}

	}

}
