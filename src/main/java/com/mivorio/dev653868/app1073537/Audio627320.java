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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and context-menu listener. Row taps therefore route into playTrackAt, and
 * long-presses route into onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio627320
	extends MivorioActivity
	implements View.OnClickListener
	, PlaylistAdapter.ItemClickListener
	, PlaylistAdapter.ContextMenuListener
{	
	private static boolean		enabled				= true;

	// statically instantiated
	private static MivorioActivity.ActivityHelper	activityHelper				= new MivorioActivity.ActivityHelper();
	// --------------------------------------------------------------------------------------

	private int							toolbarColor;
	// --------------------------------------------------------------------------------------

	// used to hold this activity status - so that it will be preserved during a rotate, etc.
	private String						statusText;

	// used to fetch track metadata to be shown in track info:
	MetadataTask					metadataTask;
	/**
	 * -1 means not yet resolved. onCreate fills it once from AppIconHelper.getAppNameResId, and
	 * both share paths pass it to getAppName to build default text when no track text is
	 * available.
	 */
	int									fallbackIconRes				= -1;

	/**
	 * Null until playerConnection connects, and set back to null in onDestroy. Binding is
	 * asynchronous, so most uses check for null first.
	 */
	private AudioService				audioService;
	/**
	 * serviceBound works together with bindPending below: onStart binds only when neither flag is
	 * set, so a second bindService is not issued while one is outstanding. onStop clears both
	 * flags.
	 */
	private boolean						serviceBound;
	private AudioServiceReceiver		audioServiceReceiver;
	private SetRingtoneReceiver			setRingtoneReceiver;
	private PlaylistManagerReceiver		playlistManagerReceiver;
	/**
	 * Set when cacheConnection connects. When it is null, the cache actions in
	 * onContextItemSelected start AudioCacheService with an explicit intent instead of calling the
	 * service directly.
	 */
	private AudioCacheService			cacheService;
	private boolean						cacheBound;
	private CacheSession				cacheSession;
	private LocalBroadcastManager		broadcastManager;

	/**
	 * Track whose info the progress dialog (id 3) is fetching. onSaveInstanceState stores it as a
	 * Parcelable only while a lookup is running, and onCreate reads it back.
	 */
	AudioItem							pendingTrack;

	private SeekBar						seekBar;
	private TextView					currentTimeView;
	private TextView					totalTimeView;
	private TextView					titleView;
	private ImageButton					playButton;
	private ImageButton					pauseButton;

	/**
	 * Together with pendingRequestIndex, this carries the sound type (1 ringtone, 2 notification,
	 * 3 alarm) and the playlist position across the asynchronous settings and permission prompts.
	 * A value of -1 in both fields means nothing is pending.
	 */
	private int							pendingRequestType = -1;
	private int							pendingRequestIndex = -1;

	/**
	 * The local track list. It is replaced wholesale when the playlist manager reports a load or
	 * an expansion, and after reconciliation in onServiceConnected it can be the very object the
	 * service holds.
	 */
	private Playlist					playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType					streamMode = PlayerType.STREAM;

	/**
	 * Reused by showToast, so a quick series of mode changes updates one toast's text.
	 */
	private Toast						toast = null;

	/**
	 * Vertical scroll offset of the track-info description. It is captured in onSaveInstanceState,
	 * reapplied in onPrepareDialog, and reset to 0 by each new lookup in showTrackInfo.
	 */
	int									trackInfoScrollY;

	// track info dialog state, preserved across configuration changes
	boolean								showingTrackInfo;
	String								trackInfoTitle;
	String								trackInfoAlbum;
	String								trackInfoArtist;
	String								trackInfoYear;
	/**
	 * Holds the multi-line status block built from TrackInfo2 listener counts and bitrate. It is
	 * empty after a failed lookup, which hides that section of the dialog.
	 */
	String								trackInfoShoutcast;		
	String								trackInfoDescription;

	/**
	 * Inflated only in onCreateDialog(2), so it stays null until the info dialog has first been
	 * created; onPrepareDialog and onSaveInstanceState both check for that.
	 */
	private View 						trackInfoView;

	/**
	 * Starting value only. applyThemeColors replaces it when a toolbar text color is passed in or
	 * the theme resolves one.
	 */
	private int							highlightColor = -536870913;
	/**
	 * applyThemeColors first copies highlightColor into this field and then may replace it with
	 * the theme's secondary text color.
	 */
	private int							dimColor = -536870913;		// dimmed version of above
	/**
	 * True when the track resources need expansion by the playlist manager. It decides between
	 * asynchronous loading and the synchronous build in onCreate, controls whether onStop saves
	 * the list, and controls whether onRestart refreshes ads.
	 */
	private boolean						playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready. It is cleared
	 * after a single attempt, in onServiceConnected or in refreshPlaylistView.
	 */
	private boolean						autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean						configChanging;
	private boolean						bindPending = false;

	/**
	 * URI of the last live stream whose status page could not be used. isNewBadHtml reads it on
	 * the UI thread, while HtmlCallback.setError writes it before posting its work to the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * A new task is created each time the cache service connects, and onStop cancels it.
	 */
	private CacheRefreshTask			cacheRefreshTask;
	
	/**
	 * Remembers a refresh-animation request made before the options menu existed;
	 * onCreateOptionsMenu replays it once the refresh item is found.
	 */
	private boolean						startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. When false, onCreateOptionsMenu removes that
	 * item.
	 */
	private boolean						needRefreshAction;
	
	/**
	 * These feature switches are read when building and handling the context and options menus.
	 * Nothing in this class assigns them after construction.
	 */
	private boolean						ringtoneEnabled = true;
	private boolean						notificationEnabled = true;
	private boolean						alarmEnabled = true;
	private boolean						shareEnabled = true;
	private boolean						showShareAction = true;
	/**
	 * Next visibility the blink callback applies to the elapsed-time label. It flips on every
	 * tick, so the label alternates between shown and hidden.
	 */
	private boolean						timeBlinkOn = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	protected LinearLayoutManager		layoutManager;
	/**
	 * Code in this class casts its adapter to PlaylistAdapter. The adapter is created in
	 * refreshPlaylistView, so it stays null until a playlist is first shown.
	 */
	protected RecyclerView				recycler;

	/**
	 * Recorded once in onCreate. It stays -1 if the window manager returned no display.
	 */
	private int							displayRotation = -1;

	// toggles the current time view while playback is paused
	private BlinkTimer					blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The label is looked up lazily by setCurrentTimeText, so ticks that come before that
			// lookup change nothing.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Null before the menu is created or when the refresh item was removed. In that state, the
	 * animation helpers only set flags.
	 */
	private MenuItem					refreshMenuItem;
	/**
	 * Index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
	 * consumed by whichever of onServiceConnected or refreshPlaylistView first sees both the
	 * playlist and the service.
	 */
	private int autoPlayTrack = -1;

	// Main item click handling (plays track):
	@Override
	public final void onItemClick(int index) {
		if (index < 0)
			return;

		playTrackAt(index);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone needs a phone radio. hasCellularPhone also answers true when no
			// TelephonyManager is available.
			if (ringtoneEnabled && hasCellularPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object is reached through the binder's serviceRef. The get() result is
			// null-checked before the playlist work below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// When the service is paused on this list, the elapsed time starts blinking right away
			// instead of waiting for the next state broadcast.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) 
			{
				// Playlist that was previously loaded into the Service
				Playlist currentPlaylist = audioService.getPlaylist();
				// For example, rotating while a track plays leaves the service holding the same
				// tracks. The local field is then swapped for the service's object and the adapter
				// is pointed at it, so the screen and the service share the current index and
				// shuffle order.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// Use the Service copy if it holds the same tracks as ours
					if (playlist.isSamePlaylist(currentPlaylist)) {	
						playlist = currentPlaylist;
						// startIndex is reset after each setPlaylist call in this class. Here it
						// is paired with setAutoPlay(false) for both reconciliation outcomes.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null) adapter.setPlaylist(currentPlaylist);
					}
				} 
				// No playlist was loaded into the Service
				else {
					// Load current playlist into Service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A track named by the launching intent takes priority over the general autoplay
				// flag. Each request is cleared after one use, so a later reconnect does not
				// replay it.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The icons are redrawn from the current modes once the service is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until the next connect or
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCachedFile("Audio627320_cache.dat");
			// A fresh task is created for each connection. It reads the activity's fields directly
			// through the activity reference set next, rather than through execute parameters.
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audio627320.this;
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The session is dropped along with the flag; the cacheService reference itself is
			// left in place.
			cacheSession = null;
		}
	};

	/**
	 * Builds a shareable line from a track: the title, a parenthesised list of whichever of
	 * artist, album and year are non-empty, then the URI for remote tracks, all placed in the
	 * listening_to string. For example, title "Song" with only album "Live" gives "Song (Live)"; a
	 * remote copy with URI u gives "Song (Live) u". A null item passes an empty argument to the
	 * format.
	 */
	private String describeTrack(AudioItem item) {
		String trackDesc = "";
		
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;

				boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
				boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				boolean hasYear = (itemYear != null && itemYear.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += itemArtist;
						if (hasAlbum)
							name += (", " + itemAlbum);
						if (hasYear)
							name += (", " + itemYear);
					} else if (hasAlbum) {
						name += itemAlbum;
						if (hasYear)
							name += (", " + itemYear);
					} else if (hasYear) {
						name += itemYear;
					}
					name += ")";
				}
				if (item.isRemote()) {
					if (name.length() > 0)
						name += " ";
					name += item.uri;
				}
				trackDesc = name;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					trackDesc = item.uri;
			}
		}
			
		return getString(R.string.listening_to, trackDesc);
	}
	
	/**
	 * Second stage of the set-sound chain. It records the request, then either asks for
	 * WRITE_EXTERNAL_STORAGE, using the sound type 1 to 3 as the request code so
	 * onRequestPermissionsResult can map it back, or starts the set-sound service at once if
	 * permission is already granted.
	 */
	private void requestPermissionThenSet(int type, int index) {
		pendingRequestType = type;
		pendingRequestIndex = index;

		// Get write_external storage permission here, then set ringtone
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The stored type becomes the request code, and the position
									// stays in pendingRequestIndex for onRequestPermissionsResult
									// to use.
									ActivityCompat.requestPermissions(Audio627320.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining clears the pending pair, so a later
									// onActivityResult will not resume the request.
									pendingRequestType = -1;
									pendingRequestIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestType = -1;
								pendingRequestIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else {		// Already have the permission, so set the ringtone
			// A type outside 1 to 3 starts nothing, but the pending pair is still cleared below.
			switch (type) {
				case 1:
						startSetSoundService(index, RingtoneManager.TYPE_RINGTONE);
						break;
				case 2:
						startSetSoundService(index, RingtoneManager.TYPE_NOTIFICATION);
						break;
				case 3:
						startSetSoundService(index, RingtoneManager.TYPE_ALARM);
						break;
			}
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}

	// Get the track info whether we have good or bad metadata
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		metadataTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override 
				public void run() {
					Audio627320.this.removeDialog(3);

					String shoutcast;
					// TrackInfo2.empty() marks a failed or empty lookup. The dialog then shows only
					// the item's own title and description.
					if (info == null || info == TrackInfo2.empty()) {
						shoutcast = "";
						trackInfoTitle = item.title;
					} else {
						// For example, item title "A" and song title "B" give "A", two line
						// separators, then "B". An empty song title leaves just "A".
						String lineEnd = System.getProperty("line.separator"); 
						trackInfoTitle = info.getSongTitle().length() > 0 ?
								item.title + lineEnd + lineEnd + info.getSongTitle() :
								item.title;
						// A non-zero status selects the online string. The lines that follow
						// format the listener counts and bitrate through string resources, one per
						// line.
						shoutcast = getString(info.status != 0 ? 
								R.string.metadata_status_online : 
									R.string.metadata_status_offline) + lineEnd +
									getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd +
									getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd +
									getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd +
									getString(R.string.metadata_bitrate, info.bitrate);
					}
					Audio627320.this.trackInfoShoutcast = shoutcast;
					Audio627320.this.trackInfoArtist = "";
					Audio627320.this.trackInfoAlbum = "";
					Audio627320.this.trackInfoYear = "";
					Audio627320.this.trackInfoDescription = item.description;
					Audio627320.this.trackInfoScrollY = 0;
					Audio627320.this.showingTrackInfo = true;
					Audio627320.this.showDialog(2);
					Audio627320.this.isNewBadHtml(item.uri);
				}
			});
		}
	}
	/**
	 * Receives results for asset files and for non-stream URLs. A null result is treated as an
	 * error. Both paths move to the UI thread before calling showTrackInfo, and on error they pass
	 * empty info so the dialog still opens with the item's own title and description.
	 */
	private class MetadataCallback implements MetadataTask.Callbacks {
		private Audio627320		activity;
		private AudioItem		item;

		public MetadataCallback(Audio627320 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		public void onTrackInfoReady(final TrackInfo2 trackInfo) {
			// an unreadable file is an error
			if (trackInfo == null) {
				setError(null);
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showTrackInfo(item, trackInfo);
				}
			});
		}
		public void setError(final String errorMessage) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showTrackInfo(item, TrackInfo2.empty());
				}
			});
		}
	}

	/**
	 * Receives live-stream status-page results. A result whose displayed flag is false counts as a
	 * failure. On failure the stream URI is stored in lastBadHtml, so the next request for the
	 * same stream skips the fetch in onPrepareDialog(3).
	 */
	private class HtmlCallback implements MetadataTask.Callbacks {
		private Audio627320			activity;
		private AudioItem			item;

		public HtmlCallback(Audio627320 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		public void onTrackInfoReady(final TrackInfo2 trackInfo) {
			// a page that is not server information is an error
			if (trackInfo == null || !trackInfo.displayed) {
				setError(null);
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showTrackInfo(item, trackInfo);
				}
			});
		}
		public void setError(final String errorMessage) {
			// remember the stream whose status page could not be read
			lastBadHtml = item.uri;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showTrackInfo(item, TrackInfo2.empty());
				}
			});
		}
	}
	/**
	 * True for a non-null URI that differs from the last failed one; a null URI gives false. For
	 * example, after stream u fails, isNewBadHtml(u) is false and the dialog shows empty info
	 * without fetching again.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri == null ? false : !uri.equals(lastBadHtml);
	}			

	/**
	 * Reconciles the cache entries of the playlist's tracks off the UI thread. It returns whether
	 * any entry changed, so onPostExecute redraws the list only when needed.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio627320 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean updated = false;
			if (playlist != null && activity.cacheService != null) {
				int size;
				AudioItem item;

				// cleanup gates the disk check. When it is false, hasFile stays false, so each
				// complete entry is marked incomplete and each DOWNLOADED entry is reset to NONE.
				boolean cleanup = CacheSettings.isCacheAvailable();
				// With auto download on, entries still marked QUEUED are queued again, but only
				// for cacheable tracks that are not live streams.
				boolean queue = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// The service's current item counts only when the service plays the same track
					// list. Otherwise AudioItem.empty() is used, so no row matches it as current.
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// only get current item if service is playing the same track list as the playlist!
					AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					boolean isCurrentItem;

					// The loop checks isCancelled on every pass, so the cancel in onStop ends the
					// scan between items.
					size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						if ((item = playlist.getItem(i)) != null) {
							String uri = item.uri;

							isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.complete) {
									boolean hasFile = false;
									// only check persistent file if automatic file cleanup is active
									if (cleanup)
										hasFile = activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getItemFilePath(cacheItem.fileName)).exists();

									if (!hasFile) {
										activity.cacheService.setItemComplete(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = cleanup && activity.cacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getItemFilePath(cacheItem.fileName)).exists();

									if (hasFile) {
										activity.cacheService.setItemComplete(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState currentState = cacheItem.state;

								if (queue && currentState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisPlaylist || !isCurrentItem)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current row then gets its live state: STREAMING or PLAYING while
							// playing, PAUSED while paused. A stopped service leaves the row as it
							// is. This step runs even when the track has no existing cache entry.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setItemStatus(uri,
											activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a bound player, only the file checks run, and playback marks are
					// left untouched.
					size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						if ((item = playlist.getItem(i)) != null) {
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.complete) {
									boolean hasFile = cleanup && activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getItemFilePath(cacheItem.fileName)).exists();

									if (!hasFile) {
										activity.cacheService.setItemComplete(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = cleanup && activity.cacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getItemFilePath(cacheItem.fileName)).exists();

									if (hasFile) {
										activity.cacheService.setItemComplete(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a boxed Boolean, which is unboxed here.
			boolean updateList = (Boolean)result;
			// A cancelled task does not redraw, so a stopped screen is left alone.
			if (!isCancelled() && updateList && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio627320_activity_title); 
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the system "modify system settings" screen
		if (requestCode == 50) {
			// With settings access granted, the chain continues to the storage-permission step for
			// the remembered request. Otherwise the request is dropped.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestIndex != -1) {
					requestPermissionThenSet(pendingRequestType, pendingRequestIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play: 
				if (audioService != null) {
					// Play first hands the local list to the service, then asks it to start at the
					// list's current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
				} 
				break;
			case R.id.pause:
				if (audioService != null) {
					final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				} 
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;

			case R.id.prev:
				// isPlayingThisPlaylist is true only with a non-null audioService, so the rewind
				// branch can use the service directly.
				if (isPlayingThisPlaylist()) {
					final Intent i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged(); 
					} else 
						Toast.makeText(Audio627320.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					final Intent i =
							new Intent(audioService.getSkipAction(), null, Audio627320.this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged(); 
					} else
						Toast.makeText(Audio627320.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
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
				default:
					break;
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();
		// An id of -1 carries no row position, so such items are passed to the superclass.
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestPermissionThenSet(1, pos);
				}
				else {
					requestWriteSettingsThenSet(1, pos);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestPermissionThenSet(2, pos);
				}
				else {
					requestWriteSettingsThenSet(2, pos);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestPermissionThenSet(3, pos);
				}
				else {
					requestWriteSettingsThenSet(3, pos);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						String shareText = describeTrack(audioItem);

						// Default track info when no metadata available.
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, AppIconHelper.getAppName(this, fallbackIconRes));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
						Toast.makeText(Audio627320.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(Audio627320.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
		// Stores the track and opens the progress dialog; onPrepareDialog(3) then starts the
		// lookup.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					pendingTrack = audioItem;
					showDialog(3);
				}
			}
			break;
		// Downloads a cacheable track that is not a live stream, then plays it. A play intent for
		// this position, playlist id and manager prefix, plus a PendingIntent that reloads the
		// saved playlist file, is wrapped in a PendingIntent and handed to the cache service as
		// the autoplay intent.
		case 11:
			{				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntent.getService returns an existing PendingIntent when the
						// request code and the intent both match.
						int requestCode = IdGenerator.next();

						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", pos);
						intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", currentPlaylist.id);

						intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627320_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);

						Intent loadPlaylistIntent = Audio627320_PlaylistManager.createLoadIntent(this, "Audio627320_playlist.json");

						PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);

						intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

						if (autoPlayIntent != null) {
							if (cacheService != null)
								cacheService.downloadItem(audioItem.uri, false, true, autoPlayIntent);
							else {		// cache service not bound, start it with the download request
								Intent serviceIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(serviceIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio627320.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

		// Queues a download without autoplay, either through the bound service or, when it is
		// unbound, through a DOWNLOAD intent.
		case 12:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.queueDownload(audioItem.uri);
						}
					}
				}
			}
			break;

		// Cancelling a download needs a bound cache service; when the service is unbound, nothing
		// happens.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem itemCacheCancel = playlist.getItem(pos);
				if (itemCacheCancel != null)
					cacheService.cancelDownload(itemCacheCancel.uri);
			}
			break;

		// Groups 14 and 15 both play the row.
		case 14:
		case 15:
			playTrackAt(pos);
			getEventKey();
			getActivityTitleForAnalytics();
			break;

		case 16:				// pause
			{
				// Pause acts only when the row is the current track of the list the service is
				// playing. Stop below uses the same rule.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				} 
			}
			break;

		case 17:				// stop
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			break;

		case 18:				// restart from the beginning
			{
				boolean modified = false;
				if (audioService != null && playlist != null)
				{
					// For the current track of the playing list, the service seeks to 0 and the
					// cached progress is zeroed. For any other row, only the cached progress is
					// zeroed, which needs a bound cache service. The rows are redrawn only if
					// something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) 
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) 
						{
							cacheService.setItemProgress(playlist.getItemUri(pos), 0);
						}
						modified = true;
					} 
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getItemUri(pos), 0);
						modified = true;
					}
					if (modified)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes the cached copy, either directly or through a DELETE intent when the cache
		// service is not bound.
		case 19:
			if (playlist != null) {
				AudioItem itemCacheCancel = playlist.getItem(pos);
				if (itemCacheCancel != null) {
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", itemCacheCancel.uri);
						startService(intent);
					} else {
						cacheService.deleteItem(itemCacheCancel.uri);
					}
				}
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

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio627320_activity_title);
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with whatever id the music_controls layout gives it.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recycler = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
		// size.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (fallbackIconRes == -1) {
			fallbackIconRes = AppIconHelper.getAppNameResId(this);
		}

		boolean showDialog = false;

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// An open info dialog, or a lookup in progress, makes the load below use a maximum age
			// of 0.
			showDialog = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) showDialog = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The last status or error text is shown again instead of the generic title.
			if (statusText != null) 
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Track we want to play may be passed in via intent
		Intent intent = getIntent();
		// The extra is read only on a fresh launch. After recreation autoPlayTrack keeps its -1
		// default, so a rotation does not replay the track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Flag used to determine if we should auto-play when the player is ready
		autoPlayPending = false;

		// If playlist is not being loaded, we need to create it...
		if (!Audio627320_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio627320_track_types,
				R.array.Audio627320_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;

				// reload immediately when track info is being restored, otherwise accept a saved playlist up to one day old
				long maxAgeMillis;
				// For example, 24 * 60 * 60 * 1000 = 86,400,000 ms. The alternative value of 0
				// allows no age at all.
				if (showingTrackInfo || showDialog)
					maxAgeMillis = 0;
				else
					maxAgeMillis = 24 * 60 * 60 * 1000;
				Intent expandIntent = new Intent(
					"com.mivorio.dev653868.app1073537.Audio627320.PlaylistManager.action.LOAD", null, this, Audio627320_PlaylistManager.class
				);
				expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627320_playlist.json");
				expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(expandIntent);
			} else {
				// Non-expandable playlists are built synchronously from the resource arrays. The
				// key and id must match those used in expandPlaylist for isSamePlaylist() comparisons.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio627320/playlist_84";

				// specify the resources that contain the token data used to create track entries
				playlistExpander = playlistExpander.addTracks(
					this,
					R.array.Audio627320_track_files,
					R.array.Audio627320_track_titles,
					R.array.Audio627320_track_descriptions,
					R.array.Audio627320_track_types
				);

				playlistExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.id = this.getClass().getName();
				// The built list is shown right away; the service receives it when it connects.
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} 
		// Loading the Playlist
		else {
			// After recreation the expandable flag was restored from the bundle, so it is
			// recomputed only on a fresh launch.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio627320_track_types,
					R.array.Audio627320_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			// In onCreate the options menu does not exist yet, so startRefreshAnimation only sets
			// startProgressWhenReady.
			if (Audio627320_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);	// assigns default colors from the theme
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case 2: // TRACK_INFO_DIALOG_ID:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Closing the info dialog, by OK or by cancel, clears the flag so it is not
					// saved as open.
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
			break;

		case 3: // PROGRESS_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the running lookup, forgets the track
					// and removes the dialog.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			result = progressDialog;
			break;

		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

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
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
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
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int bkgndColor, int textColor) {
		if (bkgndColor != -1) {
			toolbarColor = bkgndColor;
			LinearLayout musicControl = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControl != null) {
				musicControl.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}
	
	// assigns theme colors to key UI elements
	private void applyThemeColors(int toolbar) {
		if (toolbar == -1) {		// figure out an appropriate color for the Theme!
			int toolbarRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// If the theme has no toolbar style, highlightColor keeps its previous value.
			if (toolbarRes != 0) {
				Context style = ThemeUtils.createThemedContext(this, toolbarRes);
				toolbar = ThemeUtils.getTextColor(style);
				highlightColor = toolbar;
			}
		}
		else {
			highlightColor = toolbar;
		}

		dimColor = highlightColor;

		// derive a dimmed color from the toolbar style when available
		int toolbarStyleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyleRes != 0) {
			Context style = ThemeUtils.createThemedContext(this, toolbarStyleRes);
			dimColor = ThemeUtils.getSecondaryTextColor(style, highlightColor);
		} 

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(highlightColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(highlightColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(highlightColor);
		}
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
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

		case R.id.share:
			{
				// The share text comes from the service's now-playing text when the service is
				// prepared, with the URI appended for remote tracks. Otherwise it comes from the
				// local current track, and otherwise from a default naming the app.
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();

					// The no_track placeholder is not shared from this branch.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (shareText.length() > 0)
								shareText += (" ");
							shareText += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}

				// Provide a default track info if nothing is playing!
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppIconHelper.getAppName(this, fallbackIconRes));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: // TRACK_INFO_DIALOG_ID:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) { 
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}

				View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView scView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (scHeading != null) scHeading.setVisibility(View.VISIBLE);
					if (scLine != null) scLine.setVisibility(View.VISIBLE);
					if (scView != null) {
						scView.setText(trackInfoShoutcast);
						scView.setVisibility(View.VISIBLE);
					}
				} else {
					if (scHeading != null) scHeading.setVisibility(View.GONE);
					if (scLine != null) scLine.setVisibility(View.GONE);
					if (scView != null) scView.setVisibility(View.GONE);
				}

				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
					if (descLine != null) descLine.setVisibility(View.VISIBLE);
					if (descView != null) {
						descView.setText(trackInfoDescription);
						descView.setVisibility(View.VISIBLE);
						// Posted so the saved offset is applied after the new text has been laid
						// out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override 
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) descHeading.setVisibility(View.GONE);
					if (descLine != null) descLine.setVisibility(View.GONE);
					if (descView != null) descView.setVisibility(View.GONE);
				}
			}
			break;

		case 3: // PROGRESS_DIALOG_ID:
			AudioItem item = pendingTrack;
			if (item != null) {
				// A live stream queries its status page unless that page already failed for this
				// URI. An asset track reads tags from the packaged file. Any other track goes
				// through HtmlTrackInfoTask.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrack = item;
						HtmlCallback callback = new HtmlCallback(this, item);
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						metadataTask = task;
						task.execute( item.uri );
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrack = item;
					MetadataCallback callback = new MetadataCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						metadataTask = task;
						try {
							String path = item.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "f" and URI "t.mp3" give "f/t.mp3"; an empty folder leaves the URI
							// as it is.
							String folder = playlist != null ? playlist.folder : "Audio627320/playlist_84";
							if (folder != null && !folder.equals(""))
								path = folder + "/" + path;
							task.execute(getAssets().openFd(path));
						} catch (IOException ioex) {
							ioex.printStackTrace();
							metadataTask = null;
							pendingTrack = null;
							if (handler != null)
								handler.post(new AssetFailedRunnable(this, item));
						}
					}
					else {
						HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
						metadataTask = task;
						task.execute( item.uri );
					}
				}
			} else {
				// With no track to look up, the progress dialog is removed from a posted runnable
				// instead of from inside onPrepareDialog.
				if (handler != null)
					handler.post(new NoPendingTrackRunnable(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int checkId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(checkId);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = subMenu.findItem(checkId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
        case 2:
        case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				int rType = 0;
				switch (requestCode) {
				case 1:
					rType = RingtoneManager.TYPE_RINGTONE;
					break;
				case 2:
					rType = RingtoneManager.TYPE_NOTIFICATION;
					break;
				case 3:
					rType = RingtoneManager.TYPE_ALARM;
					break;
				}
				startSetSoundService(pendingRequestIndex, rType);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	@Override
	protected void onRestart() {
		// Ads are refreshed only for expandable playlists.
		super.onRestart();
		if (playlistExpandable)
			AdManager.refresh();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only while a lookup runs. When present, onCreate sets the playlist load's maximum
		// age to 0.
		if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}			

	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;

			Intent svcIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, Audio627320.this, AudioService.class);
			svcIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
			bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, Audio627320.this, AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered here. The service receivers are unregistered in onStop, so their
		// broadcasts reach the activity only while it is started; the playlist receiver stays until
		// onDestroy, so a result that comes while the screen is away is not lost.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627320.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627320.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627320.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio627320_PlaylistManager.isSaving(this))
			savePlaylistToFile();

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();	
	}

	// Overriding in order to turn off the standard onUserLeaveHint
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Lower-cases "Audio" and appends the suffix, giving "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override 
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The playlist is handed to the manager through its static current-playlist slot before the
	 * SAVE intent that names the file is sent.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627320.PlaylistManager.action.SAVE", null, this, Audio627320_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627320_playlist.json");
		Audio627320_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Creates the adapter on first use, or otherwise swaps its playlist, then scrolls to the saved
	 * top row. With both a playlist and a service, a requested track, or track 0 when
	 * autoPlayPending is set, plays only if the service is stopped or is paused on another list.
	 * For example, a service paused on this same list stays paused. Both requests are cleared
	 * afterwards either way.
	 */
	private void refreshPlaylistView() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio627320
					));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// A specific track was requested to be played once the playlist is ready
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist ))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Collapsing the action view ends the animation. The deferred flag is cleared too, so
	 * onCreateOptionsMenu will not restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Without a menu item, the request is remembered in startProgressWhenReady for
	 * onCreateOptionsMenu to replay.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Re-reads the seek bar and syncs the controls with the service. A missing service, or one
	 * playing another list, gives an idle display. Otherwise the range is set to the duration, the
	 * position and duration are shown (with -1 shown as 0:00), one-second progress updates start
	 * while playing, and a listener is installed that seeks on user drags.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);				
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when none is shown or the no_track
				// placeholder is shown, so a status or error text already on screen is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int seconds = audioService.getPosition();
				String timeText;
				if (seconds != -1) {
					seekBar.setProgress(seconds);
					timeText = TimeFormatter.format(seconds);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				int duration = audioService.getDuration();
				if (duration != -1) {
					timeText = TimeFormatter.format(duration);
				} else {
					timeText = "0:00";
				}
				setTotalTimeText(timeText);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only when the service plays this list. The label
					// follows the thumb either way.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				@Override   
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} 
	}
	
	/**
	 * Marks the index as current, hands the list to the service and sends a play intent for that
	 * index. If the binding has been lost, the same intent is used to bind again and the UI
	 * refresh waits for onServiceConnected. Without an adapter, or without a service, no track is
	 * played.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", index);
			startService(i);
			// Clearing the cached title view makes refreshPlaybackUi take the title from the
			// service.
			titleView = null;
			if (!serviceBound) { // Lazy binding - on demand only.
				bindPending = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setTrackTitle(String title) {
		// preserve the status text displayed last
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTimeText(String title) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(title);
		}
	}

	private void setCurrentTimeText(String title) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(title);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, in this activity's private
	 * preferences, together with the playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION) 
				topIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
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
	 * Only the top row is read back, and the list scrolls so that row is in view.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int topIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(topIndex);
		}
	}

	/**
	 * isSamePlaylist compares the lists track by track, so a service list holding the same tracks
	 * counts even when it is a different object.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Play and pause swap visibility. Pause shows only when playing is true and the service plays
	 * this list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)	{
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, shuffling when the mode is
	 * SHUFFLE. It then updates the icon, saves the mode name under PLAYLIST_MODE and shows the
	 * message if one was given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (audioService != null)
			svcPlaylist = audioService.getPlaylist();

		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when there is no local list or hasSameOrder
			// reports an order different from the local one.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
				svcPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Before Android 6.0 the write-settings permission is granted at install time, so no prompt is
	 * needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		
		return Settings.System.canWrite(this);
	}

    /**
     * First stage of the chain on devices that need WRITE_SETTINGS. After the user confirms, it
     * opens the system settings screen for this package with request code 50, which
     * onActivityResult picks up to continue.
     */
    private void requestWriteSettingsThenSet(int type, int index) {
    	pendingRequestType = type;
    	pendingRequestIndex = index;
    	
    	showConfirmDialog(getString(R.string.write_settings_permission_request),
    			new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					switch (which){
    					case DialogInterface.BUTTON_POSITIVE:
    						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    						// The package: URI opens the settings screen directly at this app's
    						// entry.
    						intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
    						startActivityForResult(intent, 50);
    						break;

    					case DialogInterface.BUTTON_NEGATIVE:
    					default:
    						pendingRequestType = -1;
    						pendingRequestIndex = -1;
    						break;
    					}
    				}
    			},
    			new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialogInterface) {
    					pendingRequestType = -1;
    					pendingRequestIndex = -1;
    				}
    			});
    }

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream and, for a ringtone, that a phone radio is
	 * present. Each failed check shows a toast. SetRingtoneService then receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void startSetSoundService(int position, int type) {
		if (isExternalStorageMounted()) {
			Intent intent;

			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					boolean hasTelephone =  hasCellularPhone();

					if (!hasTelephone) {			// Show warning if no Telephone!
						if (type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}

					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else 
					Toast.makeText(Audio627320.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(Audio627320.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} 
		else {
			Toast.makeText(Audio627320.this, 
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One listener handles both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
									final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Any type other than alarm, notification or ringtone throws, so callers must pass one of
	 * those three RingtoneManager constants.
	 */
	private String getSoundTypeName(int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	/**
	 * Applies the mode to the service through its setter and to the local list, refreshes the
	 * icon, saves the mode name under REPEAT_MODE and shows the message if one was given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The saved preference wins. Because that lookup defaults to SEQUENTIAL, the playlist and
	 * service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getActivityPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException for a stored name that matches no constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(name); 
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Follows the same order as getShuffleMode, with OFF as the stored default.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getActivityPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name); 
		}
		return repeatMode;
	}

	private SharedPreferences getActivityPrefs() {
		// A fixed preferences file name, unlike getPreferences in saveListPosition, whose file
		// belongs to this activity class.
		String prefId = "com.mivorio.dev653868.app1073537.AudioActivity";
		
		return getSharedPreferences(prefId, MODE_PRIVATE);
	}

	/**
	 * A missing TelephonyManager counts as having a phone; otherwise any phone type except NONE
	 * does.
	 */
	private boolean hasCellularPhone()
	{	
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (null == telManager) || (TelephonyManager.PHONE_TYPE_NONE != telManager.getPhoneType());
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Gives the manager a playlist built without tracks but carrying this screen's name, id, kind
	 * and modes. It then sends the resource ids of the track arrays and asks for the result to be
	 * saved to the playlist file. The PLAYLIST_EXPANDED broadcast, or an ERROR_EXPANDING status,
	 * ends the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
			"com.mivorio.dev653868.app1073537.Audio627320.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627320_PlaylistManager.class
		);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio627320/playlist_84";
		expander.kind = Playlist.PlaylistKind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		String name = this.getClass().getName();
		expander.id = name;
		Audio627320_PlaylistManager.setCurrentPlaylist(expander.build());

		// specify the resources that contain the token data used to create track entries
		expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627320_track_files);
		expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627320_track_titles);
		expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627320_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627320_track_types);
		expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627320_playlist.json");
		expandIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();		
	}

	// Keeps the service's current track when it hands over a playlist with the same tracks
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// The comparison is framed by Playlist.prepare() and asks first whether the
				// service already holds this activity's own playlist object. Only when it does not
				// do we carry the service's current track position over to the new list.
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service's index no longer points at its current item, that item is
					// searched for in the new list, first as an object and then by URI. For
					// example, a match at index 4 gives 4; no match gives -1, which isValidIndex
					// rejects, so the new list keeps its own index.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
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
				// When the early return above is not taken, the new list copies the service's
				// playback state.
				newPlaylist.playerState = audioService.getState();
			}
			// With no service list, only this hand-over happens.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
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

			// results are received but no feedback is shown
			if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns service broadcasts into control updates. Every broadcast is dropped unless the service
	 * plays this list, so playback of another list does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {

				String stateText = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
				intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);

				// Preparing resets the time and shows pause; Stopped clears progress and blanks a
				// shown title; Playing runs a full refresh; Paused starts the blink. After any
				// state change the rows are redrawn.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
				case Preparing: 
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					resetTimeBlink();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped: 
					resetSeekBarAndTime();
					updatePlayPauseButtons(false);
					resetTimeBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing: 
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;
				case Paused: 
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged(); 

			} 
			else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} 
			else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. A text arriving while the
				// service is stopped blanks the title, unless nothing or the placeholder is
				// currently shown.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} 
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						title = "";
				}
				setTrackTitle(title);
			} 
			else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {

			} 
			else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED replace the local list with the
	 * manager's current playlist, reapply the saved modes and sync it with the service. NOT_LOADED
	 * starts an expansion, and an ERROR_EXPANDING status stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean samePlaylist = false;

			if ("com.mivorio.dev653868.app1073537.Audio627320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist compares the service list with the old local list, before that list
				// is replaced. It is true when the service has no list and false when there is no
				// service, which also keeps the setPlaylist call below from running without a
				// service.
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist != null)
						samePlaylist = svcPlaylist.isSamePlaylist(playlist);		// track-by-track compare
					else
						samePlaylist = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio627320_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// A freshly loaded list is written back at once, with the modes just applied.
					savePlaylistToFile();

					// hand the reloaded copy to the service when it was playing the same tracks
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startTimeBlink();
				}
			} else if ("com.mivorio.dev653868.app1073537.Audio627320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev653868.app1073537.Audio627320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist != null) {
						samePlaylist = svcPlaylist.isSamePlaylist(playlist);		// track-by-track compare
					} 
					else {
						samePlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio627320_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation stops even when the manager had no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev653868.app1073537.Audio627320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev653868.app1073537.Audio627320.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws for a status name that PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

	/**
	 * Polls the service once a second while it plays, updating the seek bar and the elapsed label,
	 * then reposts itself. The loop ends when playback stops or when onStop has cleared the seek
	 * bar. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seconds = audioService.getPosition();
					String timeText;
					if (seconds != -1) {
						seekBar.setProgress(seconds);
						timeText = TimeFormatter.format(seconds);
					} else {
						seekBar.setProgress(seconds);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000); // wait 1 second (1000 ms)...
					}
				}
			}
		}
	};

	/**
	 * Static and given the activity explicitly; onPrepareDialog posts it to remove the progress
	 * dialog when there is no track to look up.
	 */
	static class NoPendingTrackRunnable implements Runnable
	{
		private Audio627320 parent;

		public NoPendingTrackRunnable(Audio627320 parent) { this.parent = parent; }
		@Override 
		public void run() {
			parent.removeDialog(3);
		}
	}
	/**
	 * Posted when an asset file cannot be opened, so the info dialog still appears, with empty
	 * info.
	 */
	static class AssetFailedRunnable implements Runnable
	{
		private Audio627320 parent;
		private AudioItem item;

		public AssetFailedRunnable(Audio627320 parent, AudioItem item) {
			this.parent = parent; 
			this.item = item;
		}
		@Override 
		public void run() {
			parent.showTrackInfo(item, TrackInfo2.empty());
		}
	}

	/**
	 * OFF, and any unknown mode, use the plain icon tinted dimColor. ONE_TRACK uses the repeat-one
	 * icon and ALL_TRACKS the plain icon, both tinted highlightColor by the last setColorFilter
	 * call.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int highlight = highlightColor;
			switch (repeatMode) {
			default:
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				highlight = dimColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
			}
			repeatButton.setColorFilter(highlight, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon and dims it. SHUFFLE keeps the current drawable and tints
	 * it highlightColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int highlight = highlightColor;
			switch (shuffleMode) {
			default:
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				highlight = dimColor;
				break;
			case SHUFFLE:
				break;
			}
			shuffleButton.setColorFilter(highlight, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Looks up the seek bar again if onStop cleared it.
	 */
	private void resetSeekBarAndTime() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Starts the blinking of the elapsed label; resetTimeBlink stops it and leaves the label
	 * visible.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing until setCurrentTimeText has looked up the elapsed label.
	 */
	private void resetTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) 
		{
			blinkTimer.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
