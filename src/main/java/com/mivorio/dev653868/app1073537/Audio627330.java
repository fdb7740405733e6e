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

public class Audio627330 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one helper serves every instance of this activity; here only isParentReachable
	 * calls it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Vertical scroll of the track info dialog's description. It is read from the live view in
	 * onSaveInstanceState, restored from the bundle, and reapplied by onPrepareDialog after
	 * layout.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog rows. showTrackInfo fills them, onPrepareDialog shows each
	 * row only when its string is non-empty, and onSaveInstanceState keeps them so a recreated
	 * activity can show the same dialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose metadata is being fetched. It is set before showDialog(DIALOG_PROGRESS) so
	 * onPrepareDialog knows what to query, and cleared when a result arrives, the fetch fails, or
	 * the progress dialog is cancelled. It is saved as a Parcelable, so a restored activity treats
	 * the fetch as still pending.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Set when a non-configuration instance is retained, and cleared again in onPause.
	 */
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when startRefreshAnimation runs before the menu exists. onCreateOptionsMenu then starts
	 * the animation once refreshItem is found, and the flag is saved in the instance state.
	 */
	private boolean refreshPending;
	private MenuItem refreshItem;
	/**
	 * True from the moment the info dialog is shown until it is dismissed with OK or cancelled. It
	 * is saved so a recreated activity prepares the dialog again.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	private TextView currentTimeView, totalTimeView, titleView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private String statusText;
	/**
	 * While playback is paused, this timer toggles the current-time view on each tick and flips
	 * blinkOn after every change. resetBlink stops it and leaves the view visible. Ticks that come
	 * before the view has been looked up do nothing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = ! blinkOn;
			}
		}
	});
	/**
	 * Asks for track 0 to start once both the playlist and the player service exist. refreshList
	 * and playerConnection consume it, and onCreate resets it to false.
	 */
	private boolean pendingStart;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It is read
	 * only on a fresh launch and cleared after refreshList or playerConnection acts on it, so a
	 * rotation does not restart playback.
	 */
	private int autoPlayTrack = -1;
	private CacheSession cacheSession;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private static boolean defaultFlag = true;
    /**
     * Listens for playlist manager results. Unlike the other receivers, it stays registered from
     * its first registration in onStart until onDestroy.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the track arrays need expanding, so the playlist comes through the manager
	 * service. It also makes onStop save the list and onRestart refresh ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; saved across recreation.
	 */
	private boolean needsRefreshAction;
	/**
	 * Uri compared by isNewTrackHtml: a live stream's metadata is fetched only when its uri
	 * differs from this value. Because the field is volatile, a write made on another thread is
	 * seen here without locking. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

    /**
     * Resource id of the app name, looked up once in onCreate and used for the share text
     * fallback.
     */
    int appIconId = -1;
	/**
	 * playerBindRequested blocks a second bindService while the first one has not yet connected.
	 * onStop clears both flags after unbinding.
	 */
	private boolean playerBound = false, playerBindRequested = false;
	/**
	 * Pending grant request for setting a system sound. pendingRequest holds code 1, 2 or 3 for
	 * ringtone, notification or alarm. pendingType holds the playlist index of the chosen track,
	 * despite its name. Both are -1 when nothing is pending, and both are cleared once the request
	 * is answered or refused.
	 */
	private int pendingRequest = -1;
	private int pendingType = -1;

	/**
	 * Set by cacheConnection. Cache actions go to it directly when it is present, and fall back to
	 * a started-service intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Playlist shown in the list. After the player connects, this may become the very object the
	 * service holds, so changes to it reach the service too.
	 */
	private Playlist playlist;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	private int toolbarColor;
	/**
	 * Starting colours, replaced when applyThemeColors derives them from the toolbar theme.
	 * primaryColor tints active controls, and secondaryColor tints the idle shuffle and repeat
	 * indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Bound player service, set by playerConnection and cleared only in onDestroy.
	 */
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Reread from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Switches for the long-press menu. Each decides whether its entry is added in
	 * onCreateItemContextMenu and whether onContextItemSelected acts on it. showShareAction
	 * chooses between the toolbar share action and removing it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Scrolls to the "listIndex" that saveListPosition stored in this activity's own preferences,
	 * or to row 0 when none is stored. refreshList calls it each time it sets or updates the
	 * adapter.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, together with the playlist's player state name and
	 * current index, so the list can reopen at the same place. It runs on pause and before a
	 * refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example on an empty list, and 0 is stored instead.
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor preferenceEditor = prefs.edit();
				if (preferenceEditor != null) {
					preferenceEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						preferenceEditor.putString("playerState", playlist.playerState.name());
						preferenceEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					preferenceEditor.commit();
				}
			}
		}
	}

	/**
	 * Applies a repeat mode everywhere it is kept: the player service, the local playlist, the
	 * indicator icon and the "REPEAT_MODE" key in the file from getPrefs. A toast appears only for
	 * a non-empty message, so menu selections, which pass null, stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor preferenceEditor = prefs.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString("REPEAT_MODE", mode.name());
				preferenceEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Picks the drawable and tint for the repeat indicator. OFF shows the plain icon in
	 * secondaryColor. ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in
	 * primaryColor. The tint applied after the switch replaces any filter set inside it.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorId = secondaryColor;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = secondaryColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorId = primaryColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorId = primaryColor;
					break;

				// Any other mode gets the plain icon in secondaryColor and returns before the
				// shared tint step.
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the shuffle mode on the local playlist and on the service's playlist, reshuffling each
	 * when the mode is SHUFFLE, then updates the icon and saves the mode under "PLAYLIST_MODE".
	 * The service list is reshuffled only when its order differs from the local one. Once
	 * playerConnection has made both fields refer to the same object, the first shuffle has
	 * already reordered it, hasSameOrder returns true, and the second shuffle is skipped.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			boolean needsShuffle = mode == Playlist.ShuffleMode.SHUFFLE;
			if (needsShuffle) {
				if (playlist != null) {
					needsShuffle = ! servicePlaylist.hasSameOrder(playlist);
				}
			}
			if (needsShuffle) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor preferenceEditor = prefs.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString("PLAYLIST_MODE", mode.name());
				preferenceEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle drawable and tints it secondaryColor. SHUFFLE keeps the
	 * current drawable and tints it primaryColor, so the active mode stands out.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int colorId = secondaryColor;
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = secondaryColor;
					break;

				case SHUFFLE:
					colorId = primaryColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Polls the service once a second while it plays. Each run shows the position on the seek bar
	 * and as text, then reposts itself only if the service is still playing, so a pause or stop
	 * ends the loop. A position of -1 means none is known: the bar is given -1 and the text shows
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * statusText is kept even when the view cannot be found, because it is saved in the instance
	 * state and compared with the no_track text elsewhere. The view is looked up again whenever
	 * the cached one has been cleared, as onStop and playTrack do.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Looks the view up lazily, since it may have been cleared or not yet inflated.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * A blink tick may have left the time hidden, so after stopping the timer the view is made
	 * visible again. Nothing happens before the view is cached.
	 */
	private void resetBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows pause while playing and play otherwise. Playing counts only when the service holds
	 * this activity's playlist, so playback of another list leaves the play button shown here.
	 */
	private void setPlayingControls(boolean playing) {
		playing = playing && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
	
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Builds share text for one item. With a title, the result is the title plus a bracketed list
     * of the non-empty album, artist and year fields, in that order. For example, title "Song",
     * album "Live", an empty artist and year "1999" give "Song (Live, 1999)". Remote items add a
     * space and their uri. Without a title the uri alone is used, and a null item gives empty
     * text. The text is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;

            if (hasTitle) {
                String albumOrShow = item.album;
                String artistOrNetwork = item.artist;
                // The item's year field fills the third slot, under the local name shoutcast.
                String shoutcast = item.year;

                boolean hasAlbum = albumOrShow != null && albumOrShow.length() > 0;
                boolean hasArtist = artistOrNetwork != null && artistOrNetwork.length() > 0;
                boolean hasShoutcastTitle = shoutcast != null && shoutcast.length() > 0;

                text = title;
                if (hasAlbum || hasArtist || hasShoutcastTitle) {
                    text += " (";
                    if (hasAlbum) {
                        text += albumOrShow;
                        if (hasArtist) {
                            text += ", " + artistOrNetwork;
                        }
                        if (hasShoutcastTitle) {
                            text += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        text += artistOrNetwork;
                        if (hasShoutcastTitle) {
                            text += ", " + shoutcast;
                        }
                    } else if (hasShoutcastTitle) {
                        text += shoutcast;
                    }
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String fileName = item.uri;
                boolean hasFileName = fileName != null && fileName.length() > 0;

                if (hasFileName) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
	 * template with this activity's name, id and saved modes goes to the manager's static
	 * setCurrentPlaylist before the EXPAND intent is started. The intent names the arrays and the
	 * JSON file to save to after expanding. The result returns as PLAYLIST_EXPANDED, or as ERROR
	 * with status ERROR_EXPANDING, and both stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627330_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander;
        playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.name = "Audio627330/playlist_102";
		playlistExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
		Audio627330_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627330_track_files);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627330_track_titles);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627330_track_descriptions);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627330_track_types);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627330_playlist.json");
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or hands it the current playlist, restores the scroll
	 * position, then acts on a pending start. A start goes ahead when the service is stopped, or
	 * when it is paused on a different playlist. Since || binds looser than &&, a pause on this
	 * same playlist is left alone. For example, autoPlayTrack 2 with the service stopped plays
	 * track 2 and resets autoPlayTrack to -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio627330));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Without a playlist or a bound service the pending start is kept, so playerConnection can
		// act on it once the service connects.
		if (playlist == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
		if (this.autoPlayTrack >= 0) {
			boolean theSame = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && ! theSame) {
				playTrack(this.autoPlayTrack);
			}
			this.autoPlayTrack = -1;
		} else if (pendingStart) {
			boolean theSame = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && ! theSame) {
				playTrack(0);
			}
		} else {
			// Nothing is pending, so pendingStart is left as it is.
			return;
		}
		// Reached only after one of the two start branches, whether or not a start actually
		// happened.
		pendingStart = false;
	}

	/**
	 * True only when the player is bound and its playlist is this activity's playlist by
	 * isSamePlaylist. Most UI updates and service commands below are guarded by it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Reads "REPEAT_MODE" from the shared file, defaulting to OFF when the key is absent. valueOf
	 * throws IllegalArgumentException for a stored string that names no constant. The result is
	 * null only when getPrefs returns null; only then does getRepeatMode fall back to the
	 * playlist, then the service, and finally OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode savedValue = getSavedRepeatMode();

		if (savedValue != null) {
			return savedValue;
		}

		if (playlist != null) {
			return playlist.repeatMode;
		}

		if (audioService != null) {
			return audioService.getRepeatMode();
		}

		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Same pattern for "PLAYLIST_MODE", with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	/**
	 * Named file for the repeat and shuffle modes, separate from the getPreferences file that
	 * holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode savedValue = getSavedShuffleMode();

		if (savedValue != null) {
			return savedValue;
		}

		if (playlist != null) {
			return playlist.shuffleMode;
		}

		if (audioService != null) {
			return audioService.getShuffleMode();
		}

		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Second step of setting a system sound: makes sure external storage may be written, then
	 * applies the track. The request code and track index are stored first so an asynchronous
	 * answer can find them. Without the grant, the system request uses the same code and
	 * onRequestPermissionsResult finishes the job. With the grant, codes 1, 2 and 3 map at once to
	 * the ringtone, notification and alarm types.
	 */
	private void requestRingtonePermission(int requestCode, int ringtoneType) {
		pendingRequest = requestCode;
		pendingType = ringtoneType;

        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The rationale call returns true after an earlier refusal, so the reason is explained
			// in a confirm dialog before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirm(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio627330.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequest);
								break;

							// Any answer but OK drops the pending request, including the negative
							// button that showConfirm wires to this same listener.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequest = -1;
								pendingType = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingType = -1;
					}
				}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					applyRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					applyRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					applyRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// The request has been served, so nothing remains pending.
			pendingRequest = -1;
			pendingType = -1;
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setter and asks it to write the
	 * JSON file. onStop and a completed load call this.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.action.SAVE", null, this, Audio627330_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627330_playlist.json");
		Audio627330_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml. While lastBadHtml is null, any
	 * non-null uri counts as new.
	 */
	private boolean isNewTrackHtml(String html) {
		return html != null && ! html.equals(lastBadHtml);
	}

	/**
	 * Final step of a metadata fetch. It is called from a task callback, or with null info when an
	 * asset cannot be opened. The task fields are cleared at once. The rest runs on handler's
	 * thread, where the progress dialog is removed, the dialog fields are composed, and the info
	 * dialog is shown. Artist, album and year are blanked, so onPrepareDialog shows only title,
	 * server status and description.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					String shoutcast;
					// empty() is compared by reference, so only that exact object counts as no
					// data.
					if (info != null && info != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");
						// With a song title, the dialog title reads item title, a blank line, then
						// the song title. For example, "Radio" and "Tune" give "Radio", two line
						// separators, then "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine
                                    + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds one line each for online or offline status (a non-zero status
						// means online), current and unique listeners, peak listeners, maximum
						// listeners and bitrate, joined with the platform line separator.
						shoutcast = getString((info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline))
								+ newLine
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate,
								info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * One Toast is reused, so rapid toggles replace the visible message instead of queueing
	 * several toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * True when the device reports a phone radio, and also when no TelephonyManager is available.
	 * Without a radio the ringtone entry is hidden and refused.
	 */
	private boolean isCellular() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE );
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState);
		return mounted;
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * On API 23 and up, setting a system sound needs the write-settings grant; the result comes
	 * back in onActivityResult with RESULT_REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(final int activityRequestCode, final int ringtoneType) {
		pendingRequest = activityRequestCode;
		pendingType = ringtoneType;

		// The settings screen returns through onActivityResult, which rechecks the grant and
		// continues with requestRingtonePermission.
		showConfirm(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the
								// write-settings page for the named package.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "com.mivorio.dev653868.app1073537"));
								startActivityForResult(intent, RESULT_REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequest = -1;
								pendingType = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingType = -1;
					}
				}
		);
	}

	/**
	 * The same listener receives both OK and Cancel and tells them apart by its which argument.
	 * cancelAction covers dismissal by the back button or a touch outside.
	 */
	private void showConfirm(String message, DialogInterface.OnClickListener okAction, DialogInterface.OnCancelListener cancelAction) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okAction)
				.setNegativeButton(android.R.string.cancel, okAction)
                .setOnCancelListener(cancelAction)
				.create()
				.show();
	}

	/**
	 * Collapsing the action view ends the refresh animation. refreshPending is cleared too, so a
	 * later menu creation does not restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * When the menu is not yet created, the request is remembered and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label for the error toasts. Any other value
	 * throws IllegalArgumentException; the callers here pass only the three constants.
	 */
	private String getTypeName(int type) {
		int id = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream and, for ringtones only, the device has a phone. Each failure
	 * shows its own long toast. Otherwise SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void applyRingtone(int position, int type) {
		if (! isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (this.playlist != null) {
			AudioItem item = null;
			if (this.playlist.isValidIndex(position)) {
				item = this.playlist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG)
							.show();
					return;
				}

				if (! isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Moves the playlist cursor to the index. When the adapter yields an item and the player is
	 * bound, it hands the playlist to the service and starts it with a play action carrying
	 * TRACK_INDEX. titleView is cleared so the next title change looks the view up again. If the
	 * binding has not connected, a bind is requested and playerConnection refreshes the controls;
	 * otherwise they are refreshed now.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
				startService(intent);
				titleView = null;

				if (! playerBound) {
					playerBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerState();
				}
			}
		}
	}

	/**
	 * Redraws the player controls from the service. The seek bar is looked up each time, since
	 * onStop clears it. When the service is missing or holds another playlist, everything returns
	 * to the idle state and the rows are redrawn. Otherwise the bar is enabled. Once the service
	 * is prepared, the duration, position, title and times are shown, and polling begins if it
	 * plays.
	 */
	private void updatePlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || ! isPlaylistActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayingControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(this.getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when none is shown or it still
					// reads no_track. Text set by a broadcast, such as an error message, is
					// therefore not overwritten.
					if (titleView == null || statusText == null
                            || statusText.equals(this.getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on each update.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out the calls made by setProgress during polling, so
						// only a drag seeks. The dragged time is shown even while the service
						// holds another playlist, but no seek is sent then.
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
	
				setPlayingControls(audioService.isPlaying());
			}
		}
	}

	/**
	 * Builds "audio_event".
	 */
	private static String getEventName() {
		return ("Audio" + "_event").toLowerCase();
	}

	/**
	 * Restores the dialog fields, title, refresh flags and scroll offset from the bundle. Returns
	 * true when the info dialog was showing or a fetch was under way, which makes onCreate ask the
	 * manager for a playlist with a maximum age of zero.
	 */
	private boolean restoreSavedState(Bundle savedState) {
		boolean trackInfoPending = false;
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		return trackInfoPending;
	}

	/**
	 * Chooses the control colours and tints the views. A toolbarColor of -1 means primaryColor is
	 * derived from the text colour of the theme named by the toolbar_theme attribute; if that
	 * attribute is missing, primaryColor stays unchanged. secondaryColor starts equal to
	 * primaryColor and becomes the theme's secondary text colour when the theme exists. Play,
	 * pause, prev, next, title and both times use primaryColor, while shuffle and repeat use
	 * secondaryColor until their update methods tint them.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
                final Context popupContext = ThemeUtils.createThemedContext(this, themeId);
                toolbarColor = ThemeUtils.getTextColor(popupContext);
                primaryColor = toolbarColor;
            }
		} else {
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			final Context popupContext = ThemeUtils.createThemedContext(this, themeId);
			secondaryColor = ThemeUtils.getSecondaryTextColor(popupContext, primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView copyright = (TextView) findViewById(R.id.track_title);
		if (copyright != null) {
			copyright.setTextColor(primaryColor);
		}
		copyright = (TextView) findViewById(R.id.time_current);
		if (copyright != null) {
			copyright.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		copyright = (TextView) findViewById(R.id.time_total);
		if (copyright != null) {
			copyright.setTextColor(primaryColor);
		}
	}

	// Moves the service to the given playlist, keeping the current track where the lists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list already matches the local one, its cursor stays as it
				// is, and only the state and list are handed over below.
				if (! servicePlaylist.matches(playlist)) {
					// A different playlist in the service is left in place, and the method returns
					// before any hand-over.
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the service's index when it still points at the item being played.
					// Otherwise the playing item is looked up in the new list, first as an item,
					// then by uri. For example, the service plays "b.mp3", index 3 no longer holds
					// it, and the new list has it at index 1, so the new list's cursor becomes 1.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || ! AudioItem.areSame(
							servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's cursor unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public Audio627330() {
	}

	/**
	 * Background pass that reconciles cache records with the files on disk and with the player,
	 * for every playlist item, and returns whether any record changed. The activity field must be
	 * set before execute, as cacheConnection does. The loops check isCancelled, so onStop's cancel
	 * ends the pass early. onPostExecute redraws the rows only after a change.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio627330 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Boolean changed = false;
			Playlist playlist = activity.playlist;
			int i, count;
			// With no playlist or no bound cache service, nothing is checked and false is
			// returned.
			if (playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				return changed;
			}

			// A file counts as present only when isCacheAvailable returns true. When it returns
			// false, every complete item is marked incomplete and every DOWNLOADED item is reset
			// to NONE.
			boolean autoDeleteOldFiles = CacheSettings.isCacheAvailable();
			boolean autoResumeDownloads = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				boolean newerResult = playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service holds another playlist, AudioItem.empty() is used as the
				// current item, so that no row matches it.
				AudioItem currentItem = newerResult ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
				count = playlist.size();
				for (i = 0; i < count && ! isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String uniqueId = item.uri;
						boolean currentTrack = item.isSameAs(currentItem);
						boolean exists;
						if (activity.audioCacheService.hasItem(uniqueId)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uniqueId);
							// A complete record whose file is gone loses its complete mark.
							if (cacheItem.complete) {
								exists = autoDeleteOldFiles && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists();
								if (! exists) {
									activity.audioCacheService.setItemComplete(uniqueId, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								exists = autoDeleteOldFiles && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists();
								if (exists) {
									activity.audioCacheService.setItemComplete(uniqueId, true);
								} else {
									activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState ls = cacheItem.state;
							// QUEUED records resume when auto-download is on and the item is
							// cacheable and not a live stream. PLAYING or STREAMING marks left on
							// a track that is not the service's current one become STOPPED.
							if (autoResumeDownloads && ls == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable()) {
									if (! item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
							} else if (ls == CacheItem.CacheState.PLAYING || ls == CacheItem.CacheState.STREAMING) {
								if (! newerResult || ! currentTrack) {
									activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track of the active list gets STREAMING, PLAYING or PAUSED
						// from the live player state, whether or not it has a cache record, and
						// this counts as a change.
						if (newerResult && currentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without a bound player only the file checks run; no play-state marks are set or
				// cleared.
				count = playlist.size();
				for (i = 0; i < count && ! isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String uniqueId = item.uri;
						if (activity.audioCacheService.hasItem(uniqueId)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uniqueId);
							if (cacheItem.complete) {
								boolean exists = autoDeleteOldFiles && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists();
								if (! exists) {
									activity.audioCacheService.setItemComplete(uniqueId, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = autoDeleteOldFiles && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists();
								if (exists) {
									activity.audioCacheService.setItemComplete(uniqueId, true);
								} else {
									activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// The boxed result unboxes here. A cancelled pass or an unchanged cache leaves the
			// list alone.
			Boolean changed = (Boolean) result;
			if (! isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio627330_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    /**
     * Ids for activity-managed dialogs: onCreateDialog builds each dialog once, and
     * onPrepareDialog runs before every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

	/**
	 * The info dialog inflates its view once and keeps it in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; OK and cancel both clear showingTrackInfo. The progress dialog is
	 * indeterminate. Cancelling it cancels the task and removes the dialog, so the next showDialog
	 * builds and prepares a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return progressDialog;
		}

        return super.onCreateDialog(id);
    }

	/**
	 * Fills the info dialog from the stored fields, or starts the fetch behind the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							// An empty title falls back to track_has_no_title.
							titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
									: this.getString(R.string.track_has_no_title));
						}
                        // Each optional section has a heading, a divider line and a text view, and
                        // all three are shown only when the field has text. The same pattern
                        // repeats for album, year, server status and description.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        titleTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
                            if (titleTextView != null) {
                                titleTextView.setText(trackInfoArtist);
                                titleTextView.setVisibility(View.VISIBLE);
                            }
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
                            if (titleTextView != null) {
                                titleTextView.setVisibility(View.GONE);
                            }
						}
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        titleTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (titleTextView != null) {
                                titleTextView.setText(trackInfoAlbum);
                                titleTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (titleTextView != null) {
                                titleTextView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        titleTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (titleTextView != null) {
                                titleTextView.setText(trackInfoYear);
                                titleTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (titleTextView != null) {
                                titleTextView.setVisibility(View.GONE);
                            }
                        }
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
                        titleTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (titleTextView != null) {
								titleTextView.setText(trackInfoShoutcast);
								titleTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (titleTextView != null) {
								titleTextView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
                        titleTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (titleTextView != null) {
								titleTextView.setText(trackInfoDescription);
								titleTextView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posting waits until the view is laid out, so the saved
									// scroll offset can be reached.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (titleTextView != null) {
								titleTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			// Starts the fetch for gettingTrackInfo. Each path that has an item ends in
			// showTrackInfo, which removes this dialog and opens the info dialog.
			case DIALOG_PROGRESS:
				final AudioItem item = gettingTrackInfo;
				if (item != null) {
					// A live stream is queried only when its uri is new by isNewTrackHtml.
					// Otherwise the empty TrackInfo2 shows the title and description without
					// server lines.
					if (item.type.isLiveStream()) {
						String trackFile = item.uri;
						if (isNewTrackHtml(trackFile)) {
							gettingTrackInfo = item;
							final MetadataTask.Callbacks callback = new MetadataTask.Callbacks() {
								@Override
								public void onTrackInfoReady(TrackInfo2 info) {
									showTrackInfo(item, info);
								}
							};
							trackInfoTask = new ShoutcastInfoTask(callback);
							trackInfoTask.execute(new String[] {trackFile});
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						gettingTrackInfo = item;
						final MetadataTask.Callbacks metadataCallback = new MetadataTask.Callbacks() {
							@Override
							public void onTrackInfoReady(TrackInfo2 info) {
								showTrackInfo(item, info);
							}
						};

						// Bundled assets are read through a file descriptor opened on folder/uri.
						// The folder is "Audio627330/playlist_102" when there is no playlist, so
						// uri "a.mp3" becomes "Audio627330/playlist_102/a.mp3". An empty or null
						// folder leaves the uri as it is.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(metadataCallback);
							this.trackInfoTask = task;
							try {
								String trackFile = item.uri;
								String folder = playlist != null ? playlist.folder : "Audio627330/playlist_102";
								String fullName = trackFile;
								if (folder != null && ! "".equals(folder)) {
									fullName = folder + "/" + trackFile;
								}
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(fullName)});
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						} else {
							// Other items are passed by uri to HtmlTrackInfoTask.
							HtmlTrackInfoTask task = new HtmlTrackInfoTask(metadataCallback);
							this.trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				} else {
					// With no item to query, a posted runnable removes the dialog after the
					// current showing has finished.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * A real toolbar colour also becomes the background of the controls bar. popupColor, which may
	 * be -1, goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int popupColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playControls != null) {
				playControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(popupColor);
	}

	/**
	 * Codes 1 to 3 answer requestRingtonePermission. On a grant, the track index stored in
	 * pendingType is applied with the matching type; a refusal does nothing more. The pending
	 * fields are cleared for every code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyRingtone(pendingType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequest = -1;
		pendingType = -1;
	}

	/**
	 * The menu item's id is the playlist index, and its group picks the action; an id of -1 goes
	 * to super. Groups 1 to 4 and 6 come from onCreateItemContextMenu, and groups 11 to 19 act on
	 * downloads and playback. Each handled group returns true, even when its checks let nothing
	 * happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					// Setting a system sound passes through up to two grants: write-settings first
					// on API 23 and later, then storage in requestRingtonePermission, then
					// applyRingtone. Groups 2 and 3 follow the same path with their own codes.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, id);
						} else {
							requestWriteSettings(1, id);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, id);
						} else {
							requestWriteSettings(2, id);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, id);
						} else {
							requestWriteSettings(3, id);
						}
					}
					break;
				// Share text comes from buildListeningText for the item at this index and is sent
				// in a plain-text ACTION_SEND intent.
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(id);
							if (audioItem != null) {
								String shareText = buildListeningText(audioItem);
								if (shareText.length() == 0) {
									shareText = this.getString(R.string.listening_to,
                                            AppIconHelper.getAppName(this,
                                                    Audio627330.this.appIconId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								int stringId = R.string.error_could_not_get_selected_item;
                                final Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
                                toast.show();
							}
						} else {
							int stringId = R.string.error_no_playlist;
                            final Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
                            toast.show();
						}
						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
				// Storing the item and showing the progress dialog starts the fetch, because
				// onPrepareDialog reads gettingTrackInfo.
				case 6:
					if (this.playlist != null) {
						AudioItem theItem = this.playlist.getItem(id);
						if (theItem != null) {
							gettingTrackInfo = theItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				// Download and play. A PendingIntent that plays this index goes to the cache
				// service as the autoplay target. It carries the playlist id, the manager prefix,
				// the title, and a second PendingIntent that loads the saved playlist file. Each
				// PendingIntent takes a fresh request code from IdGenerator, because
				// PendingIntents that differ only in extras would otherwise match an existing one
				// and keep its old extras. Without a bound cache service, the same request goes
				// out as a DOWNLOAD intent.
				case 11:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							if (audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
								final int requestCode = IdGenerator.next();
								final Playlist playlist = this.playlist;
								final String trackTitle = audioItem.title;
								final Intent playIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", id);
								playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627330_PlaylistManager.getActionPrefix());
								if (trackTitle != null && ! trackTitle.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", trackTitle);
								}

								Intent loadIntent = Audio627330_PlaylistManager.createLoadIntent(this, "Audio627330_playlist.json");
								playIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Queues a download without autoplay, either directly or through a DOWNLOAD
				// intent.
				case 12:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							if (audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if (this.playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = this.playlist.getItem(id);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				// Both groups play the track at this index.
				case 14:
				case 15:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause goes to the service only when this index is the current track of the
				// playlist it holds. Group 17 does the same with stop.
				case 16:
					if (this.audioService != null) {
                        boolean inList = false;
						if (this.playlist != null) {
							inList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
							inList = inList && this.playlist.isCurrentIndex(id);
						}
						if (inList) {
                            this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (this.audioService != null) {
                        boolean inList = false;
                        if (this.playlist != null) {
                            inList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            inList = inList && this.playlist.isCurrentIndex(id);
                        }
						if (inList) {
                            this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Rewind. For the current track of the active list, the player seeks to 0. In both
				// cases the stored progress for the item's uri is reset when the cache service is
				// bound, and the rows are redrawn after either change.
				case 18:
					if (this.audioService != null && this.playlist != null) {
                        boolean inList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        inList = inList && this.playlist.isCurrentIndex(id);
                        boolean updateList = false;
						if (inList) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(
                                        this.playlist.getItemUri(id), 0);
                            }
                            updateList = true;
						} else {
							if (this.audioCacheService != null) {
								this.audioCacheService.setItemProgress(this.playlist
										.getItemUri(id), 0);
								updateList = true;
							}
						}
                        if (updateList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
					}
					break;
				// Deletes the cached copy, either directly or through a DELETE intent.
				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
								startService(downloadIntent);
							}
						}
					}
					break;
                default:
                    return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen and picks where the playlist comes from. The controls stub is inflated
	 * first, so the buttons found next exist. Then come the list, the saved state and, on a fresh
	 * launch only, the AutoPlayTrack extra. If the manager is not busy, an expandable playlist is
	 * requested with LOAD and any other is built at once from the resource arrays. If the manager
	 * is busy, only the flags are set, and the refresh animation runs if an expansion is in
	 * progress. Theme colours are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio627330_activity_title);

		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of one given
			// by the stub.
			controlsView.setInflatedId(View.NO_ID);
			View innerView = controlsView.inflate();
			if (innerView == null) {
				controlsView.setVisibility(View.GONE);
			}
		}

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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appIconId == -1) {
            this.appIconId = AppIconHelper.getAppNameResId(this);
        }

		boolean trackInfoPending = restoreSavedState(savedInstanceState);

		Intent launchIntent = getIntent();
		// The extra is read only without saved state, so a recreated activity does not start the
		// track again.
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		this.pendingStart = false;
		if (! Audio627330_PlaylistManager.isLoading(this)) {
			Playlist.PlaylistExpander playlistExpander;
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio627330_track_types,
					R.array.Audio627330_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;
                // The LOAD request carries a maximum age of 86400000 ms (24 hours), or 0 when the
                // info dialog was showing or pending.
                long ageToleranceInMilliseconds = ! showingTrackInfo && ! trackInfoPending ? 86400000L : 0L;

				Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.action.LOAD", null, this, Audio627330_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627330_playlist.json");
				intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", ageToleranceInMilliseconds);
				startService(intent);
			} else {
                // A playlist with no expandable tracks is built in place with the saved shuffle
                // and repeat modes and shown at once.
                playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.name = "Audio627330/playlist_102";
				playlistExpander = playlistExpander.addTracks(this,
						R.array.Audio627330_track_files,
						R.array.Audio627330_track_titles,
						R.array.Audio627330_track_descriptions,
						R.array.Audio627330_track_types);
				playlistExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.id = this.getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// While the manager is already loading, the expandable flags are computed only on a
			// fresh launch, since a recreation restores them from the bundle.
			if (savedInstanceState == null) {
				needsRefreshAction = Playlist.isExpandable(this,
						R.array.Audio627330_track_types,
						R.array.Audio627330_track_files);
				playlistExpandable = needsRefreshAction;
			}
			if (Audio627330_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * The share item is forced into the toolbar with its icon, or removed when showShareAction is
	 * false. The refresh item is kept only when a refresh is possible, and an animation requested
	 * before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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
		
		if (needsRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
            menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the current shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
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
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the toolbar actions: handled items return true, and the rest go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
			case R.id.share: {
				String shareText = "";
				// A prepared service supplies the text, with the uri appended for remote items.
				// Otherwise the local playlist's current item is described. With neither, the app
				// name is shared in the listening_to text.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += audioItem.uri;
						}
					}
				} else {
					if (playlist != null) {
						int currentTrackIndex = playlist.getCurrentIndex();
						if (currentTrackIndex != -1) {
                            shareText = buildListeningText(playlist.getCurrentItem());
						}
					}
				}
				if (shareText.length() == 0) {
					String appName = AppIconHelper.getAppName(this,
                            Audio627330.this.appIconId);
					shareText = this.getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			// The shuffle cases leave handled false, so the selection also reaches super.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat choices are applied only when a playlist exists.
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

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// The scroll position is saved before expanding, so refreshList can restore it once
			// the new list arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	/**
	 * Ads refresh on restart only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels a running metadata task and unregisters the playlist receiver, the only receiver
	 * kept past onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		if (this.playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Request code for the write-settings screen started by requestWriteSettings.
	 */
	private static final int RESULT_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * On return from the write-settings screen, the grant is checked with canWriteSettings rather
	 * than with resultCode. When the grant holds and a request is pending, the storage permission
	 * step continues; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case RESULT_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequest != -1 && pendingType != -1) {
						requestRingtonePermission(pendingRequest, pendingType);
					}
				} else {
					pendingRequest = -1;
					pendingType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position each time the activity leaves the foreground.
		this.saveListPosition();
		this.retaining = false;
	}

	/**
	 * The service receivers and the player binding are released here and rebuilt in onStart, so
	 * their broadcasts reach this activity only while it is visible. The playlist receiver stays
	 * until onDestroy, so a result that comes while the screen is away is not lost.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is written back on every stop, unless the manager is already
		// saving.
		if (this.playlistExpandable) {
            if (! Audio627330_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
		}
        // The cache pass is cancelled because the cache binding is released just below.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
		// Both bind flags are cleared, so onStart binds the player again.
		if (this.playerBound) {
			this.unbindService(this.playerConnection);
            this.playerBound = false;
            this.playerBindRequested = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
		// Views are cleared so the next lookup finds the current ones.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is reread on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the player only when no binding is connected or in flight. The connection callback
		// sets audioService and refreshes the screen.
		if (! playerBound && ! playerBindRequested) {
			playerBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so unbinding in onStop does not by itself
		// end it.
		if (! this.cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
			this.startService(cacheIntent);
			this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
        // The player receiver listens on the local broadcast manager for state, now-playing text,
        // position, track and error broadcasts.
        if (this.audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        // The ringtone receiver listens for the SetRingtoneService success and error broadcasts.
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        // Registered only once, since onStop leaves this receiver in place.
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes the controls at once; playerConnection refreshes them again once the service
        // connects.
        updatePlayerState();
	}

	/**
	 * Each time the cache service connects, a cache file is selected, this activity's cache file
	 * is merged in, and a new CacheSyncTask is started with this activity attached.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCachedFile("Audio627330_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio627330.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
            // The bound flag is cleared, so the next onStart binds again.
            cacheBound = false;
            cacheSession = null;
		}
	};

	/**
	 * Visibility phase toggled by blinkTimer.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the main
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connection, the service reference is stored, the controls are redrawn, and a paused track
	 * of this playlist starts blinking. Then the playlists are reconciled. An empty service list
	 * receives the local one. A service already holding the same playlist gives its own object to
	 * the activity and the adapter, so both work on one list. Pending starts that refreshList kept
	 * for lack of a service run here, without refreshList's check of the player state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio627330.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			playerBound = true;
			updatePlayerState();

			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
                Playlist servicePlaylist = Audio627330.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingStart = false;
				} else if (pendingStart) {
					playTrack(0);
					pendingStart = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
            Audio627330.this.playerBound = false;
		}
	};

	/**
	 * Play hands the playlist to the service and starts at its current index, or at 0 without a
	 * playlist. Prev and next command the service when it holds this playlist; otherwise they only
	 * move the local cursor and redraw. Shuffle toggles between its two modes. Repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					final Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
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
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					final Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	/**
	 * Saves the dialog fields, flags and title. The scroll offset is read from the live view only
	 * while the info dialog is showing, and the pending item is saved only while a fetch is under
	 * way.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
		}
        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY(); 
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Negative indexes, such as -1, are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row index as its item id and a group number as its action, matching
	 * onContextItemSelected: 6 for track info, 1 ringtone, 2 notification, 3 alarm and 4 share.
	 * The ringtone entry also needs a phone radio. An invalid index leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isCellular()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * Updates the player controls from service broadcasts, and drops every broadcast while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (! isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
                String jsonState = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(jsonState);
                switch (newState) {
                    // Playing redraws everything through updatePlayerState, which also restarts
                    // polling, and stops any blink.
                    case Playing:
                        updatePlayerState();
                        setPlayingControls(true);
                        resetBlink();
                        break;

                    case Paused:
                        setPlayingControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped resets the bar and time, and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayingControls(false);
                        resetBlink();
                        if (statusText != null && ! statusText.equals(
                                Audio627330.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingControls(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }
                // The rows redraw after every state change so each shows the current play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
                boolean emptyTitle = nowPlaying == null || nowPlaying.length() == 0;
                // A non-empty text is blanked while the service is stopped and a real title is
                // shown; an empty text becomes no_track.
                if (! emptyTitle) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && ! statusText.equals(
                                getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio627330.this.getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String message = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    
	/**
	 * Applies the playlist manager's results to the screen and the player.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced, so it compares the service's
                // playlist with the previous local one. A service holding no list, or an older
                // copy of this one, receives the new list below.
                boolean needsServiceSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's list is adopted with the saved modes, handed to the service
                // through syncServicePlaylist, shown, and written back with savePlaylist.
                Playlist theList = Audio627330_PlaylistManager.getCurrentPlaylist();
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (needsServiceSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerState();

                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist that could not be loaded leads to a full expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsServiceSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same handling as a load but without saving, since the expand request already
                // asked for a save. The refresh animation then stops, whether or not a list was
                // delivered.
                Playlist theList = Audio627330_PlaylistManager.getCurrentPlaylist();
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needsServiceSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev653868.app1073537.Audio627330.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect here: it stops the refresh animation. valueOf
                // throws for an unknown status name.
                final String jsonStatus = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
                if (jsonStatus != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(jsonStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Null while unregistered; onStart registers a new one only in that case.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
    
	/**
	 * Registered in onStart and unregistered in onStop, and null in between.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

}
