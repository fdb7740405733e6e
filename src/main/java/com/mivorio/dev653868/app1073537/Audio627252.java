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
 * The activity is its own click listener for the player bar buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so list rows route back into playTrackAt and
 * onCreateItemContextMenu.
 */
public class Audio627252
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for showDialog: the progress dialog (3) starts the metadata fetch in
	 * onPrepareDialog, and the fetch result then opens the info dialog (2).
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) while a permission prompt
	 * or the write-settings screen is open; -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the playlist position taken from the context-menu item id, which setAsSound later uses
	 * as its position argument; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;

	private int toolbarBackgroundColor;

	private PlayerType playbackType = PlayerType.STREAM;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected; gates whether
	 * playTrackAt binds or just refreshes the controls.
	 */
	private boolean serviceBound;
	/**
	 * Set before each bindService call so onStart does not bind a second time while a bind is
	 * still in flight; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	private CacheSession playbackState;
	private CacheSyncTask syncTask;

	private SeekBar seekBar;
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * Track info dialog content, filled by setStreamTrackInfo or the file metadata callback,
	 * written to the instance state in onSaveInstanceState and read back in onCreate and
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched; it is also saved in the instance state so a recreated
	 * screen restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled or in onDestroy, and
	 * cleared when results arrive.
	 */
	MetadataTask pendingTask;
	/**
	 * Compared against live-stream uris by isNewUri; a uri equal to it is not fetched, and the
	 * dialog opens with empty stream info. Volatile because task callbacks may touch related state
	 * off the main thread.
	 */
	volatile String lastBadHtml;

	boolean showingTrackInfo;

	private Toast toast = null;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; consumed once, by
	 * onServiceConnected or refreshPlaylistView, and then reset to -1.
	 */
	private int autoPlayIndex = -1;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private boolean playlistExpandable;

	int appNameId = -1;

	/**
	 * Remembers a request to expand the refresh action view made before the menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh item stays in the options menu; it is true only when the
	 * playlist can be expanded from resources.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	/**
	 * Default tint colors until applyToolbarColors replaces them from the toolbar theme or swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	/**
	 * Gate which context-menu entries and which share action appear; onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Current phase of the blinking time label; the blink runnable flips it on each tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the main thread, so posting to it moves metadata task results back onto the UI
	 * thread before dialogs are touched.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * True between the cache connection's onServiceConnected and onStop or onServiceDisconnected;
	 * onStart binds the cache service only while it is false.
	 */
	boolean cacheBound;

	private AudioCacheService cacheService;

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its user-facing label for toast messages; any other value
	 * throws IllegalArgumentException, so callers pass only the three constants.
	 */
	private String getSoundTypeName(int type)
	{
		int resId = 0;

		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Shows pause and hides play only when playing is true and the service holds this screen's
	 * playlist; for example, if the service is playing another list, play stays visible. The
	 * button lookups are cached after the first successful find.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlayingThis = playing && isCurrentPlaylistPlaying();
		if (playButton==null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton!=null) {
			if (isPlayingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton==null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton!=null) {
			if (isPlayingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * OFF uses the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor,
	 * and ALL_TRACKS the plain repeat icon tinted with accentColor, so the active modes stand out.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton!=null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * SHUFFLE only re-tints whatever drawable is already set, while SEQUENTIAL and unknown modes
	 * also reset the drawable to the shuffle icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton!=null) {
			switch (mode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Goes through the getters, so a saved preference wins over the playlist's or service's own
	 * mode.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Reuses one Toast instance, so quick repeated taps replace the text instead of queuing
	 * several toasts; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message!=null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast!=null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Checks in turn that external storage is mounted, that a playlist exists, that the position
	 * is valid, that the item is not a live stream and, for ringtones, that the device has
	 * telephony; each failed check shows its own toast. When all checks pass, the work is handed
	 * to SetRingtoneService together with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;

			if (playlist!=null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item!=null) {
					// A live stream has no file that could be copied, so it is refused for every
					// sound type.
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG
								).show();
					} else if (! isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
								).show();
					} else {
						// The service reports back by broadcast; SetRingtoneReceiver is registered
						// for its RINGTONE_SET and ERROR actions.
						Intent intent = new Intent(Audio627252.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG
					).show();
		}
	}

	/**
	 * Passes the playlist to the manager service through its static shared slot rather than
	 * through the intent; the file name matches the one used for LOAD and EXPAND, so the next load
	 * reads what is saved here.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager.action.SAVE", null, this, Audio627252_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627252_playlist.json");
		// Must be set before startService, because the service reads the shared playlist when it
		// handles the SAVE action.
		Audio627252_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A value of -1 takes the accent from the toolbar theme's text color; if no toolbar theme is
	 * set, accentColor keeps its previous value. iconColor is the theme's secondary text color
	 * derived from the accent, and is used for the shuffle and repeat indicators.
	 */
	private void applyToolbarColors(int newAccentColor) {
		// -1 means: take the accent color from the toolbar theme
		if (newAccentColor==-1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId!=0) {
				newAccentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				accentColor = newAccentColor;
			}
		} else {
			accentColor = newAccentColor;
		}
		iconColor = accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId!=0) {
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon!=null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon!=null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView!=null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView!=null) {
			textView.setTextColor(accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.prev);
		if (imageView!=null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView!=null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView!=null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Counts the device as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; a
	 * missing TelephonyManager also counts as capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager!=null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks up the seek bar again on every call, because onStop nulls it. When there is no service
	 * or the service holds another list, everything is reset to "0:00" and "no track" and the
	 * method returns early; otherwise position, duration and title come from the service, and a
	 * once-per-second progress refresh is scheduled while it plays.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar!=null) {
			// The list is also redrawn here, so rows lose any now-playing marking when this list
			// is no longer the one in the service.
			if (audioService==null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			// Before the player is prepared the duration is not usable, so the bar only goes back
			// to zero.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// Replaces the title only when none is shown yet, when statusText is unset, or
				// when it still reads "no track"; playTrackAt and onStop null titleView to force a
				// fresh now-playing text.
				if (titleView==null || statusText==null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// The service reports -1 when it has no position, which is shown as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				// Starts the one-second progressUpdater chain, which stops itself once the service
				// no longer reports playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// The listener is installed again on every call, which replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; setProgress calls from the code also fire this
					// callback with fromUser false. The time label follows the drag even when this
					// list is not in the service, but the seek only happens when it is.
					if (fromUser) {
						if (audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}
			});

			// Called only after the early return, so audioService is non-null here.
			updatePlayPauseButtons(audioService.isPlaying());

		}
	}

	/**
	 * True when a service is bound and its playlist is the same list as this screen's, whatever
	 * the playback state; most broadcasts and controls are gated on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView==null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView!=null) {
			currentTimeView.setText(text);
		}
	}
	private void setTotalTimeText(String text)
	{
		if (totalTimeView==null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView!=null) {
			totalTimeView.setText(text);
		}
	}
	/**
	 * Runs every 1000 ms while the service reports playing: it moves the seek bar and time label
	 * and then posts itself again. It stops when playback stops or pauses, or when the seek bar or
	 * service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar!=null) {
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
				return;
			}
		}
	};

	/**
	 * Also stores the text in statusText, which survives recreation and is compared against the
	 * "no track" string elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView==null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView!=null) {
			titleView.setText(title);
		}
	}

	/**
	 * Marks the position as current, then asks the service to play it with the TRACK_INDEX extra.
	 * Nothing is sent when the adapter has no item at that position or no service is bound.
	 * Clearing titleView makes updateControls read the now-playing text again.
	 */
	private void playTrackAt(int position) {

		if (playlist!=null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService!=null) {
			audioService.setPlaylist(playlist);
			// Each start request resets startIndex to 0 and disables service auto-play, so only
			// the explicit TRACK_INDEX decides what plays.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio627252.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null;

			// After a stop the service may have been unbound; binding again makes
			// onServiceConnected refresh the controls.
			if (! serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				// updateControls() will be called in ServiceConnection.onServiceConnected().
			} else {
				updateControls();
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio627252_activity_title);
	}

	/**
	 * Named preferences shared by the shuffle and repeat settings; the list position and player
	 * state use the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Because the stored value defaults to OFF, the saved mode is non-null whenever preferences
	 * exist, and the playlist or service fallbacks apply only when getPrefs returns null. Example:
	 * nothing saved and playlist.repeatMode is ALL_TRACKS still gives OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode==null) {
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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// A stored name that is not a RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		return prefs!=null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Same lookup as getRepeatMode, reading key "PLAYLIST_MODE" with SEQUENTIAL as the stored
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode==null) {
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
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs!=null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls the list back to the first fully visible row saved by saveListState, defaulting to
	 * row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs!=null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager!=null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row along with the playlist's player state and current index;
	 * commit writes synchronously, so the values are on disk before onPause returns.
	 */
	private void saveListState() {
		if (layoutManager!=null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, for example during layout, and is stored as
			// row 0.
			if (position==-1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs!=null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor!=null) {
					editor.putInt("listIndex", position);
					if (playlist!=null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to both the screen's playlist and the service's playlist, then updates the
	 * icon, persists the mode under "PLAYLIST_MODE" and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist!=null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService!=null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when there is no screen list or hasSameOrder
				// reports that its order differs from the screen's freshly shuffled list, so one
				// shared instance is not shuffled twice.
				if ((playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage!=null && toastMessage.length()>0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Pushes the mode to the service first and then to the screen's playlist, updates the icon,
	 * persists it under "REPEAT_MODE" and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService!=null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist!=null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage!=null && toastMessage.length()>0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Blinking the current time label marks a paused track; AudioServiceReceiver starts it on
	 * Paused and stops it on the other states.
	 */
	private void startBlinking() {
		if (blinkTimer!=null) {
			blinkTimer.start();
		}
	}

	/**
	 * Forces the label visible after stopping, since the timer may stop while the label is in its
	 * hidden phase.
	 */
	private void stopBlinking() {
		if (blinkTimer!=null && currentTimeView!=null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each timer tick flips the current-time label between visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView!=null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Looks the seek bar up again if onStop cleared it, so a Stopped broadcast still resets it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar!=null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * False with no cache service or an empty path; otherwise checks the file that the cache
	 * service maps the name to.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemFilePath(path)).exists();
	}

	/**
	 * True for any non-null uri except the one held in lastBadHtml.
	 */
	private boolean isNewUri(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Writing system sound settings needs explicit user approval from API 23 (M) on; earlier
	 * versions grant it with the manifest.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Any state other than MEDIA_MOUNTED, including read-only, counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Second step of setting a sound: records the pending request, and if WRITE_EXTERNAL_STORAGE
	 * is missing it asks for it, explaining first when the system suggests a rationale. The answer
	 * arrives in onRequestPermissionsResult with the group number as request code. With permission
	 * already granted, it maps group 1, 2, 3 to ringtone, notification and alarm and calls
	 * setAsSound directly.
	 */
	private void requestStorageAndSetAs(int permissionRequest, int ringtoneType) {
		pendingPermissionRequest = permissionRequest;
		pendingRingtoneType = ringtoneType;
		DialogInterface.OnClickListener clickListener;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Any button other than OK falls through to the negative case and clears
						// the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio627252.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
						}
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						clickListener,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
			}
			return;
		}

		// ringtoneType carries the list position here, and setAsSound takes the position as its
		// first argument.
		switch (permissionRequest) {
			case 1:
				setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Clears the pending values on the direct path; the permission paths clear them in the
		// dialog handlers or in onRequestPermissionsResult instead.
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * First step when system settings are not writable: confirms with the user and opens the
	 * system write-settings screen for this package; onActivityResult with code 50 then continues
	 * into requestStorageAndSetAs using the pending values.
	 */
	private void requestWriteSettingsAndSetAs(int permissionRequest, int ringtoneType) {
		DialogInterface.OnClickListener clickListener;

		pendingPermissionRequest = permissionRequest;
		pendingRingtoneType = ringtoneType;

		clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
						startActivityForResult(intent, 50);
						break;
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
				}
			}
		};

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				clickListener,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * The same listener serves OK and Cancel, telling them apart by the button id, while
	 * dismissing by back or outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Request codes 1 to 3 match the context-menu groups; an empty grantResults array, as from an
	 * interrupted request, counts as denied. The pending values are cleared on every outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the scroll position. It consumes a pending auto-play only when the service is stopped or
	 * paused on another list; for example, with autoPlayIndex 3 and the service playing another
	 * list, nothing starts, yet the index is still reset to -1.
	 */
	private void refreshPlaylistView() {
		if (recyclerView==null) {
			return;
		}

		if (recyclerView.getAdapter()==null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627252));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter!=null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restored after the adapter change, so the saved row exists in the new data.
		restoreListPosition();

		// Needs both the list and the service; if the service binds later, onServiceConnected
		// consumes the auto-play instead.
		if (playlist!=null && audioService!=null) {
			if (autoPlayIndex>=0) {
				boolean isListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isListPlaying)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isListPlaying)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Installs newPlaylist in the service. If the service already holds a list that neither
	 * matches the screen's list nor is the same list as newPlaylist, it returns and leaves the
	 * service alone. Otherwise it carries the service's current track over into newPlaylist,
	 * searching first by item and then by uri, and copies the player state. At both call sites the
	 * playlist field already holds newPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService!=null && newPlaylist!=null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist!=null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service list's own index is trusted only when it points at the item the
					// service is actually on; otherwise the item is looked up in the new list, and
					// a null item leaves the index at -1.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem!=null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A -1 or out-of-range index leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no list yet, which simply hands it newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Negative positions, such as a click on a row that is no longer bound, are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position<0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id encodes the action and the item id encodes the row position;
	 * onContextItemSelected decodes both. The ringtone entry appears only on phone-capable
	 * devices.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist!=null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item!=null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info flow.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens, so changes
	 * made with the toolbar buttons are reflected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;
				// Unknown repeat modes check the "off" entry.
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
				}
				menuItem = subMenu
						.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is off the item is removed entirely rather than hidden.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);

				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater to the base class's three-argument variant instead of the standard
		// super call.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Expands the refresh item's action view when it exists; otherwise the request is remembered
	 * in refreshPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem!=null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	/**
	 * Always clears refreshPending, so a deferred spinner is dropped too.
	 */
	private void hideRefreshAction() {
		if (refreshItem!=null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays. The shared
	 * playlist carries only name, kind, modes and id, and the tracks come from the four array
	 * resource ids in the extras. The result arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver, and the spinner shown here is hidden there.
	 */
	private void openPlaylistManager() {
		Intent intent = new Intent(
			"com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio627252_PlaylistManager.class);
		// Name, kind and id match the ones onCreate uses, so the expanded list counts as the same
		// playlist as the one already shown.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio627252/playlist_42";
		expander.kind = Playlist.PlaylistKind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Audio627252_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627252_track_files);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627252_track_titles);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627252_track_descriptions);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627252_track_types);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627252_playlist.json");
		// The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylistFile.
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The first switch handles groups 6 and 11 to 19 and returns true; the second handles groups 1
	 * to 4, and any other group goes to the base class. An item id of -1 carries no row position
	 * and goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId==-1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Only records the item and shows the progress dialog; the fetch itself starts in
			// onPrepareDialog.
			case 6:
				if (playlist != null) {
					final AudioItem listItem = playlist.getItem(itemId);
					if (listItem != null) {
						pendingItem = listItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case 13:
				if (playlist!=null && cacheService!=null) {
					final AudioItem listItem = playlist.getItem(itemId);
					if (listItem!=null) {
						cacheService.cancelDownload(listItem.uri);
					}
				}
				return true;
			// Queues a download for cacheable, non-live items; when the cache service is not
			// bound, an intent starts it with the download request and auto-play off.
			case 12:
				if (playlist != null) {
					final AudioItem listItem = playlist.getItem(itemId);
					if (listItem != null && listItem.isCacheable() && ! listItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", listItem.uri);
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.queueDownload(listItem.uri);
						}
					}
				}
				return true;
			// Download-then-play: a PendingIntent that plays this row from this playlist is handed
			// to the cache download, to fire once the file is ready. The play intent also carries
			// a PendingIntent that loads the saved playlist file, so the service can rebuild the
			// list itself.
			case 11:
				if (playlist != null) {
					final AudioItem listItem = playlist.getItem(itemId);
					if (listItem != null && listItem.isCacheable() && ! listItem.type.isLiveStream()) {
						// The request code comes from IdGenerator, so this PendingIntent does not
						// replace an earlier one built from an otherwise equal intent.
						int taskId = IdGenerator.next();
						Playlist targetPlaylist = playlist;
						String name = listItem.title;

						Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, Audio627252.this, AudioService.class);
						intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
						if (targetPlaylist != null) {
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", targetPlaylist.id);
						}
						intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627252_PlaylistManager.getActionPrefix());

						if (name!=null && !name.isEmpty()) {
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", name);
						}

						Intent loadIntent = Audio627252_PlaylistManager.createLoadIntent(this, "Audio627252_playlist.json");
						intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, taskId, intent, 0);

						if (playPendingIntent!=null) {
							// Same choice as group 12: the intent path starts the cache service
							// when it is not bound, while the direct call uses the bound instance.
							if (cacheService==null) {
								intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", listItem.uri);
								intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							} else {
								cacheService.downloadItem(listItem.uri, false, true, playPendingIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			// Both groups play the selected row.
			case 14:
			case 15:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause is sent only when the row is the service's current track in this list; other
			// rows are ignored.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			// Resets the stored listening progress of the row to 0 and, when it is the service's
			// current track, also seeks playback to 0; the list redraws only when something
			// changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean refreshData = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService!=null) {
							cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}
						refreshData = true;
					} else if (cacheService!=null) {
						cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						refreshData = true;
					}
					if (refreshData) {
						RecyclerView.Adapter adapter18;
						adapter18 = recyclerView.getAdapter();
						if (adapter18 != null) {
							adapter18.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Removes the cached copy, through the bound service when available and through a
			// DELETE intent otherwise.
			case 19:
				if (playlist!=null) {
					final AudioItem listItem = playlist.getItem(itemId);
					if (listItem!=null) {
						if (cacheService==null) {
							Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", listItem.uri);
							startService(intent);
						} else {
							cacheService.deleteItem(listItem.uri);
						}
					}
				}
				return true;
		}

		switch (item.getGroupId()) {
			// Without system settings write access, the flow first detours through
			// requestWriteSettingsAndSetAs; the storage permission check follows in either case.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetAs(1, itemId);
					} else {
						requestWriteSettingsAndSetAs(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetAs(2, itemId);
					} else {
						requestWriteSettingsAndSetAs(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetAs(3, itemId);
					} else {
						requestWriteSettingsAndSetAs(3, itemId);
					}
				}
				break;
			// Shares a plain-text description of the row through the system share sheet.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem listItem = playlist.getItem(itemId);
						if (listItem != null) {
							// describeItem always wraps its result in the "listening to" string,
							// so the app-name fallback below is reached only if that string is
							// empty.
							String message = describeItem(listItem);
							if (message.length()==0) {
								message = getString(R.string.listening_to, AppIconHelper.getAppName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent!=null) {
						startActivity(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, then appends the uri for
	 * remote items and wraps the result in the "listening to" string. Example: title "T", no
	 * album, artist "R", year "Y" and a local file gives "T (R, Y)". Without a title, the uri
	 * alone is used.
	 */
	private String describeItem(AudioItem item) {
		String title = "";
		String description = "";
		if (item!=null) {
			description = item.title;
			if (description!=null && description.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album!=null && album.length() > 0;
				boolean hasArtist = artist!=null && artist.length() > 0;
				boolean hasYear = year!=null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description = description + album;
						if (hasArtist) {
							description = description + ", " + artist;
						}
						if (hasYear) {
							description = description + ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description = description + ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				// Remote items add their uri so the shared text points at the stream.
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
				title = description;
			} else {
				if (item.uri!=null && item.uri.length() > 0) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * May run on a task thread, so it clears the pending fields and posts the dialog work to the
	 * main-thread handler, where the progress dialog is removed and the info dialog opens with
	 * scroll position 0.
	 */
	private void onStreamInfoLoaded(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUri(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for a stream: the item title, plus the current song after a blank
	 * line, and a block of status, listener and bitrate lines. Artist, album and year are set
	 * empty, so onPrepareDialog hides their sections.
	 */
	private void setStreamTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		// TrackInfo2.empty() is compared by reference and means no data, the same as null. It
		// yields an empty stream section.
		if (info!=null && info!=TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			// Example: item title "Radio" and song "Song" gives "Radio", two line separators, then
			// "Song"; an empty song title leaves just "Radio".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							info.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							info.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate,
							info.bitrate)).toString();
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
	 * Repeat choices are marked handled only when a playlist exists, while shuffle choices are
	 * never marked handled and so also reach the base class. "Share" describes what the service is
	 * playing, or else the playlist's current item, or else the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.repeat_mode_single:
				if (playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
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
			case R.id.stop:
				if (audioService!=null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Saves the scroll position before the expansion replaces the list, so
			// refreshPlaylistView can restore it.
			case R.id.refresh:
				saveListState();
				openPlaylistManager();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.share:
				String message = "";

				// Uses the service's now-playing text, ignoring the "no track" placeholder, plus
				// the uri for remote items.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title!=null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem item_share = audioService.getCurrentItem();
					if (item_share!=null && item_share.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item_share.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1){
					AudioItem item_share = playlist.getCurrentItem();
					message = describeItem(item_share);
				}
				// Falls back to the app name when nothing describes a track.
				if (message.length()==0) {
					message = getString(R.string.listening_to, AppIconHelper.getAppName(this, appNameId));
				}
				Intent appIntent1 = new Intent(Intent.ACTION_SEND);
				appIntent1.setType("text/plain");
				appIntent1.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(appIntent1);

				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * A background of -1 leaves the player bar color unchanged, and a text color of -1 makes
	 * applyToolbarColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor!=-1) {
			toolbarBackgroundColor = backgroundColor;
			LinearLayout playerBarLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerBarLayout != null) {
				playerBarLayout.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio627252_activity_title);

		// Inflates the player controls into the stub; an inflated id of -1 (View.NO_ID) leaves the
		// root with the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		int layoutId;
		if (stub!=null) {
			layoutId = R.layout.music_controls;
			stub.setLayoutResource(layoutId);
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if (inflatedView==null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Button clicks all route to onClick.
		if (playButton==null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton!=null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton==null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton!=null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button!=null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button!=null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button!=null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button!=null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once and reused for share messages.
		if (appNameId==-1) {
			appNameId = AppIconHelper.getAppNameResId(this);
		}

		Intent intent;
		boolean restoringTrackInfo;

		// Restores dialog and refresh state saved in onSaveInstanceState; a saved pendingItem
		// means the progress dialog was open, so it counts as restoring track info.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem!=null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText!=null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Auto-play is read only on a fresh start, so a recreated screen does not start the track
		// again.
		intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading, no second load is started; only the flags are
		// recomputed on a fresh start and the spinner is shown if an expansion is running.
		if (!Audio627252_PlaylistManager.isLoading(this)) {
			// An expandable playlist is loaded asynchronously from the saved file, and the result
			// comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio627252_track_types, R.array.Audio627252_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				// a saved playlist older than one day is reloaded, unless track info is being shown
				long maxAgeMillis = 0;
				if (! showingTrackInfo && ! restoringTrackInfo) {
					// 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms; while track info is shown or being
					// restored, 0 is passed instead.
					maxAgeMillis = 1 * 24 * 60 * 60 * 1000;
				}

				Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager.action.LOAD", null, this, Audio627252_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627252_playlist.json");
				loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(loadIntent);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio627252/playlist_42";
				expander = expander.addTracks(this,
						R.array.Audio627252_track_files,
						R.array.Audio627252_track_titles,
						R.array.Audio627252_track_descriptions,
						R.array.Audio627252_track_types);

				expander.kind = Playlist.PlaylistKind.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = this.getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState==null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio627252_track_types,
						R.array.Audio627252_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio627252_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		// Stores the display rotation at creation time in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display!=null) {
			lastRotation = display.getRotation();
		}

		// Applies the theme colors now; onToolbarSwatchReady may replace them later.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	/**
	 * Marks a configuration-change retain; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match the reads in onCreate. The dialog's scroll position is taken from the live
	 * view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem!=null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView!=null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView!=null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsAndSetAs. If access was
	 * granted, the storage step continues with both pending values; otherwise they are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest!=-1 && pendingRingtoneType!=-1) {
					requestStorageAndSetAs(pendingPermissionRequest, pendingRingtoneType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	/**
	 * Binds the playback service once per start, and starts and binds the cache service, so it
	 * keeps running after onStop unbinds. It then registers the broadcast receivers and resets the
	 * controls; onServiceConnected fills them in later.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Stored in playbackType each time the screen becomes visible.
		playbackType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, Audio627252.this, AudioService.class);
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			// updateControls() will be called in ServiceConnection.onServiceConnected().
		}
		if (! cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, Audio627252.this, AudioCacheService.class);
			// Started as well as bound, so the cache service outlives this binding.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		// Receivers are registered in onStart. The service ones are removed in onStop, so their
		// broadcasts reach the UI only while it is visible; the playlist one stays until onDestroy,
		// so a result that comes while the screen is away is not lost.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver!=null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver!=null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver!=null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Runs before any service is connected, so it usually shows the reset state until
		// onServiceConnected calls it again.
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services and unregisters the two service receivers; the playlist receiver stays
	 * registered until onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (! Audio627252_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}

		// Cancelled because the task reads cacheService, which is about to be unbound.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// bindRequested is cleared as well, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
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

		// Clears the cached views, so the next lookup goes through findViewById again.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position here so it is stored even when the screen is only paused.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Cancels any metadata fetch and unregisters the playlist receiver, which was kept alive past
	 * onStop, before dropping the service reference.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask!=null) {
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
	 * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
	 * the service only when it holds this list; otherwise they just move the local current index
	 * and redraw. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and the
	 * shuffle button toggles.
	 */
	@Override
	public void onClick(View view) {
		if (view!=null) {
			switch (view.getId()) {
				default:
					break;
				// Hands the service this screen's playlist first, so play always applies to the
				// list shown here.
				case R.id.play:
					if (audioService!=null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, Audio627252.this, audioService.getClass());
						intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", playlist!=null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService!=null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio627252.this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService!=null) {
						Intent intent = new Intent(audioService.getStopAction(), null, Audio627252.this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getRewindAction(), null, Audio627252.this, audioService.getClass());
						startService(intent);
					} else if (playlist!=null) {
						// Moves the local selection only; nothing is played until the user presses
						// play.
						playlist.previous();
						RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getSkipAction(), null, Audio627252.this, audioService.getClass());
						startService(intent);
					} else if (playlist!=null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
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
					break;
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
			}
		}
	}

	/**
	 * The info dialog view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position; OK and cancel both clear showingTrackInfo.
	 * Cancelling the progress dialog cancels the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
			default:
				return super.onCreateDialog(dialogId);
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				return dialog;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				// The dialog is removed only when a task was running; without one, the cancel just
				// dismisses it.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask !=null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}
		}
	}

	/**
	 * For the info dialog, each section (artist, album, year, stream, description) shows its
	 * heading, line and text only when the text is non-empty. For the progress dialog, this is
	 * where the fetch starts, so it runs on each showing, including after recreation with a
	 * restored pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO) {
			// Skipped when the dialog is re-prepared after being closed, because showingTrackInfo
			// is then false.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll position is restored only when the description section is
						// shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			// With no pending item, for example if a cancel cleared it, the progress dialog is
			// removed instead.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml is not fetched again and opens
					// the dialog with empty stream info.
					if (isNewUri(item.uri)) {
						pendingItem = item;
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new MetadataTask.Callbacks() {
							@Override
							public void onTrackInfoReady(TrackInfo2 info) {
								onStreamInfoLoaded(item, info);
							}
						});
						pendingTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}
					onStreamInfoLoaded(item, TrackInfo2.empty());
					return;
				}
				pendingItem = item;
				MetadataTask.Callbacks callback = new MetadataTask.Callbacks() {
					@Override
					public void onTrackInfoReady(TrackInfo2 trackInfo) {
						// A file's track info carries no title, album, artist or year.
						onMetadata(null, null, null, null);
					}

					// Clears the pending fields and posts to the main thread; a null or empty
					// title falls back to the item's own title, and null album, artist and year
					// make onPrepareDialog hide those sections.
					public void onMetadata(final String title, final String album, final String artist, final String year) {
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				// Bundled assets are read from an asset file descriptor; everything else goes to
				// the HTML task with the item's uri.
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					pendingTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : "Audio627252/playlist_42";
						// Example: folder "F" and uri "a.mp3" give "F/a.mp3"; a null or empty
						// folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the dialog still opens, showing only the
						// item title and description.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									setStreamTrackInfo(item, TrackInfo2.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				HtmlTrackInfoTask metadataTask = new HtmlTrackInfoTask(callback);
				pendingTask = metadataTask;
				metadataTask.execute(item.uri);
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Runs in the background once the cache service connects and reconciles the service's cache
	 * records with files on disk and with playback. Without a playback service it only fixes
	 * completion flags; with one it also requeues queued items, marks playing or streaming items
	 * that are no longer the current track as STOPPED, and marks the current track's status. The
	 * result says whether any record changed, and onPostExecute redraws the list in that case.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio627252 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioItem serviceTrack;
			int c_;
			boolean changed = false;

			// Reads the activity's fields from the background thread; a cancel from onStop stops
			// the loops at the next row.
			if (playlist != null && activity.cacheService != null) {
				boolean canCacheItems = CacheSettings.isCacheAvailable();
				boolean canAutoDelete = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService == null) {
					int count = playlist.size();
					for (c_ = 0; c_ < count && ! isCancelled(); c_++) {
						AudioItem listItem = playlist.getItem(c_);
						if (listItem != null) {
							String streamUri = listItem.uri;
							if (activity.cacheService.hasItem(streamUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(streamUri);
								// A complete record whose file is missing, or whose cache is
								// unavailable, is set back to incomplete.
								if (cacheItem.complete) {
									if (canCacheItems && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemComplete(streamUri, false);
								} else {
									// An incomplete record counts only in the DOWNLOADED state: it
									// becomes complete if its file exists and is reset to NONE
									// otherwise.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canCacheItems && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemComplete(streamUri, true);
									} else {
										activity.cacheService.setItemStatus(streamUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				} else {
					// When the service holds another list, AudioItem.empty() is the comparison
					// target for sameTrack, and isListPlaying being false keeps the status-marking
					// branch below off.
					boolean isListPlaying = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isListPlaying) {
						serviceTrack = activity.audioService.getCurrentItem();
					} else {
						serviceTrack = AudioItem.empty();
					}
					int count = playlist.size();
					for (c_=0; c_<count && ! isCancelled(); c_++) {
						AudioItem listItem = playlist.getItem(c_);

						if (listItem!=null) {
							String streamUri = listItem.uri;
							boolean sameTrack = listItem.isSameAs(serviceTrack);

							if (activity.cacheService.hasItem(streamUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(streamUri);
								if (cacheItem.complete) {
									boolean itemLoaded = canCacheItems && activity.cacheFileExists(cacheItem.fileName);
									if (!itemLoaded) {
										activity.cacheService.setItemComplete(streamUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean itemLoaded = canCacheItems && activity.cacheFileExists(cacheItem.fileName);
									if (itemLoaded) {
										activity.cacheService.setItemComplete(streamUri, true);
									} else {
										activity.cacheService.setItemStatus(streamUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState previousCacheItemState = cacheItem.state;
								// Queued items are queued again only when
								// CacheSettings.isAutoDownloadEnabled() is true, and only for
								// cacheable, non-live items.
								if (canAutoDelete && previousCacheItemState == CacheItem.CacheState.QUEUED) {
									if (listItem.isCacheable() && (!listItem.type.isLiveStream())) {
										activity.cacheService.queueDownload(listItem.uri);
									}
								} else if ((previousCacheItemState == CacheItem.CacheState.PLAYING || previousCacheItemState == CacheItem.CacheState.STREAMING)
										&& (!isListPlaying || !sameTrack)) {
									// A record still marked playing or streaming that is no longer
									// the service's current track is set to STOPPED.
									activity.cacheService.setItemStatus(streamUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// match the service's live state.
							if (isListPlaying && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(streamUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(streamUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(streamUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The result is the Boolean returned by doInBackground; true redraws the list unless the
		 * task was cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean error = (Boolean)result;

			if (! isCancelled()) {
				if (error) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter!=null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Takes the service from the binder, refreshes the controls and starts blinking if the service
	 * is paused on this list. If the service already holds a non-empty copy of the same list, the
	 * screen adopts that instance, so index and order changes are seen by both. If the service has
	 * no list or an empty one, it is given the screen's list. A different non-empty list is left
	 * in place. A pending auto-play is then consumed.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateControls();

			if (audioService!=null) {
				if (isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
					startBlinking();
				}
			}

			// If the playlist is still loading from file, this is skipped; refreshPlaylistView
			// then handles the auto-play once the list arrives.
			if (playlist != null && audioService!=null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayIndex>=0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Runs last, since the adopted playlist may carry different modes.
			updateModeIcons();
		}

		// Only clears the flag; the stale audioService reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared cache file and then merges this screen's own cache file into it before
	 * starting the sync, because the sync reads the merged records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCachedFile("Audio627252_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio627252.this;
			syncTask.execute();
		}

		// Clears the bound flag and playbackState; cacheService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			playbackState = null;
		}
	};

	/**
	 * Ignores every broadcast unless the service holds this screen's list. The STATE extra must be
	 * a PlaybackState name, because valueOf throws for any other value.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
				intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing :
						if (audioService!=null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar!=null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// A stopped track leaves an empty title, unless the title already reads "no
					// track".
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing :
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Pausing shows the play button and makes the time label blink.
					case Paused :
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Every state change redraws the rows, so the now-playing marking follows the
				// service.
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar!=null) {
					int duration = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
					seekBar.setProgress(duration);
					setCurrentTimeText(TimeFormatter.format(duration));
				}
			} else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes "no track"; while the service is stopped, a new text is
				// blanked unless "no track" is already shown.
				String text = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
				if (text==null || text.length()==0) {
					text = getString(R.string.no_track);
				} else if (audioService!=null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText!=null && ! statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");

				if (errorMessage!=null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies results from the playlist manager service. LOADED and EXPANDED install the shared
	 * playlist with the saved modes and sync it into the service; LOADED also saves it back and
	 * refreshes the controls. NOT_LOADED falls back to expanding from resources. ERROR hides the
	 * spinner for failed expansions, and SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service has no
				// list or holds the old one, so it gets the new list below.
				boolean serviceIsPlayingOurPlaylist = audioService!=null ? (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the loaded list through its static shared slot, not through
				// the intent.
				Playlist loadedPlaylist = Audio627252_PlaylistManager.getSharedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The saved modes are applied before syncing, so the service receives the list
					// with the user's choices.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// Writes the loaded list back to the file after it has been synced with the
					// service.
					savePlaylistFile();
					if (serviceIsPlayingOurPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();

					if (audioService!=null) {
						if (isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
							startBlinking();
						}
					}
				}
			}
			else if ("com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No saved file could be used, so the list is rebuilt from the resource arrays,
				// which also saves it.
				openPlaylistManager();
			}
			else if ("com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				// Same replacement as for LOADED, without the save, since the EXPAND request
				// already asked the manager to save afterwards.
				boolean serviceIsPlayingOurPlaylist = audioService!=null ? (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio627252_PlaylistManager.getSharedPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (serviceIsPlayingOurPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Hides the spinner even when no expanded list was delivered.
				hideRefreshAction();
			}
			else if (!"com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev653868.app1073537.Audio627252.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				PlaylistStatus status;
				String statusString;
				statusString = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect, hiding the spinner that openPlaylistManager showed.
				if (statusString!=null) {
					status = PlaylistStatus.valueOf(statusString);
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
