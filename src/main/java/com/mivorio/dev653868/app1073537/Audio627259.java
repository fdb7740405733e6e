/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip and seek requests to a bound AudioService through intents and
 * direct calls. onStart binds the playback and cache services and registers local broadcast
 * receivers, and onStop saves an expandable playlist, unbinds the services and unregisters most of
 * those receivers. Loading and expanding are done by Audio627259_PlaylistManager, which hands the
 * result back through its static current playlist plus a broadcast; the activity then adopts that
 * playlist, syncs it into the service and redraws. Shuffle and repeat modes persist in shared
 * preferences. Track info dialogs, setting a track as a system sound with permission round trips,
 * sharing and cache actions hang off the context and options menus.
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

public class Audio627259 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * 24 * 3600000 is 86,400,000 ms, which still fits in an int before the widening to long.
	 * onCreate passes it as the LOAD intent's maximum age, or 0 when a track info dialog was
	 * showing or being fetched.
	 */
	private static final long PLAYLIST_REFRESH_MILLISECS = 24 * 3600000; // daily

	/**
	 * The first three keys go to the activity-private store from getPreferences, written by
	 * saveListPosition; the ARG_ keys go to the instance state Bundle in onSaveInstanceState and
	 * are read back in onCreate.
	 */
	private static final String KEY_LIST_POSITION = "listIndex";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYBACK_STATE = "playerState";
	private static final String ARG_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String ARG_LAST_BAD_URL = "LastBad7Html";
	private static final String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String ARG_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String ARG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String ARG_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String ARG_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String ARG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String ARG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String ARG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String ARG_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String ARG_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String ARG_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String ARG_STATUS_TEXT = "StatusText";
	
	private static boolean sEnabled = true;
	
	/**
	 * One shared helper for every instance, used only to answer isParentReachable.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	
	/**
	 * Stays -1 until onCreate asks AppIconHelper for the app name resource; the share paths use it
	 * for the fallback text when no track text can be built.
	 */
	int fallbackTitleRes = -1;

	private int toolbarColor;
	/**
	 * A set-as-sound request kept across the permission dialog and the system settings screen:
	 * type 1 is ringtone, 2 notification, 3 alarm, matching the context menu group ids and the
	 * permission request codes. -1 in both means nothing is pending, and every exit path resets
	 * both.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Mirror of the last text passed to setTrackTitle, saved in the instance state; several paths
	 * compare it with the no_track string to decide whether the title must be refreshed or
	 * blanked.
	 */
	private String statusText;

	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	/**
	 * Placeholder tints until applyToolbarTheme derives the real ones from the toolbar theme or
	 * the swatch text color.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * Both service references come from the ServiceBinder's serviceRef in the connection callbacks
	 * and stay null until those callbacks run, so every use is null-checked.
	 */
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private boolean cacheConnected;
	private boolean serviceBound = false;
	/**
	 * serviceBinding is set before each bindService call on the player service, so onStart does
	 * not bind a second time while a connection is pending; onStop clears it together with
	 * serviceBound.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * Created and registered in onStart; the first two are unregistered and nulled in onStop,
	 * while the playlist manager receiver stays registered until onDestroy.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Switches consulted when the item context menu is built and again when a choice is handled;
	 * shareMenuShown decides whether the options menu keeps its share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Asks for track 0 to start once both the playlist and the service are available;
	 * refreshPlaylistView and onServiceConnected consume it.
	 */
	private boolean playFirstPending;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * replay it; it survives recreation through ARG_START_PROGRESS.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the options menu keeps the refresh item; it is true only for playlists that
	 * Playlist.isExpandable reports as expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	
	/**
	 * The playlist the list shows. It can be replaced by a freshly built one, by the playlist
	 * manager's result, or by the service's own instance when onServiceConnected finds they are
	 * the same list.
	 */
	private Playlist playlist;
	private MenuItem refreshItem;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheHolder;

	/**
	 * The running cache reconciliation started when the cache service connects; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * State behind the track info dialog (id 2): trackInfoView is the inflated content kept for
	 * onPrepareDialog, the strings are what it shows, showingTrackInfo says real info is on
	 * screen, and trackInfoScrollY restores the description scroll after recreation.
	 */
	View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * trackInfoTask is the running metadata lookup, kept so the loading dialog and onDestroy can
	 * cancel it. pendingItem is the item whose info is wanted, saved across recreation so the
	 * loading dialog can restart. lastBadUrl is volatile because it is read in isNewBadUrl from
	 * callbacks that may run off the UI thread.
	 */
	MetadataTask trackInfoTask;
	AudioItem pendingItem;
	volatile String lastBadUrl;

	/**
	 * Binds dialog 2 from the trackInfo fields and, for dialog 3, starts the lookup whose result
	 * later replaces dialog 3 with dialog 2. showDialog calls this on every show, not only the
	 * first, so each request re-reads the fields or starts a new task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: // track info
			// When showingTrackInfo is false, as the cancel and failure paths below leave it
			// before calling showDialog(2), the views are not rebound and keep whatever they last
			// held.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				// An empty or null title shows the track_has_no_title string instead of a blank
				// line.
				if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
					title.setText(getString(R.string.track_has_no_title));
				} else {
					title.setText(trackInfoTitle);
				}
			}

			// Each optional section has a heading, a divider line and a text view, all shown for a
			// non-empty value and all GONE otherwise, so an empty artist leaves no stray heading.
			// The album, year, shoutcast and description blocks below follow the same pattern.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (artist != null) {
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (artist != null) {
					artist.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (album != null) {
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (album != null)
					album.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (year != null) {
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (year != null)
					year.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (shoutcast != null) {
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (shoutcast != null)
					shoutcast.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (description != null) {
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new description text is laid out;
					// trackInfoScrollY is the offset captured in onSaveInstanceState, or 0 after
					// showTrackInfo sets up fresh info.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (description != null)
					description.setVisibility(View.GONE);
			}
			break;
		case 3: // loading track info
			// pendingItem is set by the track info context menu choice or restored in onCreate.
			// With no item the loading dialog has nothing to wait for, so its removal is posted to
			// run after this preparation returns.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Audio627259.this.removeDialog(3);
						}
					});
				}
				return;
			}

			// Live streams are queried with ShoutcastInfoTask only when isNewBadUrl says the uri
			// differs from lastBadUrl; for example, with lastBadUrl "u" and item.uri "u" the
			// lookup is skipped and the dialog opens at once with TrackInfo2.empty().
			if (item.type.isLiveStream()) {
				if (isNewBadUrl(item.uri)) {
					pendingItem = item;
					// On success the result goes through showTrackInfo. On cancel the loading
					// dialog is dropped, the title alone is kept, the other fields are blanked and
					// dialog 2 is shown with showingTrackInfo false, so onPrepareDialog does not
					// rebind it.
					MetadataTask.Callbacks listener = new MetadataTask.Callbacks() {
						@Override
						public void onTrackInfoReady(TrackInfo2 stationInfo) {
							showTrackInfo(item, stationInfo);
						}

						@Override
						public void onTrackInfoCancelled(TrackInfo2 trackInfo) {
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										Audio627259.this.removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = "";
										showingTrackInfo = false;
										showDialog(2);
									}
								});
							}
						}
					};
					// Storing the task in trackInfoTask lets the loading dialog's cancel listener
					// and onDestroy cancel it.
					ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
					trackInfoTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(item, TrackInfo2.empty());
				}
			} else {
				pendingItem = item;
				MetadataTask.Callbacks listener = new MetadataTask.Callbacks() {
					@Override
					public void onTrackInfoReady(TrackInfo2 trackInfo) {
						showTrackInfo(item, trackInfo);
					}

					@Override
					public void onTrackInfoCancelled(TrackInfo2 trackInfo) {
						trackInfoTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									Audio627259.this.removeDialog(3);
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = "";
									showingTrackInfo = false;
									showDialog(2);
								}
							});
						}
					}
				};
				// Asset tracks are read from the app assets at folder + "/" + uri, where the
				// folder comes from the playlist or falls back to the built-in name when there is
				// no playlist; folder "f" and uri "a.mp3" give "f/a.mp3", while an empty folder
				// leaves "a.mp3".
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;
					try {
						String asset = item.uri;
						String folder = playlist != null ? playlist.folder : "Audio627259/playlist_54";
						if (folder != null && !"".equals(folder)) {
							asset = folder + "/" + asset;
						}
						task.execute(getAssets().openFd(asset));
					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									Audio627259.this.removeDialog(3);
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = "";
									showingTrackInfo = false;
									showDialog(2);
								}
							});
						}
					}
				} else {
					// Items that are neither live streams nor assets are looked up from their uri
					// with HtmlTrackInfoTask.
					HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			}
			break;
		}
	}

	/**
	 * Clears the task bookkeeping on the calling thread, then posts the switch from the loading
	 * dialog to dialog 2 on uiHandler, which belongs to the thread that built the activity, so
	 * view work happens there even when a task callback arrives elsewhere.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingItem = null;
		if (uiHandler == null)
			return;

		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Audio627259.this.removeDialog(3);
				String separator = System.getProperty("line.separator");
				// A null result, or the very instance TrackInfo2.empty() returns (compared by
				// reference), counts as no station info: the title is the item's own and the
				// shoutcast section is blanked so onPrepareDialog hides it.
				if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
                    // A non-empty song title is appended after a blank line; "Radio" and "Song"
                    // become "Radio", two separators, then "Song".
                    if(trackInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
                    }
                    else
                        trackInfoTitle = item.title;
					// status nonzero reads as online. The shoutcast text is five lines joined with
					// the platform separator: status, current and unique listeners, peak, maximum
					// and bitrate, each formatted from string resources.
					String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					String listeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
					String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
					String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
					String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
					String shoutcast = status + separator + listeners + separator + peakListeners + separator + maxListeners + separator + bitrate;
                    trackInfoShoutcast = shoutcast;
				}
				// Artist, album and year are cleared on this path whatever the lookup returned, so
				// only title, shoutcast and description can appear; the scroll resets to the top
				// for the fresh info.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);

				isNewBadUrl(item.uri);
			}
		});
	}

	/**
	 * Applies the mode to the local playlist first, shuffling it when the mode is SHUFFLE, then to
	 * the service's playlist. The service copy is shuffled only when there is no local playlist or
	 * hasSameOrder says the two orders differ, so a list already shuffled above is not shuffled
	 * again. The mode is then shown, saved under PLAYLIST_MODE with a synchronous commit, and
	 * announced when a toast text is given; the options menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Gets the repeat mode to use: the saved one if there is one,
	 * otherwise the playlist's, then the service's.
	 * @return The repeat mode that should be used.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatMode substitutes OFF for a missing key, so the playlist, service and OFF
		// fallbacks below are reached only when getPrefs returns null.
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * OFF draws the plain repeat icon in the dimmer accentColor. ONE_TRACK switches to the
	 * repeat-one icon, and it and ALL_TRACKS both end with the primaryColor SRC_IN filter applied
	 * after the switch, so an active mode stands out from OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage == null)
			return;

		int color = primaryColor;
		switch (repeatMode) {
		case OFF:
			Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
			repeatImage.setImageDrawable(repeatDrawable);
			color = accentColor;
			break;
		case ONE_TRACK:
			repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
			repeatImage.setImageDrawable(repeatDrawable);
			break;
		case ALL_TRACKS:
			repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
			repeatImage.setImageDrawable(repeatDrawable);
			repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			break;
		default:
			repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
			repeatImage.setImageDrawable(repeatDrawable);
			repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Gets the shuffle mode to use: the saved one if there is one,
	 * otherwise the playlist's, then the service's.
	 * @return The shuffle mode that should be used.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// As with the repeat mode, loadShuffleMode substitutes SEQUENTIAL for a missing key, so
		// the fallbacks below apply only when no preferences object is returned.
		Playlist.ShuffleMode result = loadShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * SEQUENTIAL resets the icon and tints it with accentColor; SHUFFLE keeps the current drawable
	 * and tints it with primaryColor, so the two states differ only by tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage == null)
			return;

		int color;
		switch (shuffleMode) {
		case SEQUENTIAL:
			shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = accentColor;
			break;
		case SHUFFLE:
			color = primaryColor;
			break;
		default:
			shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The service gets the mode first, then the local playlist; both need it because either list
	 * may drive the next track. It is saved under REPEAT_MODE so getRepeatMode finds it later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE versus anything else); back-button dismissal goes to cancelHandler instead.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelHandler);
		AlertDialog dialog = dlg.create();
		dialog.show();
	}
	
	/**
	 * Pause is visible only while the service plays and that playback belongs to this screen's
	 * playlist; otherwise play is visible. The buttons are looked up lazily and cached in the
	 * fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlayingCurrentPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadUrl; a null uri gives false, and while
	 * lastBadUrl is null any non-null uri gives true.
	 */
	private boolean isNewBadUrl(String uri) {
		return (uri != null) && !uri.equals(lastBadUrl);
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts only; for example title
	 * "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and with none of the
	 * three it is just "Song". Remote items get a space and their uri appended. Without a title
	 * the uri alone is used, and the result is passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String combined;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					combined = title + " (";
					if (hasArtist) {
						combined += artist;
						if (hasAlbum) {
							combined += ", " + album;
						}
						if (hasYear) {
							combined += ", " + year;
						}
					} else if (hasAlbum) {
						combined += album;
						if (hasYear) {
							combined += ", " + year;
						}
					} else if (hasYear) {
						combined += year;
					}
					combined += ")";
				} else {
					combined = title;
				}
				// title is non-empty on this branch, so combined is never empty here and the space
				// is added before the uri.
				if (item.isRemote()) {
					result = combined.length() > 0 ? combined + " " : combined;
					result += item.uri;
				} else {
					result = combined;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Saves the request, then needs WRITE_EXTERNAL_STORAGE. Without it, the request either goes
	 * through a rationale dialog or is made directly; in both cases the sound type is used as the
	 * request code, so onRequestPermissionsResult maps codes 1 to 3 back to ringtone, notification
	 * and alarm and reads the index from pendingTrackIndex. With the permission already held, the
	 * type is mapped to the RingtoneManager constant at once and the pending values are cleared.
	 */
	private void setTrackAsSound(int type, final int index) {
		this.pendingSoundType = type;
		this.pendingTrackIndex = index;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// the sound type doubles as the permission request code
							ActivityCompat.requestPermissions(Audio627259.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio627259.this.pendingSoundType);
							break;
						default:
							Audio627259.this.pendingSoundType = -1;
							Audio627259.this.pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio627259.this.pendingSoundType = -1;
						Audio627259.this.pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,cancelHandler);
				return;
			}
			// The request code is the sound type itself, 1, 2 or 3.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		// A type outside 1 to 3 starts nothing but still clears the pending request.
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
		this.pendingSoundType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Used when canWriteSettings is false. The pending request is kept while the system settings
	 * screen for this package is open; onActivityResult with code 50 either retries
	 * setTrackAsSound or drops it. Declining or cancelling the dialog clears it right away.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		this.pendingSoundType = type;
		this.pendingTrackIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev653868.app1073537"));
					// the result is handled in onActivityResult (request code 50)
					Audio627259.this.startActivityForResult(intent, 50);
					break;
				default:
					Audio627259.this.pendingSoundType = -1;
					Audio627259.this.pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio627259.this.pendingSoundType = -1;
				Audio627259.this.pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelHandler);
	}

	/**
	 * One Toast is reused, so rapid messages replace the text of the same toast rather than
	 * queueing new ones. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * newColor -1 means derive primaryColor from the text color of the toolbar_theme attribute;
	 * any other value is taken as given, so an opaque white textColor (the same int as -1) also
	 * takes the derive path. accentColor is the theme's secondary text color, with primaryColor
	 * passed in, and it tints only the shuffle and repeat indicators, while the transport buttons,
	 * title and times use primaryColor.
	 */
	private void applyToolbarTheme(int newColor) {
		if (newColor == -1) {
			int mainResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (mainResId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, mainResId));
			}
		} else {
			primaryColor = newColor;
		}

		accentColor = primaryColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), primaryColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * The checks run in order, each failing with its own long toast: external storage mounted, a
	 * playlist present, a valid index, not a live stream, and telephony present when the target is
	 * the ringtone. Only then does SetRingtoneService get the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void startSetSoundService(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Moves the playlist cursor, then reads the item through the adapter, so position is an
	 * adapter row. The playlist goes to the service with autoplay off, and a play intent carries
	 * the row as TRACK_INDEX. trackTitleView is nulled so the next updatePlaybackUi fetches the
	 * now-playing text again. When the service is not bound yet the same intent is bound, and
	 * onServiceConnected refreshes the UI.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Both time setters find their view lazily and cache it; the cached views also give the
	 * blinker a target.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	// analytics event name for this activity type
	private static String getEventName() {
		// Lower-casing "Audio" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types map to names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * statusText is set even when the view is missing, so the text survives into the saved state
	 * and the no_track comparisons see it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The "material" argument is passed through to the shared ActivityHelper, which decides the
	 * answer.
	 */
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds an empty automatic playlist with the current shuffle and repeat modes and stores it
	 * as the manager's static current playlist before the EXPAND intent starts. The intent names
	 * the resource arrays holding files, titles, descriptions and types, plus the JSON file to
	 * save into. The spinner stops again on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627259_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio627259/playlist_54";
		expander.kind = Playlist.PlaylistKind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio627259_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627259_track_files);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627259_track_titles);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627259_track_descriptions);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627259_track_types);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627259_playlist.json");
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
	 * saved row. autoPlayTrack from the launching intent wins over playFirstPending. Either one
	 * plays only when the service is stopped, or is paused on a different playlist, so playback
	 * that belongs to this list is not restarted. When playlist or service is still null the
	 * request stays pending for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627259));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With neither request pending nothing is consumed, so playFirstPending is left as
				// it is.
				return;
			}

			playFirstPending = false;
		}
	}

	/**
	 * A named preferences file for the modes, separate from the activity-private store from
	 * getPreferences that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev653868.app1073537.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the saved shuffle mode.
	 * @return The saved shuffle mode, or null if the preferences are unavailable.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode result = null;
		if (prefs != null) {
			String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		return result;
	}

	/**
	 * Reads the saved repeat mode.
	 * @return The saved repeat mode, or null if the preferences are unavailable.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		// Same as the shuffle mode: a missing key reads as OFF, and an unknown stored name makes
		// valueOf throw.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode result = null;
		if (prefs != null) {
			String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatName);
		}
		return result;
	}
	
	/**
	 * Scrolls the list to the previously saved position.
	 */
	private void restoreListPosition() {
		// With no saved value the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null)
			return;

		int listIndex = prefs.getInt(KEY_LIST_POSITION, 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (for example a single
	 * row taller than the screen). When there is a playlist it also saves its player state and
	 * current index. onPause and the refresh menu action call it.
	 */
	private void saveListPosition() {
		if (layoutManager == null)
			return;

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			// no item is completely visible so use the first one
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		editor.putInt(KEY_LIST_POSITION, listIndex);
		if (playlist != null) {
			editor.putString(KEY_PLAYBACK_STATE, playlist.playerState.name());
			editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * Used on Stopped broadcasts: the bar goes to 0 and the label to 0:00, looking the bar up
	 * first if onStop cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The gate for most playback UI: the service must exist and isSamePlaylist must match its
	 * playlist with this screen's. AudioServiceReceiver drops every broadcast when this is false.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 on, changing system sounds needs the user-granted write-settings access that
	 * Settings.System.canWrite reports; earlier versions grant it at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a null manager
	 * is treated as having it. This hides the ringtone menu entry and blocks ringtone setting on
	 * such devices.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if external storage is available for read and write
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh item does not exist yet, the request is kept in progressPending for
	 * onCreateOptionsMenu to replay.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * The seek bar is looked up fresh each call because onStop nulls it. When the service plays
	 * this playlist and is prepared, max is the duration and progress and both labels come from
	 * the service, with -1 shown as 0:00. While it plays, progressUpdater is scheduled a second
	 * later. Otherwise the controls are disabled, zeroed, titled no_track and the rows redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is refreshed from the service when no view is cached (playTrackAt and
				// onStop clear it) or when the status is unset or still no_track, so a valid title
				// is not overwritten on every update.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				String time;
				if (pos != -1) {
					seekBar.setProgress(pos);
					time = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTimeText(time);
				pos = audioService.getDuration();
				time = pos != -1 ? TimeFormatter.format(pos) : "0:00";
				setTotalTimeText(time);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; the progress set by progressUpdater and by
					// POSITION_CHANGED broadcasts comes back as fromUser false and is ignored, so
					// it is not sent to the service again.
					if (!fromUser || audioService == null)
						return;

					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}

					String time = TimeFormatter.format(progress);
					setCurrentTimeText(time);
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
	}

	/**
	 * The manager reads the playlist from its static current playlist, so it is set before the
	 * SAVE intent starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager.action.SAVE", null, this, Audio627259_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627259_playlist.json");
		Audio627259_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Row to play from the launching intent's AutoPlayTrack extra, -1 when none; read only on a
	 * fresh start and cleared once it is played.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Hands a reloaded playlist to the service while keeping its place. If the service already
	 * holds a different object for a list that isSamePlaylist says differs, the method returns and
	 * the service keeps what it had. For the same list, the service's current index is kept when
	 * its item matches the service's current item; otherwise the current item is looked up in the
	 * new list by item, then by uri. For example, a track at index 3 in the old list that moved to
	 * index 5 is found at 5. The player state is copied over before the list is set.
	 */
	private void applyPlaylistToService(Playlist playlistToApply) {
		if (audioService != null && playlistToApply != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare() runs before any comparison whenever the service holds a
				// playlist. It runs even when the early return below is taken.
				Playlist.prepare();
				if (servicePlaylist != playlistToApply) {
					if (!servicePlaylist.isSamePlaylist(playlistToApply)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlistToApply.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlistToApply.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlistToApply.isValidIndex(currentIndex)) {
						playlistToApply.setCurrentIndex(currentIndex);
					}
				}
				playlistToApply.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(playlistToApply);
			audioService.startIndex = 0;
		}
	}

	/**
	 * On connect the service is read through the binder's reference, the UI catches up, and a
	 * paused playback of this playlist starts the blinker. A non-empty service playlist that is
	 * the same list replaces the local one, so both share one instance and cursor; an empty
	 * service gets the local list. Then any pending autoplay runs and the indicators are redrawn
	 * from the saved modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Take over the service's playlist when it is the same one.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet; hand it ours.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else {
					if (playFirstPending) {
						playTrackAt(0);
						playFirstPending = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service selects the shared cache file, merges this screen's own cache
	 * file into it, and starts CacheSyncTask to reconcile cache states with the playlist. onStop
	 * cancels that task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheConnected = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCachedFile("Audio627259_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio627259.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheConnected = false;
			cacheHolder = null;
		}
	};

	/**
	 * Each tick toggles the current-time label between visible and invisible to flag paused
	 * playback; it starts when a Paused state is seen and stopBlinking leaves the label visible
	 * again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null)
				return;

			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Starts false, so the first tick hides the label and the next shows it.
	 */
	private boolean blinkVisible = false;
	/**
	 * The no-argument Handler attaches to the looper of the thread building the activity, so
	 * runnables posted from task callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the chain ends on
	 * pause, on stop, or once onStop nulls seekBar. A position of -1 shows as 0:00 on the label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null)
				return;

			int pos = audioService.getPosition();
			String time;
			if (pos != -1) {
				seekBar.setProgress(pos);
				time = TimeFormatter.format(pos);
			} else {
				seekBar.setProgress(pos);
				time = "0:00";
			}
			setCurrentTimeText(time);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Does nothing until the time label has been looked up; otherwise it stops the timer and
	 * forces the label visible so it is not left hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio627259_activity_title);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Play hands the playlist to the service and asks for its current index, or 0 without a
	 * playlist. Prev and next go to the service only while it plays this playlist; otherwise they
	 * just move the local cursor and redraw so the highlight follows. Shuffle toggles between two
	 * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null)
				return;

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null)
				return;

			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null)
				return;

			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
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
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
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
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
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
		}
	}
	
	/**
	 * Request codes 1 to 3 are the sound types used by setTrackAsSound; the row comes from
	 * pendingTrackIndex. A denial or an empty result starts nothing, and in every case, including
	 * codes passed to super, the pending request is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingSoundType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Code 50 returns from the write-settings screen. Access is checked again rather than trusting
	 * resultCode; if it was granted and a request is pending, setTrackAsSound runs and may still
	 * ask for storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case 50: // write settings request
			if (canWriteSettings()) {
				if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
					setTrackAsSound(this.pendingSoundType, this.pendingTrackIndex);
				}
			} else {
				this.pendingSoundType = -1;
				this.pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Every entry uses the row position as its item id and the action as its group id: 6 track
	 * info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share.
	 * onContextItemSelected decodes them the same way.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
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

	/**
	 * The item id carries the row, so -1 means an entry that did not come from the row menu and it
	 * goes to super. Group 6 opens the loading dialog, which starts the lookup in onPrepareDialog.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int group = item.getGroupId();
		if (group == 6) { // track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		boolean shouldLogEvent = false;
		// The sound groups need write-settings access first; without it the request goes through
		// the settings screen and comes back in onActivityResult.
		switch (group) {
		case 1: // ringtone
			if (!ringtoneEnabled)
				break;

			if (canWriteSettings()) {
				setTrackAsSound(1, position);
			} else {
				requestWriteSettingsPermission(1, position);
			}
			break;
		case 2: // notification sound
			if (!notificationEnabled)
				break;

			if (canWriteSettings()) {
				setTrackAsSound(2, position);
			} else {
				requestWriteSettingsPermission(2, position);
			}
			break;
		case 3: // alarm sound
			if (!alarmEnabled)
				break;

			if (canWriteSettings()) {
				setTrackAsSound(3, position);
			} else {
				requestWriteSettingsPermission(3, position);
			}
			break;
		case 4: // share
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String nowPlaying = buildNowPlayingText(selectedItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, AppIconHelper.getAppName(this, fallbackTitleRes));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Builds a play intent for AudioService carrying the row, playlist id, manager action
		// prefix, title and a PendingIntent that reloads the playlist file, and wraps it in a
		// PendingIntent that the cache service fires after the download. Each PendingIntent gets a
		// new IdGenerator request code, because PendingIntents that differ only in extras would
		// otherwise match and reuse an earlier one.
		case 11: // download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist servicePlaylist = playlist;
					String title = audioItem.title;
					Intent serviceIntent = new Intent("com.mivorio.dev653868.app1073537.audio.action.PLAY", null, this, AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position);
					serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
					if (servicePlaylist != null) {
						serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", servicePlaylist.id);
					}
					serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627259_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TITLE", title);
					}
					Intent loadPlaylistIntent = Audio627259_PlaylistManager.createLoadIntent(this, "Audio627259_playlist.json");
					serviceIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
					if (autoPlayIntent != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent that starts the service.
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri, false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						shouldLogEvent = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12: // download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.queueDownload(audioItem.uri);
					}
				}
			}
			break;
		case 13: // cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15: // play
			playTrackAt(position);
			shouldLogEvent = true;
			break;
		case 16: // pause
			// Pause and stop apply only when the chosen row is the current track of the playlist
			// the service is playing.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17: // stop
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18: // clear progress
			// For the track now playing, clearing seeks back to 0 and also resets the stored
			// progress when the cache service is bound; for other rows it resets the stored
			// progress only. The rows redraw only if something was cleared.
			if (audioService != null && playlist != null) {
				boolean clearedStatus = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
					}
					clearedStatus = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
					clearedStatus = true;
				}
				if (clearedStatus) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // delete from cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		if (shouldLogEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are wired, the list is set
	 * up before any playlist reaches refreshPlaylistView, and saved state is restored before the
	 * playlist decision reads showingTrackInfo. An expandable playlist is requested from the
	 * manager unless a load is already running, while a fixed one is built from the resource
	 * arrays and shown at once. During a running load only the refresh flags are set up, and the
	 * spinner starts if an expansion is under way.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio627259_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared on the inflated layout's root instead of replacing it.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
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
		ImageButton temp = (ImageButton) findViewById(R.id.prev);
		if (temp != null) {
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.next);
		if (temp != null) {
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (temp != null) {
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.indicator_repeat);
		if (temp != null) {
			temp.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackTitleRes == -1) {
			fallbackTitleRes = AppIconHelper.getAppNameResId(this);
		}

		boolean showingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(ARG_SHOWING_TRACK_INFO);
			lastBadUrl = savedInstanceState.getString(ARG_LAST_BAD_URL);
			pendingItem = savedInstanceState.getParcelable(ARG_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(ARG_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(ARG_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(ARG_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(ARG_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(ARG_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(ARG_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(ARG_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(ARG_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(ARG_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(ARG_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(ARG_PLAYLIST_EXPANDABLE);
		}
		
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating the activity does not
		// restart the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playFirstPending = false;
		if (!Audio627259_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio627259_track_types, R.array.Audio627259_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillisecs;
				// A pending or visible track info dialog makes the LOAD request use a maximum age
				// of 0 instead of one day.
				if (!showingTrackInfo && !showingInfo) {
					maxAgeMillisecs = PLAYLIST_REFRESH_MILLISECS;
				} else {
					maxAgeMillisecs = 0L;
				}
				Intent loadIntent = new Intent("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager.action.LOAD", null, this, Audio627259_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627259_playlist.json");
				loadIntent.putExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
				startService(loadIntent);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio627259/playlist_54";
				Playlist.PlaylistExpander filled = expander.addTracks(
						this,
						R.array.Audio627259_track_files,
						R.array.Audio627259_track_titles,
						R.array.Audio627259_track_descriptions,
						R.array.Audio627259_track_types);
				filled.kind = Playlist.PlaylistKind.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.id = getClass().getName();
				playlist = filled.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio627259_track_types, R.array.Audio627259_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio627259_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 inflates trackInfoView once per creation for onPrepareDialog to fill, and OK or
	 * cancel clear showingTrackInfo so it is not saved as visible. Dialog 3 is an indeterminate
	 * spinner whose cancel stops the lookup; removeDialog discards it so the next showDialog(3)
	 * creates a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: // track info
			LayoutInflater inflator = LayoutInflater.from(this);
			trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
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
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case 3: // loading track info
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						Audio627259.this.removeDialog(3);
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
	 * Share is forced into the action bar when enabled, and refresh is kept only for expandable
	 * playlists. Capturing refreshItem here is what lets a spinner request saved in
	 * progressPending be replayed. The final call goes to the base class's three-argument
	 * overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuShown) {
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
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
	 * The playlist manager receiver is unregistered here, not in onStop, so load and expand
	 * results that arrive while the screen is stopped still update it. The running lookup is
	 * cancelled and the service reference dropped.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll row before expanding so the list can return to it. The shuffle and
	 * repeat entries report unhandled, which lets super see them too. Share prefers the service's
	 * now-playing text plus the uri of a remote item, then falls back to the playlist's current
	 * item, then to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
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
		case R.id.share:
			String nowPlaying = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				nowPlaying = buildNowPlayingText(currentItem);
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppIconHelper.getAppName(this, fallbackTitleRes));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			handled = false;
			break;
		}

		// The short-circuit calls super only for items not handled here.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving on every pause means the row and playback state are stored before the activity can be
	 * stopped or killed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens, so a
	 * change made with the indicator buttons shows up here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			SubMenu modeMenu = modeMenuItem.getSubMenu();
			if (modeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = modeMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null) {
			SubMenu modeMenu = modeMenuItem.getSubMenu();
			if (modeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = modeMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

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
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The description scroll offset is read live from the dialog only while it shows real info;
	 * otherwise the earlier value is not written. pendingItem is saved only while a lookup is
	 * running, so onCreate can reopen the loading dialog.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(ARG_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(ARG_LAST_BAD_URL, lastBadUrl);
		outState.putBoolean(ARG_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(ARG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(ARG_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(ARG_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(ARG_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(ARG_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(ARG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(ARG_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(ARG_START_PROGRESS, progressPending);
		outState.putBoolean(ARG_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(ARG_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(ARG_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the player service once per start, and starts then binds the cache service so it keeps
	 * running beyond the binding. Each receiver is registered only if its field is null; onStop
	 * nulls two of them, while the playlist manager receiver stays registered until onDestroy. The
	 * final updatePlaybackUi shows the stopped state until the connection arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheConnected) {
			Intent cacheIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev653868.app1073537.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * A background of -1 leaves the controls' background as it is; the text color is passed on,
	 * where -1 again means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving. Nulling seekBar ends
	 * progressUpdater on its next run, and nulling trackTitleView makes the next updatePlaybackUi
	 * fetch the title again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio627259_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheConnected) {
			unbindService(cacheConnection);
			cacheConnected = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Holds the display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;
		
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's current playlist with the saved
	 * modes, pass it through applyPlaylistToService and redraw; only the load path saves it again
	 * and refreshes the playback UI. PLAYLIST_NOT_LOADED falls back to expanding. An ERROR with
	 * status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// previous local one; it is false without a service, which keeps the setPlaylist
				// calls further down from running.
				boolean startNewList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio627259_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (startNewList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean startNewList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio627259_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (startNewList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev653868.app1073537.Audio627259.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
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

	/**
	 * Every broadcast is dropped unless the service is playing this playlist. STATE_CHANGED
	 * requires the STATE extra to name a PlaybackState constant, since valueOf throws otherwise.
	 * Preparing shows the pause button and zero progress, Stopped resets and blanks a real title,
	 * Playing refreshes everything, Paused starts the blinker, and the rows are redrawn
	 * afterwards.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.STATE");
				intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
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
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
			
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String time = TimeFormatter.format(position);
					setCurrentTimeText(time);
				}
			} else if ("com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped and a real title is
				// shown, incoming text is replaced with an empty string, matching the blank title
				// set on Stopped.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev653868.app1073537.broadcast.ERROR".equals(action)) {
				String reason = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
				if (reason != null) {
					setTrackTitle(reason);
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		
	}
	
	/**
	 * Reconciles each playlist item's cache record with what is on disk and what is playing.
	 * Complete records stay complete only if keeping audio is enabled and the file exists;
	 * DOWNLOADED records become complete in that case and reset to NONE otherwise. With a service
	 * present, queued items are re-queued when auto download is on, stale PLAYING or STREAMING
	 * records of other items become STOPPED, and the current item gets its live state. It returns
	 * whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio627259 activity;
		
		@Override
		protected void onCancelled() {
			
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			// Runs on a background thread reading the activity's fields directly. Without a
			// playlist or a bound cache service nothing is checked and false is returned.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					if (activity.audioCacheService == null) {
						// Activity isn't bound to the cache service.
					}
				}
			} else {
					boolean alwaysKeepAudio = CacheSettings.isCacheAvailable();
					boolean autoCache = CacheSettings.isAutoDownloadEnabled();
			
					if (activity.audioService != null) {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
						// When the service plays a different playlist, AudioItem.empty() becomes
						// the comparison target for isSameAs.
						AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
						int size = playlist.size();
						for (int index = 0; index < size && !isCancelled(); ++index) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String uri = audioItem.uri;
								boolean isCurrentItem = audioItem.isSameAs(currentItem);
								if (activity.audioCacheService.hasItem(uri)) {
									CacheItem cacheItem = activity.audioCacheService.getItem(uri);
									// Verify that all cached files still exist
									if (cacheItem.complete) {
										// For example, with alwaysKeepAudio false a complete
										// record is marked incomplete without looking at the file.
										if (!(alwaysKeepAudio && cachedFileExists(activity, cacheItem.fileName))) {
											activity.audioCacheService.setItemComplete(uri, false);
											changed = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (alwaysKeepAudio && cachedFileExists(activity, cacheItem.fileName)) {
											activity.audioCacheService.setItemComplete(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
									
									CacheItem.CacheState cacheState = cacheItem.state;
									if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
										if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
											activity.audioCacheService.queueDownload(audioItem.uri);
										}
									} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										if (!isCurrentPlaylist || !isCurrentItem) {
											// Items not being played here can't still be playing or streaming.
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
								if (isCurrentPlaylist && isCurrentItem) {
									CacheItem.CacheState state;
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											state = CacheItem.CacheState.STREAMING;
										} else {
											state = CacheItem.CacheState.PLAYING;
										}
									} else if (activity.audioService.isPaused()) {
										state = CacheItem.CacheState.PAUSED;
									} else {
										// A current item that is neither playing nor paused keeps
										// its stored state.
										continue;
									}
									activity.audioCacheService.setItemStatus(uri, state);
									changed = true;
								}
							}
						}
					} else {
						// Without a playback service only the file checks run; queued and playing
						// states are left alone.
						int size = playlist.size();
						for (int index = 0; index < size && !isCancelled(); ++index) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String uri = audioItem.uri;
								if (activity.audioCacheService.hasItem(uri)) {
									CacheItem cacheItem = activity.audioCacheService.getItem(uri);
									// Verify that all cached files still exist
									if (cacheItem.complete) {
										if (!(alwaysKeepAudio && cachedFileExists(activity, cacheItem.fileName))) {
											activity.audioCacheService.setItemComplete(uri, false);
											changed = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (alwaysKeepAudio && cachedFileExists(activity, cacheItem.fileName)) {
											activity.audioCacheService.setItemComplete(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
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
		protected void onPostExecute(Object result) {
			// doInBackground returns an autoboxed Boolean, so the cast holds; the rows redraw only
			// for a completed, changed result.
			Boolean boolResult = (Boolean) result;
			
			if (!isCancelled() && boolResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The audioUri parameter receives a cache item's fileName, which getItemFilePath turns into a
	 * path. A null or empty name, or no bound cache service, gives false.
	 */
	private static boolean cachedFileExists(Audio627259 activity, String audioUri) {
		if (activity.audioCacheService != null && audioUri != null && audioUri.length() > 0) {
			String filePath = activity.audioCacheService.getItemFilePath(audioUri);
			File cachedFile = new File(filePath);
			return cachedFile.exists();
		}
		return false;
	}

}
