/*
 * Runs an audio playlist screen that builds or loads a playlist, lists it in a RecyclerView, and
 * binds to AudioService for playback and to AudioCacheService for downloads. Loading and expansion
 * run in Audio627342_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver; that receiver installs the new list here and reconciles it with the
 * list the playback service holds. AudioServiceReceiver and the one-second seekBarUpdater keep the
 * buttons, seek bar and title in step with the service, but only while the service plays this
 * activity's playlist. Service bindings and most receivers are set up in onStart and undone in
 * onStop, while the playlist receiver lives until onDestroy. Context-menu actions set ringtones
 * after permission checks, share text, fetch track info on background tasks and manage cached
 * downloads.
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

public class Audio627342 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance of this activity; only isParentReachable uses it here.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
	 * share actions pass it to AppIconHelper.getAppName as the fallback text.
	 */
	int appNameRes = -1;
	private static boolean enabledByDefault = true;

	private int toolbarColor;
	/**
	 * Codes 1, 2 and 3 mean ringtone, notification and alarm, matching the context-menu group ids
	 * and the permission request codes; -1 means no request is waiting. The type and the index are
	 * kept so a permission result or a return from system settings can finish the request later.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast so a new message replaces the text of the one on
	 * screen.
	 */
	private Toast toast = null;
	/**
	 * Last text put in the title view, kept even when the view is missing so it can be saved in
	 * the instance state and compared against the no_track placeholder.
	 */
	private String statusText;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * True between onServiceConnected of the cache connection and onStop or a disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Set as soon as a bind to AudioService is requested, so that onStart and playTrack do not
	 * bind a second time while the first connection is still pending.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blink tick, so the current-time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Set once in onCreate from the display rotation.
	 */
	private int lastRotation = -1;

	/** Related to track info */
	String trackInfoTitle;
	/**
	 * These fields hold the text shown in dialog 2; showTrackInfo fills them, onSaveInstanceState
	 * and onCreate carry them across recreation, and onPrepareDialog copies them into the views.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, read from the view when state is saved and reapplied
	 * after layout when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched; non-null while the progress dialog 3 is up. It is
	 * saved as "GettingTrackInfo", so a recreated activity can show dialog 3 again for the same
	 * item.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	MetadataTask currentTask;
	/**
	 * Address of the last live stream that returned no metadata; onPrepareDialog skips the network
	 * fetch for this address and shows the basic info at once. It is written from a task callback,
	 * hence volatile.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the track resources can be expanded; this selects loading from the saved JSON
	 * file, keeps the refresh action in the menu and makes onStop save the list.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1; it is consumed at most once,
	 * either when the service connects or when the playlist view is refreshed.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are present; every
	 * path that acts on it clears it.
	 */
	private boolean startPlaybackPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	boolean showingTrackInfo;
	private MenuItem refreshMenuItem;
	/**
	 * A request to show the refresh progress that waits for the menu item to exist; saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; saved as "NeedRefreshAction".
	 */
	private boolean refreshActionNeeded;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaybackCacheTask cacheTask;
	private Playlist playlist;
	private AudioCacheService audioCacheService;
	private boolean serviceBound = false;
	private AudioService audioService;
	private CacheSession cacheRequest;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each tick toggles the current-time view; it is started when playback of this list is paused,
	 * and showCurrentTime stops it and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio627342_activity_title);
		// The controls are inflated from a ViewStub, so the play, pause, skip, shuffle and repeat
		// buttons exist only after this inflate call.
		final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID: the inflated view keeps the id set in its own layout.
			musicControls.setInflatedId(View.NO_ID);
			final View inflated = musicControls.inflate();
			// If inflation gives no view, the stub is hidden so it takes no room in the layout.
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The button fields may already be set, so each is looked up only when still null;
		// updatePlayPauseButtons uses the same lazy lookup later.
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

		final ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		final ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The layout must provide this RecyclerView; it is used without a null check here and in
		// several handlers below.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// The app name resource is resolved once per instance, only while the -1 sentinel is still
		// set.
		if (this.appNameRes == -1) {
			this.appNameRes = AppIconHelper.getAppNameResId(this);
		}

		// Becomes true when a track-info fetch was in progress before recreation; together with
		// showingTrackInfo it makes the load request below pass a max age of zero instead of one
		// day.
		boolean fetchAllowed = false;
		// The keys read here must match the ones written by onSaveInstanceState.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			fetchAllowed = this.pendingTrackItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before the service connects and
			// updatePlaybackUi can supply a new one.
			if (this.statusText != null) {
				setTrackTitle(statusText);
			}
			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// Launch extras are read only on the first creation, so a recreated activity does not
		// start auto-playing a second time.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.startPlaybackPending = false;
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is sent.
		if (!Audio627342_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio627342_track_types, R.array.Audio627342_track_files);
			if (this.playlistExpandable) {
				// Show the refresh action
				this.refreshActionNeeded = true;

				// Can we use a saved playlist?
				long maxCacheAge = 0;
				// With neither the info dialog nor a fetch pending, the saved playlist may be up
				// to 86,400,000 ms old (1000 * 60 * 60 * 24); otherwise zero is passed.
				if (!this.showingTrackInfo && !fetchAllowed) {
					maxCacheAge = 1000 * 60 * 60 * 24; // 1 day
				}
				// The LOAD result comes back as PLAYLIST_LOADED, which installs the list, or as
				// PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
				Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.action.LOAD", null, this, Audio627342_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627342_playlist.json");
				loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
				startService(loadIntent);
			} else {
				// Directly expand playlist
				final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.name = "Audio627342/playlist_118";
				final Playlist.PlaylistExpander expander = pe.addTracks(this, R.array.Audio627342_track_files, R.array.Audio627342_track_titles, R.array.Audio627342_track_descriptions, R.array.Audio627342_track_types);
				expander.kind = Playlist.PlaylistKind.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// The class name is the playlist id; isSamePlaylist compares with it, so it must stay
				// the same for the activity and for lists built by expandPlaylist.
				expander.id = getClass().getName();
				this.playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// A busy manager means a load or an expansion is already running for this screen, so
			// it only has to be followed: on first creation the expandable flag is worked out
			// again, and an expansion shows the refresh progress.
			if (savedInstanceState == null) {
				// First time, retrieve playlist at least until first save
				this.refreshActionNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio627342_track_types, R.array.Audio627342_track_files);
			}
			if (Audio627342_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// Makes the volume keys adjust the music stream while this screen has focus.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// Remember the initial rotation
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the foreground color from the toolbar theme, until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * Builds the share text for the item: the title followed by album,
	 * artist and year and, for remote items, the address. Without a
	 * title, the address alone is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				String album = item.album;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				String artist = item.artist;
				boolean hasYear = item.year != null && item.year.length() > 0;
				String year = item.year;
				// For title "Song", no album, artist "A" and year "1999", the result is "Song (A,
				// 1999)"; with album "B" as well it is "Song (B, A, 1999)".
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
				// Append the address of remote items
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text, even when empty, is wrapped by the listening_to format string.
		return getString(R.string.listening_to, text);
	}

	/**
	 * This is the second step of setting a sound, after the write-settings check; it asks for
	 * storage permission when needed and otherwise applies the sound at once.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		this.pendingRingtoneType = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog explains it first; OK requests the
			// permission with the pending type as request code, while Cancel or dismissing drops
			// the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int item) {
						switch (item) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio627342.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			} else {
				// The outcome arrives in onRequestPermissionsResult with the same request code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
				return;
			}
		} else {
			// Permission is already held: codes 1 to 3 map to the RingtoneManager types, and the
			// pending request is cleared because it is done.
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from setSoundWithPermission; a grant applies the sound to the
		// stored track index, and a denial does nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after any result, including codes passed on to super.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Called from the metadata task callbacks; it clears the task references first so a later
	 * cancel of dialog 3 has nothing left to cancel.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		currentTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			// The dialog work is posted to the handler, which was created with the activity, so it
			// runs on that thread no matter which thread the callback used.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String shtc;
					// The empty marker is compared by identity; with no data only the item title
					// is shown and the stream section is left blank.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						shtc = "";
					} else {
						String line = System.getProperty("line.separator");
						// With a song title from the stream, the title becomes the item title, two
						// line separators and the song title, e.g. "Radio\n\nArtist - Song".
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + line + line + info.getSongTitle() : item.title;
						shtc = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
								getString(R.string.metadata_max_listeners, info.maxListeners) + line +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = shtc;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 3, the progress dialog, is removed first, then dialog 2 is shown with
					// the fields just set.
					showDialog(2);
					isDifferentBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * The new mode goes to the activity's list, which is reshuffled when SHUFFLE is chosen, then
	 * to the service's list, then to the indicator and the preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// Only shuffle the service list when it is not already in the same order
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// Save state
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain icon in the inactive color; ALL_TRACKS uses the same icon in the active
	 * color; ONE_TRACK uses the repeat-one icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service, the activity's list, the indicator and the REPEAT_MODE
	 * preference that getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers dismissal by back or an
	 * outside touch.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onConfirm, final DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onConfirm)
			.setNegativeButton(android.R.string.cancel, onConfirm)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and the player state are saved every time the screen leaves the
		// foreground, so restoreListIndex can scroll back later.
		saveListState();
		this.retainingInstance = false;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when the service is playing this activity's list; in every other
		// case play is shown, so exactly one of the two buttons is visible.
		boolean hide = playing && isPlayingCurrentPlaylist();
		// Show/hide play and pause button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hide) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hide) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null address gives false, so a null uri never starts a stream fetch; any other address
	 * differing from the last bad one gives true.
	 */
	private boolean isDifferentBadUrl(String html) {
		return html != null && !html.equals(this.lastBadUrl);
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				// first time
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Used on API 23 and later when the app may not write system settings; OK opens the system
	 * page for this package with request code 50, and onActivityResult continues from there.
	 */
	private void promptWriteSettings(final int requestCode, final int trackIndex) {
		this.pendingRingtoneType = requestCode;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dlg, int item) {
				switch (item) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dlg) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Brings the service's list in line with a newly loaded or expanded list psp before it is
	 * handed over. When the service holds a list with a different id, the method returns without
	 * touching the service.
	 */
	private void syncServicePlaylist(Playlist psp) {
		// Service may have an unknown or different playlist:
		if (audioService != null && psp != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers have already assigned psp to this.playlist, so this compares the
				// service's list with the new list.
				if (!servicePlaylist.matches(this.playlist)) {
					// Not same as activity's current playlist
					if (!servicePlaylist.isSamePlaylist(psp)) {
						return;
					}
					// Same id does not guarantee sync: find the service's item in the new list
					int itemIndex = servicePlaylist.getCurrentIndex();
					if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
						// Item not found or matched, try by the currently playing item
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							itemIndex = psp.indexOf(currentItem);
							if (itemIndex == -1) {
								itemIndex = psp.indexOfUri(currentItem.uri);
							}
						} else {
							itemIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (psp.isValidIndex(itemIndex)) {
						psp.setCurrentIndex(itemIndex);
					}
				}
				// The new list takes the service's player state, so the list rows reflect what the
				// service is doing.
				psp.playerState = audioService.getState();
			}
			// Reached also when the service has no list yet, so an empty service always receives
			// the new list, starting from index 0.
			audioService.setPlaylist(psp);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Gets the title/name to apply to the activity window.
	 *
	 * @return
	 *     The activity title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		// The same title is used for the toolbar in onCreate.
		return getString(R.string.Audio627342_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background color was found, in which case the controls keep their current
		// background.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	private void setTotalTime(final String totalTimeText) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Applies the foreground color to the music controls.
	 * @param foregroundColor The foreground color to use, or -1 to take it from the toolbar theme.
	 */
	private void applyThemeColors(int foregroundColor) {
		// -1 asks for the text color of the toolbar theme; when the theme attribute resolves to 0,
		// activeColor keeps its previous value.
		if (foregroundColor == -1) {
			int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				foregroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarStyle));
				activeColor = foregroundColor;
			}
		} else {
			activeColor = foregroundColor;
		}
		// The inactive color starts as the active one and, when a toolbar theme exists, becomes
		// its secondary text color, with the active color passed in as well.
		inactiveColor = activeColor;
		int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarStyle), activeColor);
		}
		// Apply colors
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat buttons start in the inactive color
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
	 * and a phone present for the ringtone type; each failure shows a long toast naming the
	 * problem.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			final Playlist ppl = this.playlist;
			if (ppl != null) {
				final AudioItem item = ppl.isValidIndex(trackIndex) ? ppl.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Can only handle local or progressive downloads
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService does the work with the item, the playlist folder and
						// the type; its RINGTONE_SET and ERROR broadcasts reach
						// SetRingtoneReceiver.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", ppl.folder);
						intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The activity's list moves to the index first, so even without a service the list reflects
	 * the selection; playback needs both an item from the adapter and a bound service.
	 */
	private void playTrack(int index) {
		Playlist resourcePlaylist = this.playlist;
		if (resourcePlaylist != null) {
			resourcePlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			// The service receives this activity's list and is told to play the index through a
			// startService intent, so playback keeps going after the activity unbinds.
			audioService.setPlaylist(this.playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi write the service's
			// now-playing text into the title.
			trackTitleView = null;
			// When not yet bound, onServiceConnected updates the UI once the connection exists;
			// when already bound it is updated now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; the result can be null, which the
			// checks below allow for.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// If this list is already paused in the service, the current time starts blinking at
			// once.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				// Start blinking current position
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service list with the same id replaces the activity's list, so both
				// share one list object and its index and order; an empty or missing service list
				// is replaced by the activity's list; a non-empty list with another id is left
				// alone.
				if (serviceList != null && serviceList.size() != 0) {
					// Non-empty playlist in service - take it over if it has the same ID
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// Service list is null or empty
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A launch track index takes precedence over the pending start of track 0, and
				// both are cleared once acted on.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// Update UI for current modes
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cache is selected and this screen's cache file merged into it before
			// PlaybackCacheTask checks every playlist item against the files on disk.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCachedFile("Audio627342_cache.dat");
			cacheTask = new PlaybackCacheTask();
			cacheTask.activity = Audio627342.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// onStop's unbind does not call this; the framework calls this only when the
			// service is lost.
			cacheRequest = null;
		}
	};

	private void setCurrentTime(final String curTimeText) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(curTimeText);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * @param ringtoneType The RingtoneManager type.
	 * @return The name of the corresponding type of ringtone.
	 * @throws IllegalArgumentException if the ringtone type is not valid.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int textId = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(textId);
	}

	private void setTrackTitle(final String trackTitle) {
		// statusText is updated even when the title view is missing, so the saved state keeps the
		// newest title.
		statusText = trackTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The manager gets a playlist stub with this screen's name, id and modes before EXPAND starts,
	 * so the expanded list keeps the id that isSamePlaylist compares. The result comes back as
	 * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one stops the refresh
	 * progress.
	 */
	private void expandPlaylist() {
		// Re-expand the playlist
		Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627342_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio627342/playlist_118";
		expander.kind = Playlist.PlaylistKind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio627342_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627342_track_files);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627342_track_titles);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627342_track_descriptions);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627342_track_types);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627342_playlist.json");
		// The manager is asked to save the list after expanding, so the PLAYLIST_EXPANDED handler
		// does not call savePlaylist itself.
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap in the current playlist.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627342));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		// Should we start playing a track?
		if (playlist != null && audioService != null) {
			// && binds before ||, so a launch track is played only when the service is stopped, or
			// paused on another list; a service that is playing, or paused on this list, is not
			// interrupted, and the index is dropped either way.
			if (autoPlayTrackIndex >= 0) {
				final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// Without a pending start, the flag is left as it is and nothing is played.
				if (!startPlaybackPending) {
					return;
				}
				final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
					playTrack(0);
				}
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Holds the shuffle and repeat modes; the list position and player state go to the activity's
	 * own getPreferences store instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatMode supplies OFF when nothing is stored, so the playlist and service
		// fallbacks are reached only when getPrefs gives null.
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// As with repeat, a stored or default SEQUENTIAL value is returned whenever preferences
		// exist; the fallbacks apply only when getPrefs gives null.
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not the name of a
		// RepeatMode constant.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
			Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not the name of a
		// ShuffleMode constant.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
			Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListIndex() {
		// Restore the list view's scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by saveListState; with nothing saved the list scrolls to
			// position 0.
			int position = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	private void saveListState() {
		if (this.layoutManager != null) {
			// NO_POSITION is returned when no row is fully visible, and position 0 is stored in
			// that case.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			// Save the current position for later
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					// The player state name and the current index are stored along with the scroll
					// position only when a playlist exists.
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		// The text goes back to "0:00" along with the bar.
		setCurrentTime("0:00");
	}

	private boolean isPlayingCurrentPlaylist() {
		// Compares playlist ids through isSamePlaylist; many handlers act on service state only
		// when this returns true.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu cm, int pos) {
		// The group id of each entry names the action (6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share) and the item id carries the row position, which onContextItemSelected
		// reads back with getItemId.
		Playlist resourcePlaylist = this.playlist;
		if (resourcePlaylist != null && resourcePlaylist.isValidIndex(pos)) {
			AudioItem item = resourcePlaylist.getItem(pos);
			if (item != null) {
				cm.setHeaderTitle(item.title);
				cm.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				cm.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report a phone type.
			if (this.ringtoneEnabled && hasCellularPhone()) {
				cm.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				cm.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				cm.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				cm.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so true is returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the activity's list to the service and starts it at the list's current
			// index, or at 0 without a list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it plays this list; otherwise the
				// activity's own list moves its index and the rows are redrawn without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The button toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with
				// a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each press steps the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (getRepeatMode()) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu; -1 marks an entry added
		// elsewhere and goes to super.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				if (!this.ringtoneEnabled) {
					break;
				}
				// The write-settings grant comes first; once it exists, setSoundWithPermission
				// handles the storage permission, and otherwise promptWriteSettings asks for it
				// and continues after returning.
				if (canWriteSettings()) {
					setSoundWithPermission(1, position);
				} else {
					promptWriteSettings(1, position);
				}
				break;
			case 2:
				if (!this.notificationEnabled) {
					break;
				}
				if (canWriteSettings()) {
					setSoundWithPermission(2, position);
				} else {
					promptWriteSettings(2, position);
				}
				break;
			case 3:
				if (!this.alarmEnabled) {
					break;
				}
				if (canWriteSettings()) {
					setSoundWithPermission(3, position);
				} else {
					promptWriteSettings(3, position);
				}
				break;
			case 4: {
				// A share intent is built only when the row's item exists; otherwise a toast
				// explains why nothing is shared.
				Intent shareIntent = null;
				if (!this.shareEnabled) {
					break;
				}
				if (this.playlist != null) {
					final AudioItem playItem = this.playlist.getItem(position);
					if (playItem != null) {
						String message = buildNowPlayingText(playItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppIconHelper.getAppName(this, this.appNameRes));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			}
			case 6:
				if (this.playlist != null) {
					final AudioItem infoItem = this.playlist.getItem(position);
					if (infoItem != null) {
						// Dialog 3 shows progress, and its onPrepareDialog starts the fetch for
						// the item stored here.
						pendingTrackItem = infoItem;
						showDialog(3);
					}
				}
				break;

			// Download then play: a play intent for this row is wrapped in a PendingIntent that
			// the cache service fires once the download is done.
			case 11: {
				// Download, then play
				if (this.playlist == null) {
					break;
				}
				AudioItem currentItem = this.playlist.getItem(position);
				if (currentItem == null || !currentItem.isCacheable() || currentItem.type.isLiveStream()) {
					break;
				}
				// Each PendingIntent gets a fresh request code, because PendingIntents whose
				// intents differ only in extras would otherwise be treated as the same one and
				// reuse old extras.
				int requestCode = IdGenerator.next();
				Playlist currentPlaylist = this.playlist;
				String tagStr = currentItem.title;
				Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
				intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627342_PlaylistManager.getActionPrefix());
				if (tagStr != null && !tagStr.isEmpty()) {
					intent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", tagStr);
				}

				// Lets the service load the playlist itself
				Intent loadIntent = Audio627342_PlaylistManager.createLoadIntent(this, "Audio627342_playlist.json");
				// A second PendingIntent, with its own code, lets the service reload this playlist
				// from the JSON file when it is started this way.
				intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				// Played once the cache service has the file
				PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
				if (pi != null) {
					// A bound cache service is called directly; otherwise the same request goes
					// out as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent attached.
					if (audioCacheService != null) {
						audioCacheService.downloadItem(currentItem.uri, false, true, pi);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", currentItem.uri);
						cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", pi);
						startService(cacheIntent);
					}
					getEventKey();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case 12: {
				if (this.playlist == null) {
					break;
				}
				final AudioItem downloadItem = this.playlist.getItem(position);
				// Only cacheable items that are not live streams are queued; the unbound path
				// sends DOWNLOAD with AUTOPLAY false.
				if (downloadItem == null || !downloadItem.isCacheable() || downloadItem.type.isLiveStream()) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.queueDownload(downloadItem.uri);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", downloadItem.uri);
					downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			}

			case 13:
				if (this.playlist == null) {
					break;
				}
				// Cancelling works only while the cache service is bound; otherwise the entry does
				// nothing.
				if (audioCacheService != null) {
					AudioItem delayedItem = this.playlist.getItem(position);
					if (delayedItem != null) {
						audioCacheService.cancelDownload(delayedItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause
				if (audioService != null && this.playlist != null && isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// Stop
				if (audioService != null && this.playlist != null && isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18: {
				// Reset playback position
				if (audioService == null) {
					break;
				}
				if (this.playlist == null) {
					break;
				}
				boolean updated = false;
				// For the track now playing, playback seeks to 0 and the cached progress is reset;
				// for any other row only the cached progress is reset, which requires a bound
				// cache service. The rows are redrawn only when something changed.
				if (isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
					}
					updated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				// Delete downloaded file
				if (this.playlist == null) {
					break;
				}
				final AudioItem deleteItem = this.playlist.getItem(position);
				if (deleteItem != null) {
					// The delete goes to the bound service directly, or otherwise as a DELETE
					// intent to the cache service.
					if (audioCacheService != null) {
						audioCacheService.deleteItem(deleteItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", deleteItem.uri);
						startService(deleteIntent);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private void showCurrentTime() {
		// Blinking is stopped and the view shown only once the time view has been looked up.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, the share item is always shown in the toolbar with the share icon;
		// otherwise it is removed.
		if (showShareAction) {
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
		// The refresh item is kept only for expandable lists; a progress request that came before
		// the menu existed is applied now.
		if (this.refreshActionNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private void startRefreshAnimation() {
		// Remembered until the menu item exists
		this.refreshAnimating = true;
		// When the menu item already exists, its action view is expanded at once and the pending
		// flag cleared; otherwise onCreateOptionsMenu applies it later.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			this.refreshAnimating = false;
		}
	}

	/**
	 * Clears the pending flag too, so a progress request made before the menu existed is dropped.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.refreshAnimating = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.share: {
				String message = "";
				// A prepared service supplies the text, leaving out the no_track placeholder, and
				// a remote item adds its address; without a prepared service the activity's
				// current item is used; as a last resort the app name fills the message.
				if (audioService != null && audioService.isPrepared()) {
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, name);
					}
					// If current track is remote, include its address as well
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem playItem = this.playlist.getCurrentItem();
					message = buildNowPlayingText(playItem);
				}
				// Fall back to the app name
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppIconHelper.getAppName(this, this.appNameRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			}
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so restoreListIndex can
				// return to it.
				saveListState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				break;
			case R.id.shuffle_mode_off:
				// handled stays false for the shuffle and repeat entries, so the item is also
				// passed to super.onOptionsItemSelected.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat entries change the mode only when a playlist exists; otherwise the item
				// goes to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings page opened by promptWriteSettings; if the
		// grant now exists and a request is pending, the storage-permission step runs, and
		// otherwise the request is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked shuffle and repeat entries follow getShuffleMode and getRepeatMode each time
		// the menu is shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off
		// entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatMenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Load the player type
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receivers
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		// This receiver is unregistered only in onDestroy, so playlist results that arrive while
		// the screen is stopped are still handled.
		if (this.playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// The UI reflects the state as it stands now, and again once the service connects.
		this.updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding, in which
		// case it writes the file itself.
		if (this.playlistExpandable && !Audio627342_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheTask != null) {
			cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// The connection is dropped here and made again in onStart; unbindService does not call
		// onServiceDisconnected, so the flags are reset by hand.
		if (this.serviceBound) {
			// Disconnect service - we'll re-bind on start
			unbindService(serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			unbindService(cacheServiceConnection);
			this.cacheBound = false;
		}
		// Unregister receivers
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		// The cached views are cleared so that they are looked up again after the restart.
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	private boolean hasCellularPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// When no TelephonyManager is available the type counts as GSM, so the device is treated
		// as having a phone.
		int type = tm != null ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_GSM;
		return type != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onDestroy() {
		// The running metadata fetch is cancelled so that its callback does not show a dialog for
		// this instance after it is gone.
		if (this.currentTask != null) {
			currentTask.cancel(true);
			this.currentTask = null;
		}
		this.pendingTrackItem = null;
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.audioService = null;
		super.onDestroy();
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again on every call, since onStop clears the field.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// Service data is used only when the service plays this activity's list; otherwise
			// everything is reset to "0:00" and the no_track title.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// Can use player data
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Set title to current item
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int pos = audioService.getPosition();
					String posText = "0:00";
					// -1 means the service has no position, so the bar is set to 0 and the text to
					// "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						posText = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(posText);
					final int duration = audioService.getDuration();
					final String totalText = duration != -1 ?
						TimeFormatter.format(duration) :
						"0:00";
					setTotalTime(totalText);
					// While playing, seekBarUpdater refreshes the bar every second from here on.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only moves made by the user are acted on; the service seeks only while
						// it plays this list, but the time text follows the thumb in any case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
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
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTime();

				// Rows are redrawn so they no longer show a playback state for this list.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Runs on a background thread and reads the activity's fields directly, matching each playlist
	 * item's cache record to the files on disk and to the service's playback state. It returns
	 * whether any record changed, and onPostExecute redraws the list in that case.
	 */
	final class PlaybackCacheTask extends AsyncTask {
		Audio627342 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean updated = false;
			Playlist resourcePlaylist = activity.playlist;
			if (resourcePlaylist != null && activity.audioCacheService != null) {
				final boolean allowCache = CacheSettings.isCacheAvailable();
				final boolean autoPrefetch = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean playingCurrentList = resourcePlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the comparison item is
					// AudioItem.empty() and playingCurrentList is false, so no row is given a
					// playing state below.
					final AudioItem checkItem = playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = resourcePlaylist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem savedItem = resourcePlaylist.getItem(index);
						if (savedItem == null) {
							continue;
						}
						String url = savedItem.uri;
						boolean playingThisItem = savedItem.isSameAs(checkItem);
						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A record marked complete whose file is missing, or whose cache is
							// unavailable, is marked incomplete.
							if (cacheItem.complete) {
								boolean hasCachedFile = allowCache && activity.hasCachedFile(cacheItem.fileName);
								if (!hasCachedFile) {
									activity.audioCacheService.setItemComplete(url, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Verify the downloaded file is still there
								boolean hasCachedFile = allowCache && activity.hasCachedFile(cacheItem.fileName);
								if (hasCachedFile) {
									activity.audioCacheService.setItemComplete(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							CacheItem.CacheState curState = cacheItem.state;
							// With auto download on, QUEUED items are queued again if they are
							// cacheable and not live streams; a PLAYING or STREAMING record for
							// any item other than the one playing now becomes STOPPED.
							if (autoPrefetch && curState == CacheItem.CacheState.QUEUED) {
								if (savedItem.isCacheable() && !savedItem.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(savedItem.uri);
								}
							} else if ((curState == CacheItem.CacheState.PLAYING ||
								curState == CacheItem.CacheState.STREAMING) && (!playingCurrentList || !playingThisItem)) {
								// Not the item being played
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// Set the status of the item being played
						if (playingCurrentList && playingThisItem) {
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(url, state);
							updated = true;
						}
					}
				} else {
					// No player - just manage the cached portion directly
					int size = resourcePlaylist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem savedItem = resourcePlaylist.getItem(index);
						if (savedItem == null) {
							continue;
						}
						String url = savedItem.uri;
						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.complete) {
								boolean hasCachedFile = allowCache && activity.hasCachedFile(cacheItem.fileName);
								if (hasCachedFile) {
									continue;
								}
								activity.audioCacheService.setItemComplete(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								// Verify the downloaded file is still there
								boolean hasCachedFile = allowCache && activity.hasCachedFile(cacheItem.fileName);
								if (hasCachedFile) {
									activity.audioCacheService.setItemComplete(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return updated;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The Boolean is the autoboxed flag from doInBackground; nothing is redrawn if the
			// task was cancelled.
			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
			// Nothing to do here
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys must match the ones read in onCreate.
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		// Keeping the bad address means a recreated activity does not query a stream already known
		// to give no data.
		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll is read from the view only while the info dialog is up; otherwise the last
		// stored value is not written.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scroll = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				this.trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// These are managed dialogs: onCreateDialog runs once per id until removeDialog, while
		// onPrepareDialog runs before every show. Id 2 is the track-info dialog and id 3 the
		// progress dialog.
		Dialog dialog;
		switch (id) {
			case 2:
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			case 3:
				final ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch, and removeDialog makes the
				// next showDialog(3) build a fresh dialog.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section's heading, line and text are shown only when its field is non-empty
				// and hidden otherwise, so empty sections take no room.
				if (!this.showingTrackInfo || this.trackInfoView == null) {
					return;
				}

				TextView trackInfoTitleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null) {
					// An empty title falls back to the track_has_no_title text.
					trackInfoTitleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					// No info - hide artist heading, line and text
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

				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					// No info - hide album heading, line and text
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

				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					// No info - hide year heading, line and text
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

				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					// No info - hide Shoutcast heading, line and text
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

				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(this.trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Restore the scroll position once the layout is done
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					// No info - hide description heading, line and text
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
				break;

			case 3: {
				final AudioItem item = this.pendingTrackItem;
				// With no pending item nothing is fetched; removing the dialog is posted so it
				// happens after the current showDialog call has returned.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
					return;
				}
				// Live streams are asked for stream metadata unless this address last gave none,
				// in which case the basic info is shown at once.
				if (item.type.isLiveStream()) {
					// Ask the stream for its Shoutcast data
					if (isDifferentBadUrl(item.uri)) {
						this.pendingTrackItem = item;
						MetadataTask.Callbacks listener = new MetadataTask.Callbacks() {
							@Override
							public final void onTrackInfoReady(TrackInfo2 info) {
								// An empty answer records the address, so the next request for
								// this stream skips the network.
								if (info == null || info == TrackInfo2.empty()) {
									// Remember the stream that gave no data
									lastBadUrl = item.uri;
								}
								showTrackInfo(item, info);
							}

							@Override
							public final void onTrackInfoCancelled(TrackInfo2 info) {
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
						this.currentTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						// Bad url - show default
						showTrackInfo(item, TrackInfo2.empty());
					}
					return;
				}
				// Self-contained file or progressive download
				this.pendingTrackItem = item;
				final MetadataTask.Callbacks listener = new MetadataTask.Callbacks() {
					@Override
					public final void onTrackInfoReady(final TrackInfo2 info) {
						showTrackInfo(item, info);
					}

					@Override
					public final void onTrackInfoCancelled(final TrackInfo2 info) {
					}
				};
				// Assets are opened by path: with folder "Audio627342/playlist_118" and uri
				// "a.mp3" the path is "Audio627342/playlist_118/a.mp3"; an empty folder leaves the
				// uri as it is.
				if (item.isAsset()) {
					final AssetMetadataTask metadataTaskA = new AssetMetadataTask(listener);
					currentTask = metadataTaskA;
					try {
						String filePath = item.uri;
						final String folderPath = this.playlist != null ? this.playlist.folder : "Audio627342/playlist_118";
						if (folderPath != null && !"".equals(folderPath)) {
							filePath = folderPath + "/" + filePath;
						}
						metadataTaskA.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
					} catch (IOException ioe) {
						ioe.printStackTrace();
						this.currentTask = null;
						this.pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
					}
					return;
				}
				// All other items have their info fetched from the item's address.
				final HtmlTrackInfoTask metadataTaskH = new HtmlTrackInfoTask(listener);
				this.currentTask = metadataTaskH;
				metadataTaskH.execute(new String[]{item.uri});
				break;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Both the success and the error broadcast are received and ignored.
			if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// mustSync is computed before playlist is replaced: it is true when a service exists
			// and has either no list or one with the same id as the old playlist.
			if ("com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service unless it plays another one
				boolean mustSync = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// The manager holds the loaded list in a static field; the user's stored repeat
				// and shuffle modes override the ones loaded with it.
				Playlist resourcePlaylist = Audio627342_PlaylistManager.getCurrentPlaylist();
				if (resourcePlaylist != null) {
					playlist = resourcePlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The list is saved again at once, and after that the service gets it when
					// mustSync allows.
					savePlaylist();
					if (mustSync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// Start blinking current position
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Always expand if list could not be loaded
				expandPlaylist();
			} else if ("com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same steps as for a loaded list, except that no save is needed here because
				// the expand request asked the manager to save the list itself.
				boolean mustSync = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				final Playlist resourcePlaylist = Audio627342_PlaylistManager.getCurrentPlaylist();
				if (resourcePlaylist != null) {
					playlist = resourcePlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (mustSync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusStr = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException if the status is not a
					// PlaylistStatus name; only ERROR_EXPANDING has an effect, which is to stop
					// the refresh progress.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handle received broadcasts
			final String action = intent.getAction();
			// Every broadcast is ignored while the service plays another list.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
				intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
				// A missing or unknown state string makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing shows the new title and the pause button and resets the time to
					// "0:00" before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// Stop blinking if necessary
						showCurrentTime();
						// Restore to start at pos 0
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the time and clears the title, unless the title already shows
					// the no_track placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						// Stop blinking if necessary
						showCurrentTime();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						// Stop blinking if necessary
						showCurrentTime();
						break;
					// Paused shows the play button and starts the time blinking, which the
					// Preparing, Stopped and Playing states stop again.
					case Paused:
						updatePlayPauseButtons(false);
						// Start blinking
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				// After any state change the rows are redrawn, so the row states follow the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while the service is stopped, a
				// real title already on screen is cleared instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
				if (message != null) {
					// An error message from the service replaces the title.
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Posted by updatePlaybackUi; each run reads the position, with -1 shown as "0:00", and posts
	 * itself again after 1000 ms only while the service is still playing, so the loop ends on
	 * pause or stop.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					seekBar.setProgress(position);
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					// Repeat every second
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private boolean hasCachedFile(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// file at the service's path for the name must exist.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemFilePath(fileName)).exists();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627342.PlaylistManager.action.SAVE", null,
				this, Audio627342_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627342_playlist.json");
		// The manager reads the list to save from its static field, so it is set before the SAVE
		// request starts; the PLAYLIST_SAVED broadcast is ignored.
		Audio627342_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			int color;
			// SEQUENTIAL sets the shuffle icon in the inactive color; SHUFFLE keeps the current
			// icon and tints it with the active color.
			switch (mode) {
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
}
