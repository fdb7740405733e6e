/*
 * Runs an audio playlist screen that shows the tracks in a RecyclerView, drives a bound playback
 * service (AudioService) and a bound cache service (AudioCacheService), and mirrors their local
 * broadcasts in the player controls. onCreate either builds the playlist straight from resource
 * arrays or asks Audio627326_PlaylistManager to load or expand it; the result comes back through
 * PlaylistManagerReceiver, which takes the shared playlist, hands it to the service and redraws
 * the list. onStart binds both services and registers the receivers, and onStop undoes most of
 * that. Shuffle and repeat modes live in SharedPreferences and are read ahead of the playlist's or
 * service's own values. Row context menus lead through permission prompts to ringtone setting,
 * cache downloads, sharing, or a track info dialog filled by background metadata tasks.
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

public class Audio627326 extends MivorioActivity implements
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
   /**
    * Looks up the time_total view on first use and keeps it in totalTimeView, so later calls skip
    * the lookup; if the layout has no such view, the call does nothing.
    */
   private void setTotalTimeText( String timeText )
   {
      if ( this.totalTimeView == null ) this.totalTimeView = (TextView)this.findViewById( R.id.time_total );
      if ( this.totalTimeView != null ) this.totalTimeView.setText( timeText );
   }
   
   @Override
   public void onCreateItemContextMenu( ContextMenu menu, int position )
   {
      // With no playlist or an out-of-range position the menu is left empty, with not even a
      // header.
      if ( this.playlist == null || !this.playlist.isValidIndex( position ) ) return;
      
      AudioItem item = this.playlist.getItem( position );
      if ( item != null )
      {
         menu.setHeaderTitle( item.title );
         // The item ID carries the row position, e.g. a long-press on row 4 adds an entry whose
         // getItemId() returns 4.
         menu.add( CONTEXT_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info );
      }
      else
      {
         menu.setHeaderTitle( R.string.audio_context_menu_title );
      }
      // Ringtone is offered only when hasTelephony() is true; note that hasTelephony() also
      // answers true when no TelephonyManager could be obtained.
      if ( this.ringtoneEnabled && this.hasTelephony() )
         menu.add( CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone );
      if ( this.notificationSoundEnabled )
         menu.add( CONTEXT_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound );
      if ( this.alarmSoundEnabled )
         menu.add( CONTEXT_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );
      if ( this.shareEnabled )
         menu.add( CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share );
   }
   
   @Override
   public void onItemClick( int position )
   {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored so playTrack never
      // gets an invalid index.
      if ( position < 0 ) return;
      
      this.playTrack( position );
      
      Audio627326.buildEventName();
      this.getActivityTitleForAnalytics();
   }
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         // Cache broadcasts need no handling in this screen.
      }
   }
   
   /**
    * Reacts to the playback service's local broadcasts: playback state changes, seek position
    * ticks, now-playing text, and errors. Registered in onStart and unregistered in onStop, so it
    * only runs while the screen is visible.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         final String action = intent.getAction();
         
         // Every broadcast is dropped unless the service is bound and plays this screen's
         // playlist, so a service busy with another playlist cannot move this screen's seek bar or
         // title.
         if ( isPlayingCurrentPlaylist() == false ) return;
         
         if ( "com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED".equals( action ) )
         {
            // The state arrives as the name of an AudioService.PlaybackState constant.
            String stateString = intent.getStringExtra( "com.mivorio.dev653868.app1073537.extra.STATE" );
            intent.getIntExtra( "com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0 );
            // valueOf throws IllegalArgumentException for a name that is not a constant and
            // NullPointerException when the extra is missing, so the sender must always include a
            // valid state name.
            final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );
            
            switch ( state )
            {
               case Playing:
                  // On Playing, updatePlayerControls re-reads duration and position from the
                  // service and starts the once-a-second progress updater.
                  updatePlayerControls();
                  Audio627326.this.updatePlayPauseButtons( true );
                  // Blinking of the current time is a paused-only cue, so it is stopped and the
                  // time made visible again.
                  Audio627326.this.stopBlinking();
                  break;
               
               case Paused:
                  Audio627326.this.updatePlayPauseButtons( false );
                  // While paused, the blinker toggles the current time view on and off.
                  if ( blinker != null ) blinker.start();
                  break;

               case Preparing:
                  // During preparation the title shows the service's now-playing text, and the
                  // seek bar and time are reset to zero for the new track.
                  if ( audioService != null ) Audio627326.this.setTrackTitle( audioService.getNowPlayingText() );
                  Audio627326.this.updatePlayPauseButtons( true );
                  Audio627326.this.stopBlinking();
                  if ( seekBar != null )
                     seekBar.setProgress( 0 );
                  Audio627326.this.setCurrentTimeText( "0:00" );
                  break;
                  
               case Stopped:
                  // seekBar is cleared in onStop, so it may need to be looked up again here.
                  if ( seekBar == null ) seekBar = (SeekBar)findViewById( R.id.seekbar );
                  if ( seekBar != null )
                     seekBar.setProgress( 0 );
                  Audio627326.this.setCurrentTimeText( "0:00" );
                  Audio627326.this.updatePlayPauseButtons( false );
                  Audio627326.this.stopBlinking();
                  // The title is blanked on stop unless it already shows the no-track string, so
                  // that message survives a stop.
                  if ( statusText != null && statusText.equals( Audio627326.this.getString( R.string.no_track ) ) == false )
                  {
                     Audio627326.this.setTrackTitle( "" );
                  }
                  break;
               
               default:
                  break;
            }
            
            // Redraws all rows so per-row playing markers follow the new state; recyclerView is
            // set in onCreate before any receiver is registered.
            RecyclerView.Adapter adapter = Audio627326.this.recyclerView.getAdapter();
            if ( adapter != null ) adapter.notifyDataSetChanged();
         }
         else if ( "com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED".equals( action ) )
         {
            if ( seekBar != null )
            {
               // The seek position uses the same units as the seek bar's maximum, which
               // updatePlayerControls sets from the service duration, so the value can be passed
               // straight to setProgress and to TimeFormatter.
               int seekPosition = intent.getIntExtra( "com.mivorio.dev653868.app1073537.extra.SEEK_POSITION", 0 );
               seekBar.setProgress( seekPosition );
               Audio627326.this.setCurrentTimeText( TimeFormatter.format( seekPosition ) );
            }
         }
         else if ( "com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
         {
            String newStatusText = intent.getStringExtra( "com.mivorio.dev653868.app1073537.extra.NOW_PLAYING_TEXT" );
            // Empty or missing text is shown as the no-track string. When the service is stopped,
            // any other text is replaced with an empty title unless the title already reads
            // no-track; e.g. stopped with the title "Song A" and new text "Song B", the title
            // becomes "".
            if ( newStatusText == null || newStatusText.length() == 0 )
            {
               newStatusText = Audio627326.this.getString( R.string.no_track );
            }
            else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
            {
               if ( Audio627326.this.statusText != null && Audio627326.this.statusText.equals( Audio627326.this.getString( R.string.no_track ) ) == false )
               {
                  newStatusText = "";
               }
            }
            setTrackTitle( newStatusText );
         }
         else if ( "com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED".equals( action ) )
         {
            // Track changes are reflected through the state broadcasts.
         }
         else if ( "com.mivorio.dev653868.app1073537.broadcast.ERROR".equals( action ) )
         {
            String errorMessage = intent.getStringExtra( "com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE" );
            // A null message leaves the title as it is; otherwise the error text takes the title
            // slot.
            if ( errorMessage != null )
            {
               setTrackTitle( errorMessage );
            }
         }
      }
   }
   
   /**
    * Receives results from Audio627326_PlaylistManager. It is registered in onStart but
    * unregistered only in onDestroy, so a load or expand that finishes while the screen is stopped
    * still updates it. Loaded and expanded playlists are passed through a static shared slot
    * rather than in the intent, so the receiver reads them with getSharedPlaylist().
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         final String action = intent.getAction();
         
         if ( "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
         {
            // Decided before this.playlist is replaced, because the comparison must be against the
            // playlist the service was given earlier. It is also true when the service holds no
            // playlist at all, so a fresh service gets the new list.
            boolean wasPlayingCurrentPlaylist = false;
            if ( Audio627326.this.audioService != null )
               wasPlayingCurrentPlaylist = Audio627326.this.audioService.getPlaylist() == null || Audio627326.this.audioService.getPlaylist().isSamePlaylist( Audio627326.this.playlist );
            // Modes are read before the replacement; getRepeatMode and getShuffleMode look at
            // preferences first, so the stored modes win over whatever the loaded file carries.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // A null shared playlist leaves the screen unchanged, including the old playlist and
            // icons.
            Playlist playlist = Audio627326_PlaylistManager.getSharedPlaylist();
            if ( playlist != null )
            {
               Audio627326.this.playlist = playlist;
               Audio627326.this.playlist.repeatMode = repeatMode;
               Audio627326.this.playlist.shuffleMode = shuffleMode;
               // syncServicePlaylist keeps the service's current track selected in the new list
               // and also hands the list to the service when it plays the same playlist.
               Audio627326.this.syncServicePlaylist( Audio627326.this.playlist );
               Audio627326.this.refreshPlaylistView();
               Audio627326.this.updateShuffleIcon( getShuffleMode() );
               Audio627326.this.updateRepeatIcon( getRepeatMode() );
               // Writes the freshly loaded list back through the manager; the expanded case below
               // does not call this because its request already asked the manager to save after
               // expanding.
               Audio627326.this.savePlaylist();
               if ( wasPlayingCurrentPlaylist )
               {
                  // audioService cannot be null here, since wasPlayingCurrentPlaylist only becomes
                  // true when the service was bound.
                  Audio627326.this.audioService.setPlaylist( Audio627326.this.playlist );
                  Audio627326.this.audioService.startIndex = 0;
               }
               Audio627326.this.updatePlayerControls();
               // Restores the paused blink that updatePlayerControls may have stopped while it
               // refreshed the controls.
               if ( Audio627326.this.audioService != null
                     && Audio627326.this.isPlayingCurrentPlaylist()
                     && Audio627326.this.audioService.getState() == AudioService.PlaybackState.Paused )
               {
                  if ( blinker != null ) blinker.start();
               }
            }
         }
         else if ( "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
         {
            // When no saved playlist could be loaded, the list is rebuilt by expanding it from the
            // resource arrays.
            Audio627326.this.openPlaylistManager();
         }
         else if ( "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
         {
            boolean wasPlayingCurrentPlaylist = false;
            if ( Audio627326.this.audioService != null )
               wasPlayingCurrentPlaylist = Audio627326.this.audioService.getPlaylist() == null || Audio627326.this.audioService.getPlaylist().isSamePlaylist( Audio627326.this.playlist );
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist playlist = Audio627326_PlaylistManager.getSharedPlaylist();
            if ( playlist != null )
            {
               Audio627326.this.playlist = playlist;
               Audio627326.this.playlist.repeatMode = repeatMode;
               Audio627326.this.playlist.shuffleMode = shuffleMode;
               Audio627326.this.syncServicePlaylist( Audio627326.this.playlist );
               Audio627326.this.refreshPlaylistView();
               Audio627326.this.updateShuffleIcon( getShuffleMode() );
               Audio627326.this.updateRepeatIcon( getRepeatMode() );
               if ( wasPlayingCurrentPlaylist )
               {
                  Audio627326.this.audioService.setPlaylist( Audio627326.this.playlist );
                  Audio627326.this.audioService.startIndex = 0;
               }
            }
            // Runs even when no playlist came back, so the refresh progress action always
            // collapses once expansion ends.
            Audio627326.this.hideRefreshItem();
         }
         else if ( "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
         {
            // Nothing to update after a save.
         }
         else if ( "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.broadcast.ERROR".equals( action ) )
         {
            String status = intent.getStringExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.STATUS" );
            if ( status != null )
            {
               // valueOf throws for a status name that is not a PlaylistStatus constant; only
               // ERROR_EXPANDING changes the screen, by ending the refresh progress.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
               switch ( playlistStatus )
               {
                  case ERROR_EXPANDING:
                  {
                     Audio627326.this.hideRefreshItem();
                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }
   
   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
    * unregistered in onStop.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         // Ringtone results need no handling in this screen.
      }
   }

   /**
    * Reconciles the cache service's records for every playlist item with the files on disk and
    * with the playback service's current state, off the main thread. The activity field must be
    * set before execute(), which cacheConnection does. doInBackground returns a Boolean telling
    * whether any record changed; onPostExecute then redraws the list.
    */
   final class CacheSyncTask extends AsyncTask<Object, Void, Object>
   {
      Audio627326 activity;

      @Override
      protected final Object doInBackground( Object[] params )
      {
         // Reads the activity's playlist and service references from the background thread; they
         // can change on the main thread while the loop runs.
         Playlist playlist = activity.playlist;
         boolean dataChanged = false;
         
         if ( playlist == null || activity.audioCacheService == null )
         {
            // Returns Boolean false, so onPostExecute does nothing when there is no playlist or
            // the cache service is not bound.
            return dataChanged;
         }
         
         // When the cache is not available every complete item fails the file check below and is
         // marked incomplete.
         final boolean cacheEnabled = CacheSettings.isCacheAvailable();
         final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
         
         // With a bound playback service the loop also fixes playing, streaming and paused
         // markers; without one, only file checks are done.
         if ( activity.audioService != null )
         {
            boolean isCurrentPlaylist = playlist.isSamePlaylist( activity.audioService.getPlaylist() );
            // When the service plays another playlist, items are compared against
            // AudioItem.empty() instead of the service's current item.
            AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            for ( int i = 0, count = playlist.size(); i < count; ++i )
            {
               // Cancellation from onStop stops the scan between items; records already changed
               // stay changed.
               if ( isCancelled() ) break;

               AudioItem item = playlist.getItem( i );
               if ( item == null ) continue;
               
               String uri = item.uri;
               boolean isCurrentItem = item.isSameAs( currentItem );
               
               // Only items the cache already knows are reconciled; unknown URIs are skipped.
               if ( activity.audioCacheService.hasItem( uri ) )
               {
                  CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                  // A complete record whose file is gone, or whose file name is null or empty, is
                  // marked incomplete so the row no longer claims a local copy.
                  if ( cacheItem.complete )
                  {
                     boolean fileExists = false;
                     if ( cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
                     {
                        File file = new File( activity.audioCacheService.getItemFilePath( cacheItem.fileName ) );
                        if ( file.exists() )
                           fileExists = true;
                     }
                     if ( fileExists == false )
                     {
                        activity.audioCacheService.setItemComplete( uri, false );
                        dataChanged = true;
                     }
                  }
                  else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                  {
                     boolean fileExists = false;
                     if ( cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
                     {
                        File file = new File( activity.audioCacheService.getItemFilePath( cacheItem.fileName ) );
                        if ( file.exists() )
                           fileExists = true;
                     }
                     if ( fileExists )
                     {
                        activity.audioCacheService.setItemComplete( uri, true );
                     }
                     else
                     {
                        activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                     }
                     dataChanged = true;
                  }
                  
                  CacheItem.CacheState cacheState = cacheItem.state;
                  // Queued items are sent to the download queue again when auto-download is on,
                  // but only if the item is cacheable and not a live stream.
                  if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED )
                  {
                     if ( item.isCacheable() && item.type.isLiveStream() == false )
                        activity.audioCacheService.queueDownload( item.uri );
                  }
                  else if ( cacheState == CacheItem.CacheState.PLAYING
                     || cacheState == CacheItem.CacheState.STREAMING )
                  {
                     // A playing or streaming marker is reset to STOPPED unless this item is the
                     // service's current item in this same playlist, so leftover markers from
                     // earlier playback are cleared.
                     if ( isCurrentPlaylist == false || isCurrentItem == false )
                     {
                        activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
                        dataChanged = true;
                     }
                  }
               }
               
               // For the service's current item the marker is set from the live state: STREAMING
               // or PLAYING while playing, PAUSED while paused; a stopped service leaves the
               // marker alone.
               if ( isCurrentPlaylist && isCurrentItem )
               {
                  if ( activity.audioService.isPlaying() )
                  {
                     if ( activity.audioService.isStreaming() )
                        activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STREAMING );
                     else
                        activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PLAYING );
                     dataChanged = true;
                  }
                  else if ( activity.audioService.isPaused() )
                  {
                     activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PAUSED );
                     dataChanged = true;
                  }
               }
            }
         }
         else
         {
            // Without a playback service only the file checks run, with the same rules as above.
            for ( int i = 0, count = playlist.size(); i < count; ++i )
            {
               if ( isCancelled() ) break;

               AudioItem item = playlist.getItem( i );
               if ( item == null ) continue;
               
               String uri = item.uri;
               
               if ( activity.audioCacheService.hasItem( uri ) )
               {
                  CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                  if ( cacheItem.complete )
                  {
                     boolean fileExists = false;
                     if ( cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
                     {
                        File file = new File( activity.audioCacheService.getItemFilePath( cacheItem.fileName ) );
                        if ( file.exists() )
                           fileExists = true;
                     }
                     if ( fileExists == false )
                     {
                        activity.audioCacheService.setItemComplete( uri, false );
                        dataChanged = true;
                     }
                  }
                  else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                  {
                     boolean fileExists = false;
                     if ( cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
                     {
                        File file = new File( activity.audioCacheService.getItemFilePath( cacheItem.fileName ) );
                        if ( file.exists() )
                           fileExists = true;
                     }
                     if ( fileExists )
                     {
                        activity.audioCacheService.setItemComplete( uri, true );
                     }
                     else
                     {
                        activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                     }
                     dataChanged = true;
                  }
               }
            }
         }
         return dataChanged;
      }
      
      @Override
      protected final void onPostExecute( Object result )
      {
         // doInBackground returns an autoboxed Boolean, so the cast always succeeds; the adapter
         // is told to redraw only when something changed and the task was not cancelled.
         boolean dataChanged = (Boolean)result;
         if ( !isCancelled() && dataChanged )
         {
            if ( activity.recyclerView != null )
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if ( adapter != null ) adapter.notifyDataSetChanged();
            }
         }
      }
      
      @Override
      protected final void onCancelled()
      {
      }
   }

   @Override
   public void onSaveInstanceState( Bundle outState )
   {
      super.onSaveInstanceState( outState );
      
      // The item whose info lookup was running is saved so onCreate treats track info as active
      // and loads the playlist without age limit.
      if ( this.pendingInfoItem != null ) outState.putParcelable( "GettingTrackInfo", this.pendingInfoItem );
      outState.putString( "LastBad7Html", lastBadHtml );
      outState.putBoolean( "ShowingTrackInfo", this.showingTrackInfo );
      // The scroll offset is captured only while the info dialog is open; otherwise any earlier
      // value is not saved.
      if ( this.showingTrackInfo && this.trackInfoView != null )
      {
         View scrollView = this.trackInfoView.findViewById( R.id.scrollview );
         if ( scrollView != null )
         {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
         }
      }
      outState.putString( "TrackInfoTitle", this.trackInfoTitle );
      outState.putString( "TrackInfoAlbum", this.trackInfoAlbum );
      outState.putString( "TrackInfoArtist", this.trackInfoArtist );
      outState.putString( "TrackInfoYear", this.trackInfoYear );
      outState.putString( "TrackInfoShoutcast", this.trackInfoShoutcast );
      outState.putString( "TrackInfoDescription", this.trackInfoDescription );
      outState.putBoolean( "StartProgressWhenActionReady", this.progressWhenReady );
      outState.putBoolean( "NeedRefreshAction", this.needRefreshAction );
      outState.putBoolean( "PlaylistIsExpandable", this.playlistExpandable );
      outState.putString( "StatusText", this.statusText );
   }

   @Override
   protected void onRestoreInstanceState( Bundle inState )
   {
      super.onRestoreInstanceState( inState );
   }
   
   @Override
   protected void onUserLeaveHint()
   {
   }

   private static boolean playerEnabled = true;
   /**
    * Shared by all instances; only isParentReachable uses it.
    */
   private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

   /**
    * Binding to the playback service sets audioService and then reconciles the service's playlist
    * with this screen's and runs any auto-play that was waiting for the service.
    */
   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected( ComponentName cn, IBinder serviceBinder )
      {
         // The binder holds a reference to the service; if it yields null, the null checks below
         // skip playlist handling and updatePlayerControls shows the idle state.
         audioService = (AudioService)( (ServiceBinder)serviceBinder ).serviceRef.get();
         Audio627326.this.serviceBound = true;
         
         Audio627326.this.updatePlayerControls();

         if ( audioService != null )
         {
            // Resumes the paused blink when the service is paused on this screen's playlist.
            if ( Audio627326.this.isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
            {
               if ( blinker != null ) blinker.start();
            }
         }
         
         // If the service has no playlist yet, initialize it with ours.
         // Also, check if we need to play a track.
         if ( playlist != null && audioService != null )
         {
            // Three cases: an empty service gets our playlist; a service already holding the same
            // playlist becomes the owner of the instance we display; a service with a different
            // playlist is left alone.
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist == null || servicePlaylist.size() == 0 )
            {
               audioService.setPlaylist( Audio627326.this.playlist );
               audioService.startIndex = 0;
               // Auto-play is switched off so handing over the playlist does not start playback by
               // itself.
               audioService.setAutoPlay( false );
            }
            else if ( Audio627326.this.playlist.isSamePlaylist( servicePlaylist ) )
            {
               // Adopting the service's instance keeps the displayed current index and order
               // identical to what the service plays, and the adapter is pointed at that same
               // instance.
               Audio627326.this.playlist = servicePlaylist;
               audioService.startIndex = 0;
               audioService.setAutoPlay( false );

               PlaylistAdapter adapter = (PlaylistAdapter)Audio627326.this.recyclerView.getAdapter();
               if ( adapter != null ) adapter.setPlaylist( servicePlaylist );
            }
            // autoPlayTrack comes from the "AutoPlayTrack" extra of the launching intent and is
            // consumed once; autoPlayPending plays from track 0 instead.
            if ( autoPlayTrack >= 0 )
            {
               Audio627326.this.playTrack( autoPlayTrack );
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if ( autoPlayPending )
            {
               Audio627326.this.playTrack( 0 );
               autoPlayPending = false;
            }
         }

         Audio627326.this.updateShuffleIcon( Audio627326.this.getShuffleMode() );
         Audio627326.this.updateRepeatIcon( Audio627326.this.getRepeatMode() );
      }
      
      @Override
      public final void onServiceDisconnected( ComponentName cn )
      {
         // Only the bound flag is cleared; audioService still points at the old service until
         // onDestroy.
         Audio627326.this.serviceBound = false;
      }
   };
   
   /**
    * Binding to the cache service selects the cache file, merges the screen's own cache file into
    * it, and then starts a CacheSyncTask.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected( ComponentName cn, IBinder serviceBinder )
      {
         Audio627326.this.audioCacheService = (AudioCacheService)( (ServiceBinder)serviceBinder ).serviceRef.get();
         Audio627326.this.cacheBound = true;
         
         // Selection and merge run before the sync task starts, so the task sees the records after
         // the merge.
         Audio627326.this.audioCacheService.selectCache( "audio_cache.dat" );
         Audio627326.this.audioCacheService.mergeCachedFile( "Audio627326_cache.dat" );
         // An inner-class instance needs an enclosing activity, hence the qualified new; the
         // activity field is set before execute because doInBackground reads it at once.
         Audio627326.this.cacheTask = Audio627326.this.new CacheSyncTask();
         Audio627326.this.cacheTask.activity = Audio627326.this;
         Audio627326.this.cacheTask.execute();
      }
      
      @Override
      public final void onServiceDisconnected( ComponentName cn )
      {
         Audio627326.this.cacheBound = false;
         Audio627326.this.pendingServiceHolder = null;
      }
   };
   
   /**
    * Stays -1 until onCreate resolves the app name resource, which share texts use as a fallback.
    */
   int iconResId = -1;
   /**
    * Both fields hold -1 when no permission flow is in progress; they are set together when a
    * ringtone, notification or alarm request starts and cleared together when it ends.
    */
   private int pendingPermissionRequest = -1;
   private int pendingItemIndex = -1;
   private View trackInfoView;
   /**
    * Contents and scroll offset of the track info dialog, kept in fields so onPrepareDialog can
    * fill the view and onSaveInstanceState can save them.
    */
   int trackInfoScrollY;
   boolean showingTrackInfo;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoTitle;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info lookup is running; showDialog(DIALOG_GETTING_INFO) reads it in
    * onPrepareDialog to start the lookup.
    */
   AudioItem pendingInfoItem;
   /**
    * The running metadata task, so the progress dialog's cancel and onDestroy can cancel it.
    */
   MetadataTask infoTask;
   /**
    * URI of the last live stream whose info lookup failed; a new request for the same URI skips
    * the network lookup and shows only basic info.
    */
   volatile String lastBadHtml;
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private boolean playlistExpandable;
   private boolean autoPlayPending;
   private boolean activityRetained;
   private Audio627326.CacheSyncTask cacheTask;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private MenuItem refreshMenuItem;
   /**
    * Set when showRefreshItem is called before the options menu exists; onCreateOptionsMenu then
    * expands the refresh action.
    */
   private boolean progressWhenReady;
   /**
    * Whether the options menu keeps its refresh item; onCreate sets it for playlists that must be
    * expanded.
    */
   private boolean needRefreshAction;
   private SeekBar seekBar;
   private TextView totalTimeView;
   private TextView currentTimeView;
   private TextView titleView;
   /**
    * Mirrors the title text and is compared with the no-track string to decide whether to
    * overwrite the title.
    */
   private String statusText;
   private Playlist playlist;
   private CacheSession pendingServiceHolder;
   /**
    * Re-read from PodcastPreferences in every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast is reused so a new message replaces the one on screen instead of queuing behind it.
    */
   private Toast toast = null;
   // Placeholder until the toolbar colors are known
   private int primaryColor = -536870913;
   private int accentColor = -536870913;
   
   private SharedPreferences getPrefs()
   {
      // A named preferences file that holds the shuffle and repeat modes; list position is kept in
      // the activity's own preferences instead.
      return this.getSharedPreferences( "com.mivorio.dev653868.app1073537.AudioActivity", Context.MODE_PRIVATE );
   }
   
   /**
    * Stores the first fully visible row, plus the playlist's player state and current index, in
    * the activity preferences.
    */
   private void saveListPosition()
   {
      if ( this.layoutManager != null )
      {
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION occurs when no row is fully visible, for example with an empty list, and is
         // stored as 0.
         if ( index == RecyclerView.NO_POSITION ) index = 0;
         
         SharedPreferences prefs = this.getPreferences( MODE_PRIVATE );
         if ( prefs == null ) return;
         SharedPreferences.Editor editor = prefs.edit();
         if ( editor == null ) return;
         editor.putInt( "listIndex", index );
         if ( this.playlist != null )
         {
            editor.putString( "playerState", this.playlist.playerState.name() );
            editor.putInt( "currentTrack", this.playlist.getCurrentIndex() );
         }
         // commit writes synchronously, so the position is on disk before the screen goes away.
         editor.commit();
      }
   }
   
   private void restoreListPosition()
   {
      SharedPreferences prefs = this.getPreferences( MODE_PRIVATE );
      if ( prefs == null ) return;
      
      // Scrolls back to the stored row, or to row 0 when none was stored.
      int index = prefs.getInt( "listIndex", 0 );
      if ( this.layoutManager != null )
         this.layoutManager.scrollToPosition( index );
   }
   
   /**
    * Picks the repeat mode in the order preferences, playlist, service, OFF. loadRepeatMode only
    * returns null when getPrefs() returns null, and otherwise falls back to OFF itself, so with
    * nothing stored the result is OFF and the playlist is not consulted.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      if ( repeatMode != null )
         return repeatMode;
      
      if ( this.playlist != null )
         return this.playlist.repeatMode;
      
      if ( this.audioService != null )
         return audioService.getRepeatMode();
      
      return Playlist.RepeatMode.OFF;
   }
   
   /**
    * Same order as getRepeatMode: preferences, playlist, service, then SEQUENTIAL; with nothing
    * stored the preference default already gives SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = loadShuffleMode();
      if ( shuffleMode != null )
         return shuffleMode;
      
      if ( this.playlist != null )
         return this.playlist.shuffleMode;
      
      if ( this.audioService != null )
         return audioService.getShuffleMode();
      
      return Playlist.ShuffleMode.SEQUENTIAL;
   }
   
   private Playlist.ShuffleMode loadShuffleMode()
   {
      SharedPreferences prefs = getPrefs();
      if ( prefs == null ) return null;
      
      // valueOf throws if the stored string is not a ShuffleMode constant name; setShuffleMode
      // only ever stores constant names.
      return Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
   }
   
   private Playlist.RepeatMode loadRepeatMode()
   {
      SharedPreferences prefs = getPrefs();
      if ( prefs == null ) return null;
      
      return Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
   }
   
   /**
    * SEQUENTIAL and any other mode show the shuffle drawable tinted with the accent color; SHUFFLE
    * keeps the current drawable and tints it with the primary color to mark it active.
    */
   private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
   {
      ImageButton shuffleButton = (ImageButton)this.findViewById( R.id.indicator_shuffle );
      if ( shuffleButton == null ) return;
      
      switch ( shuffleMode )
      {
         case SEQUENTIAL:
            shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
            shuffleButton.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
            break;
         case SHUFFLE:
            shuffleButton.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
            break;
         default:
            shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
            shuffleButton.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
            break;
      }
   }
   
   /**
    * Applies the mode to this screen's playlist, reshuffling it for SHUFFLE, then to the service's
    * playlist, updates the icon, stores the mode, and shows the message when one is given.
    */
   private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
   {
      if ( this.playlist != null )
      {
         this.playlist.shuffleMode = shuffleMode;
         if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) this.playlist.shuffle();
      }
      Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
      if ( servicePlaylist != null )
      {
         servicePlaylist.shuffleMode = shuffleMode;
         // The service's list is shuffled separately only when it does not already report the same
         // order as ours, so a service holding our own instance is not shuffled a second time.
         if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE
               && ( this.playlist == null || !servicePlaylist.hasSameOrder( this.playlist ) ) )
            servicePlaylist.shuffle();
      }
      this.updateShuffleIcon( shuffleMode );
      SharedPreferences prefs = getPrefs();
      if ( prefs != null )
      {
         SharedPreferences.Editor editor = prefs.edit();
         if ( editor != null )
         {
            editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
            editor.commit();
         }
      }
      if ( message != null && message.length() > 0 ) this.showToast( message );
   }
   
   /**
    * OFF shows the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon in the
    * primary color, ALL_TRACKS the plain icon in the primary color.
    */
   private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
   {
      ImageView repeatView = (ImageView)this.findViewById( R.id.indicator_repeat );
      if ( repeatView == null ) return;
      
      switch ( repeatMode )
      {
         case OFF:
            repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
            repeatView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
            break;
         case ONE_TRACK:
            repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
            repeatView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
            break;
         case ALL_TRACKS:
            repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
            // The next setColorFilter call replaces this filter, so the visible tint is
            // primaryColor.
            repeatView.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
            repeatView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
            break;
         default:
            repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
            repeatView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
            break;
      }
   }
   
   /**
    * The service, the playlist, the icon and the stored preference all receive the same mode, so
    * later getRepeatMode calls return it.
    */
   private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
   {
      if ( this.audioService != null ) this.audioService.setRepeatMode( repeatMode );
      if ( this.playlist != null ) this.playlist.repeatMode = repeatMode;
      this.updateRepeatIcon( repeatMode );
      SharedPreferences prefs = getPrefs();
      if ( prefs != null )
      {
         SharedPreferences.Editor editor = prefs.edit();
         if ( editor != null )
         {
            editor.putString( "REPEAT_MODE", repeatMode.name() );
            editor.commit();
         }
      }
      if ( message != null && message.length() > 0 ) this.showToast( message );
   }
   
   // Hands the reloaded playlist to the service, keeping the service's current track selected.
   private void syncServicePlaylist( Playlist playlist )
   {
      if ( this.audioService == null || playlist == null ) return;
      
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if ( servicePlaylist != null )
      {
         Playlist.prepare();
         // Callers assign this.playlist before the call, so this.playlist and the argument are the
         // same object here.
         if ( !servicePlaylist.matches( this.playlist ) )
         {
            if ( !servicePlaylist.isSamePlaylist( playlist ) ) return;
            
            // The service's index is kept when the item at that index is still the service's
            // current item. Otherwise the current item is searched in the new list, first as an
            // item and then by URI; e.g. a current track that moved from index 3 to 5 in the
            // reloaded list gives index 5.
            int index = servicePlaylist.getCurrentIndex();
            if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), this.audioService.getCurrentItem() ) )
            {
               AudioItem currentItem = this.audioService.getCurrentItem();
               if ( currentItem != null )
               {
                  index = playlist.indexOf( currentItem );
                  if ( index == -1 ) index = playlist.indexOfUri( currentItem.uri );
               }
               else
               {
                  index = -1;
               }
            }
            // An index of -1, or one past the new list's end, leaves the new list's current index
            // unchanged.
            if ( playlist.isValidIndex( index ) ) playlist.setCurrentIndex( index );
         }
         // The service's playback state is copied into the list so rows can show it.
         playlist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist( playlist );
      this.audioService.startIndex = 0;
   }
   
   private void savePlaylist()
   {
      // The playlist is passed through the manager's static shared slot, while the intent only
      // names the JSON file to write.
      Intent intent = new Intent( "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.action.SAVE"
         , null
         , Audio627326.this
         , Audio627326_PlaylistManager.class );
      intent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627326_playlist.json" );
      Audio627326_PlaylistManager.setSharedPlaylist( this.playlist );
      startService( intent );
   }
   
   /**
    * Collapses the refresh action and drops any deferred request to expand it.
    */
   private void hideRefreshItem()
   {
      if ( this.refreshMenuItem != null )
         android.support.v4.view.MenuItemCompat.collapseActionView( this.refreshMenuItem );
      this.progressWhenReady = false;
   }

   /**
    * If the menu item exists the action view is expanded now; otherwise progressWhenReady makes
    * onCreateOptionsMenu expand it once the menu is built.
    */
   private void showRefreshItem()
   {
      if ( this.refreshMenuItem != null )
      {
         android.support.v4.view.MenuItemCompat.expandActionView( this.refreshMenuItem );
         this.progressWhenReady = false;
      }
      else
         this.progressWhenReady = true;
   }
   
   /**
    * Asks the playlist manager to expand the playlist from the track resource arrays and save it
    * afterwards. A skeleton playlist carrying the stored modes and this class name as id goes into
    * the shared slot first; the result returns as PLAYLIST_EXPANDED or ERROR, and the refresh
    * progress shows until then.
    */
   private void openPlaylistManager()
   {
      Intent plmIntent = new Intent( "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.action.EXPAND"
         , null
         , this.getApplicationContext()
         , Audio627326_PlaylistManager.class );
      
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
      expander.name = "Audio627326/playlist_96";
      expander.kind = Playlist.PlaylistKind.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.id = getClass().getName();
      
      Audio627326_PlaylistManager.setSharedPlaylist( expander.build() );
      
      plmIntent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627326_track_files );
      plmIntent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627326_track_titles );
      plmIntent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627326_track_descriptions );
      plmIntent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627326_track_types );
      plmIntent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627326_playlist.json" );
      plmIntent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
      this.startService( plmIntent );
      
      this.showRefreshItem();
   }
   
   /**
    * Creates the list adapter on first use and otherwise gives the existing adapter the current
    * playlist, then restores the scroll position and runs any pending auto-play.
    */
   private void refreshPlaylistView()
   {
      if ( this.recyclerView == null ) return;
      
      RecyclerView.Adapter currentAdapter = this.recyclerView.getAdapter();
      if ( currentAdapter == null )
      {
         this.recyclerView.setAdapter( new PlaylistAdapter( this  // context
               , this // item click listener
               , this //  context menu listener
               , this.playlist // playlist
               , R.layout.audio_list_row_audio627326 // row layout resource ID
               ) );
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)currentAdapter;
         if ( adapter != null ) adapter.setPlaylist( this.playlist );
      }
      this.restoreListPosition();
      
      // Auto-play starts only if the service is stopped, or paused on another playlist, so a
      // paused track of this playlist is not replaced; autoPlayTrack is cleared either way.
      // Without a bound service the request stays for serviceConnection.
      if ( this.playlist != null && this.audioService != null )
      {
         if ( this.autoPlayTrack >= 0 )
         {
            boolean currentPlaylist = this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) ;
            if ( this.audioService.isStopped() || ( this.audioService.isPaused() && currentPlaylist == false ) )
               this.playTrack( this.autoPlayTrack );
            this.autoPlayTrack = -1;
         }
         else if ( this.autoPlayPending )
         {
            boolean currentPlaylist = this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) ;
            if ( this.audioService.isStopped() || ( this.audioService.isPaused() && currentPlaylist == false ) )
               this.playTrack( 0 );
         }
         else
            return;
         this.autoPlayPending = false;
      }
   }
   
   /**
    * Sets primaryColor and accentColor and tints the player controls with them. A value of -1
    * means the primary color comes from the toolbar theme's text color; if that theme attribute is
    * missing, the field keeps its earlier value.
    */
   private void applyThemeColors( int primaryColor )
   {
      if ( primaryColor == -1 )
      {
         int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
         if ( themeId != 0 )
         {
            primaryColor = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, themeId ) );
            this.primaryColor = primaryColor;
         }
      }
      else
      {
         this.primaryColor = primaryColor;
      }

      // The accent falls back to the primary color, and is replaced by the theme's secondary text
      // color when a toolbar theme exists.
      this.accentColor = this.primaryColor;

      {
         int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
         if ( themeId != 0 )
         {
            this.accentColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.createThemedContext( this, themeId ), this.primaryColor );
         }
      }
      
      ImageView playView = (ImageView)this.findViewById( R.id.play );
      if ( playView != null ) playView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
      ImageView pauseView = (ImageView)this.findViewById( R.id.pause );
      if ( pauseView != null ) pauseView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
      TextView trackTitleView = (TextView)this.findViewById( R.id.track_title );
      if ( trackTitleView != null ) trackTitleView.setTextColor( this.primaryColor );
      TextView timeCurrentView = (TextView)this.findViewById( R.id.time_current );
      if ( timeCurrentView != null ) timeCurrentView.setTextColor( this.primaryColor );
      ImageView prevView = (ImageView)this.findViewById( R.id.prev );
      if ( prevView != null ) prevView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
      ImageView nextView = (ImageView)this.findViewById( R.id.next );
      if ( nextView != null ) nextView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
      ImageView shuffleView = (ImageView)this.findViewById( R.id.indicator_shuffle );
      // Shuffle and repeat start with the accent tint; updateShuffleIcon and updateRepeatIcon
      // later switch active modes to the primary color.
      if ( shuffleView != null ) shuffleView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
      ImageView repeatView = (ImageView)this.findViewById( R.id.indicator_repeat );
      if ( repeatView != null ) repeatView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
      TextView timeTotalView = (TextView)this.findViewById( R.id.time_total );
      if ( timeTotalView != null ) timeTotalView.setTextColor( this.primaryColor );
   }
   
   @Override
   protected void setContentView()
   {
      // Called by the base class to install the layout with the music controls stub and the list.
      setContentView( R.layout.audio_main );
   }
   
   @Override
   protected boolean isParentReachable()
   {
      return themeHelper.isParentReachable( this, "material" );
   }
   
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString( R.string.Audio627326_activity_title );
   }
   
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }
   
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }
   
   @Override
   public String[] getParentClassNamesArray()
   {
      return this.getResources().getStringArray( R.array.activity_000_classes );
   }
   
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }
   
   /**
    * A primary color other than -1 becomes the background of the music controls. The swatch color
    * goes to applyThemeColors, where -1 falls back to the toolbar theme colors.
    */
   @Override
   protected void onToolbarSwatchReady( int primaryColor, int swatchRgbColor )
   {
      if ( primaryColor != -1 )
      {
         this.toolbarColor = primaryColor;
         LinearLayout musicControlsContainer = (LinearLayout)this.findViewById( R.id.music_controls );
         if ( musicControlsContainer != null ) musicControlsContainer.setBackgroundColor( toolbarColor );
      }
      applyThemeColors( swatchRgbColor );
   }
   
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      
      this.findViewById( R.id.contentAdLayout );
      AdManager.loadContentAd();
   }
   
   /**
    * Shows exactly one of play or pause. The playing flag is forced to false unless the service
    * plays this screen's playlist, so another screen's playback shows the play button here.
    */
   private void updatePlayPauseButtons( boolean playing )
   {
      playing = playing && isPlayingCurrentPlaylist();
      if ( this.playButton == null ) this.playButton = (ImageButton)this.findViewById( R.id.play );
      if ( this.playButton != null )
      {
         if ( playing )
            this.playButton.setVisibility( View.GONE );
         else
            this.playButton.setVisibility( View.VISIBLE );
      }
      if ( this.pauseButton == null ) this.pauseButton = (ImageButton)this.findViewById( R.id.pause );
      if ( this.pauseButton != null )
      {
         if ( playing )
            this.pauseButton.setVisibility( View.VISIBLE );
         else
            this.pauseButton.setVisibility( View.GONE );
      }
   }
   
   /**
    * Empty or null messages are ignored; the shared Toast is created once with empty text and then
    * has its text replaced.
    */
   private void showToast( String message )
   {
      if ( message != null && message.length() > 0 )
      {
         if ( this.toast == null )
            this.toast = Toast.makeText( Audio627326.this, "", Toast.LENGTH_SHORT );
         if ( this.toast != null )
         {
            this.toast.setText( message );
            this.toast.show();
         }
      }
   }

   /**
    * bindPending stops onStart from calling bindService again before the first connection
    * callback; onStop resets both flags after unbinding.
    */
   private boolean serviceBound = false;
   private boolean bindPending = false;
   /**
    * Feature switches for context menu entries and the share action.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationSoundEnabled = true;
   private boolean alarmSoundEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean blinkVisible = false;
   /**
    * Each tick flips the current time view between visible and invisible; blinkVisible only
    * changes while the view has been looked up.
    */
   private BlinkTimer blinker = new BlinkTimer( new Runnable()
   {
      @Override
      public void run()
      {
         if ( currentTimeView != null )
         {
            currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
            blinkVisible = !blinkVisible;
         }
      }
   } );
   /**
    * Created with the activity on the main thread, so posted runnables run on the main thread;
    * metadata callbacks use it to reach the UI.
    */
   private final Handler handler = new Handler();
   private int rotation = -1;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   /**
    * Track to play once the service is bound, or -1 for none.
    */
   private int autoPlayTrack = -1;
   private int toolbarColor;
   
   /**
    * Group IDs of context menu entries; onContextItemSelected dispatches on them while the item ID
    * holds the track index.
    */
   private static final int CONTEXT_GROUP_RINGTONE = 1;
   private static final int CONTEXT_GROUP_NOTIFICATION = 2;
   private static final int CONTEXT_GROUP_ALARM = 3;
   private static final int CONTEXT_GROUP_SHARE = 4;
   private static final int CONTEXT_GROUP_INFO = 6;
   private static final int CONTEXT_GROUP_PLAY = 14;
   private static final int CONTEXT_GROUP_OPEN_EXTERNAL = 15;
   private static final int CONTEXT_GROUP_PAUSE = 16;
   private static final int CONTEXT_GROUP_STOP = 17;
   private static final int CONTEXT_GROUP_RESTART = 18;
   private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
   private static final int CONTEXT_GROUP_DOWNLOAD = 12;
   private static final int CONTEXT_GROUP_CLEAR = 13;
   private static final int CONTEXT_GROUP_DELETE = 19;

   /**
    * IDs for showDialog: DIALOG_GETTING_INFO shows progress and starts the lookup in
    * onPrepareDialog, and DIALOG_TRACK_INFO shows the result.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_INFO = 3;

   /**
    * REQUEST_WRITE_SETTINGS is used with startActivityForResult; the three storage codes are also
    * the requestPermissions codes, so onRequestPermissionsResult maps each one back to its sound
    * type.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;
   private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
   private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

   private static String buildEventName()
   {
      // Always returns "audio_event".
      return "Audio".toLowerCase() + "_event";
   }
   
   @Override
   public boolean onCreateOptionsMenu( Menu menu )
   {
      // Inflates the list menu, pins the share action to the toolbar when sharing is on, and keeps
      // the refresh item only when needRefreshAction is set.
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate( R.menu.audio_list_options_menu, menu );
      if ( this.shareMenuEnabled )
      {
         MenuItem shareItem = menu.findItem( R.id.share );
         if ( shareItem != null )
         {
            shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            {
               if ( shareItem != null )
               {
                  shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                  shareItem.setIcon( R.drawable.ic_share_black_24dp );
               }
            }
         }
      }
      else
      {
         menu.removeItem( R.id.share );
      }
      if ( needRefreshAction )
      {
         // The item is kept so showRefreshItem and hideRefreshItem can expand and collapse it; a
         // request made before the menu existed is carried out now.
         this.refreshMenuItem = menu.findItem( R.id.refresh );
         if ( this.progressWhenReady ) this.showRefreshItem();
      }
      else
      {
         this.refreshMenuItem = null;
         menu.removeItem( R.id.refresh );
      }
      // Delegates to the base class overload with the already used inflater.
      return super.onCreateOptionsMenu( inflater, menu, false );
   }
   
   private boolean hasTelephony()
   {
      TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
      // Devices reporting PHONE_TYPE_NONE count as having no telephony; a missing TelephonyManager
      // counts as telephony present.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
   
   private boolean canWriteSettings()
   {
      // Below Android 6.0 (API 23) writing system settings needs no runtime grant, so it is
      // treated as allowed.
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
         return true;
      return Settings.System.canWrite( this );
   }
   
   /**
    * Records the request and track, then asks for confirmation. OK opens the system write-settings
    * screen for this package, and onActivityResult continues the flow; Cancel, a dismissal or any
    * other button clears the pending request.
    */
   private void requestWriteSettingsPermission( int requestCode, int itemIndex )
   {
      this.pendingPermissionRequest = requestCode;
      this.pendingItemIndex = itemIndex;
      showConfirmDialog( getString( R.string.write_settings_permission_request )
            , new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick( DialogInterface dialog, int which )
         {
            switch ( which )
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
                  // The package URI makes the settings screen open directly on this app's entry.
                  intent.setData( Uri.parse( "package:com.mivorio.dev653868.app1073537" ) );
                  startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default:
               {
                  Audio627326.this.pendingPermissionRequest = -1;
                  Audio627326.this.pendingItemIndex = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel( DialogInterface dialog )
         {
            Audio627326.this.pendingPermissionRequest = -1;
            Audio627326.this.pendingItemIndex = -1;
         }
      } );
   }
   
   /**
    * Records the request and track, then checks the storage permission. If missing, it either
    * shows a rationale dialog whose OK triggers the system request, or requests directly;
    * onRequestPermissionsResult finishes the job. If already granted, the sound is set at once and
    * the pending fields are cleared.
    */
   private void ensureStoragePermission( int requestCode, int itemIndex )
   {
      this.pendingPermissionRequest = requestCode;
      this.pendingItemIndex = itemIndex;
      
      int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
      if ( permissionCheck != PackageManager.PERMISSION_GRANTED )
      {
         if ( ActivityCompat.shouldShowRequestPermissionRationale( this
               , Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
         {
            showConfirmDialog( getString( R.string.file_save_permission_request )
                  , new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick( DialogInterface dialog, int which )
               {
                  switch ( which )
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        ActivityCompat.requestPermissions( Audio627326.this
                              , new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }
                              , Audio627326.this.pendingPermissionRequest );
                        break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                     {
                        Audio627326.this.pendingPermissionRequest = -1;
                        Audio627326.this.pendingItemIndex = -1;
                        break;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel( DialogInterface dialog )
               {
                  Audio627326.this.pendingPermissionRequest = -1;
                  Audio627326.this.pendingItemIndex = -1;
               }
            } );
         }
         else
         {
            ActivityCompat.requestPermissions( this
                  , new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }
                  , requestCode );
         }
      }
      else
      {
         // Maps each request code to its RingtoneManager type; other codes set nothing but still
         // clear the pending request.
         switch ( requestCode )
         {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
            {
               setAsSound( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
               break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
            {
               setAsSound( itemIndex, RingtoneManager.TYPE_RINGTONE );
               break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
            {
               setAsSound( itemIndex, RingtoneManager.TYPE_ALARM );
               break;
            }
            default:
            {
               break;
            }
         }
         this.pendingPermissionRequest = -1;
         this.pendingItemIndex = -1;
      }
   }
   
   private static boolean isExternalStorageMounted()
   {
        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
   }
   
   /**
    * Gives the localized name used in error toasts; any type other than ringtone, notification or
    * alarm throws IllegalArgumentException.
    */
   private String getSoundTypeName( int soundType )
   {
      switch ( soundType )
      {
         case RingtoneManager.TYPE_RINGTONE:
            return getString( R.string.ringtone );
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString( R.string.notification_sound );
         case RingtoneManager.TYPE_ALARM:
            return getString( R.string.alarm_sound );
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
   }

   /**
    * Checks storage, playlist, index, stream type and telephony in that order, stopping at the
    * first failure with a toast, then hands the item, its folder and the sound type to
    * SetRingtoneService.
    */
   private void setAsSound( int itemIndex, int soundType )
   {
      if ( isExternalStorageMounted() == false )
      {
         Toast.makeText( this
               , getString( R.string.unable_to_set_no_external_storage
                     , getSoundTypeName( soundType ) )
               , Toast.LENGTH_LONG ).show();
         return;
      }
      
      if ( this.playlist == null ) {
         Toast.makeText( this
               , R.string.error_no_playlist
               , Toast.LENGTH_LONG ).show();
         return;
      }
      
      // The index is checked first, so a cleared pending index of -1 ends in the
      // could-not-get-item toast rather than an exception.
      AudioItem item = this.playlist.isValidIndex( itemIndex ) ? this.playlist.getItem( itemIndex ) : null;
      if ( item == null )
      {
         Toast.makeText( this
               , R.string.error_could_not_get_selected_item
               , Toast.LENGTH_LONG ).show();
         return;
      }
      
      // Live streams have no fixed file that could be used as a sound.
      if ( item.type.isLiveStream() )
      {
         Toast.makeText( this
               , getString( R.string.unable_to_set_live_stream, getSoundTypeName( soundType ) )
               , Toast.LENGTH_LONG ).show();
         return;
      }
      
      // Only ringtones need telephony; notification and alarm sounds are allowed on such devices.
      if ( hasTelephony() == false && soundType == RingtoneManager.TYPE_RINGTONE )
      {
         Toast.makeText( this
               , R.string.unable_to_set_ringtone_on_wifi
               , Toast.LENGTH_LONG ).show();
         return;
      }

      Intent intent = new Intent( this, SetRingtoneService.class );
      intent.putExtra( "com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_ITEM", item );
      intent.putExtra( "com.mivorio.dev653868.app1073537.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder );
      intent.putExtra( "com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_TYPE", soundType );
      startService( intent );
   }

   /**
    * May be called from a metadata task's callback, so the dialog work is posted to the main
    * thread. The title shows the item title, plus the server's song title after a blank line when
    * there is one; the shoutcast section lists status, listeners, peak, maximum and bitrate, one
    * per line.
    */
   private void showTrackInfo( final AudioItem item, final TrackInfo2 trackInfo )
   {
      this.pendingInfoItem = null;
      this.infoTask = null;
      if ( handler == null ) return;
      
      handler.post( new Runnable()
      {
         @Override
         public void run()
         {
            Audio627326.this.removeDialog( DIALOG_GETTING_INFO );
            String trackTitle = "";
            
            // A null result or the TrackInfo2.empty() instance (compared by reference) shows just
            // the item title with an empty shoutcast section.
            if ( trackInfo == null || trackInfo == TrackInfo2.empty() )
            {
               Audio627326.this.trackInfoTitle = item.title;
            }
            else
            {
               String crlf = System.getProperty("line.separator");
               Audio627326.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + crlf + crlf + trackInfo.getSongTitle() : item.title;
               // A nonzero status selects the online label; e.g. status 1 with 12 current and 10
               // unique listeners gives the online line followed by the listener line with both
               // numbers.
               trackTitle = Audio627326.this.getString(
                     (trackInfo.status != 0) ?
                           R.string.metadata_status_online : R.string.metadata_status_offline)
                     + crlf +
                     Audio627326.this.getString( R.string.metadata_current_listeners
                           , trackInfo.currentListeners, trackInfo.uniqueListeners ) +
                     crlf +
                     Audio627326.this.getString( R.string.metadata_peak_listeners
                           , trackInfo.peakListeners ) +
                     crlf +
                     Audio627326.this.getString( R.string.metadata_max_listeners
                           , trackInfo.maxListeners ) +
                     crlf +
                     Audio627326.this.getString( R.string.metadata_bitrate
                           , trackInfo.bitrate );
            }
            
            Audio627326.this.trackInfoShoutcast = trackTitle;
            Audio627326.this.trackInfoArtist = "";
            Audio627326.this.trackInfoAlbum = "";
            Audio627326.this.trackInfoYear = "";
            Audio627326.this.trackInfoDescription = item.description;
            
            // Each new result opens at the top, unlike a restored dialog, which keeps its saved
            // offset.
            Audio627326.this.trackInfoScrollY = 0;
            Audio627326.this.showingTrackInfo = true;
            Audio627326.this.showDialog( DIALOG_TRACK_INFO );
            Audio627326.this.hasChangedHtml( item.uri );
         }});
   }
   
   /**
    * Both buttons share one listener, which tells them apart by the which argument; back or
    * outside taps go to the cancel listener.
    */
   private void showConfirmDialog( String message, final DialogInterface.OnClickListener buttonListener
         , android.content.DialogInterface.OnCancelListener cancelListener )
   {
      new android.support.v7.app.AlertDialog.Builder( this )
         .setMessage( message )
         .setPositiveButton( android.R.string.ok, buttonListener )
         .setNegativeButton( android.R.string.cancel, buttonListener )
         .setOnCancelListener( cancelListener )
         .create().show();
   }
   
   private boolean hasChangedHtml( String html )
   {
      // True for any non-null URI other than the last one that failed, e.g. with lastBadHtml set
      // to a URI, the same URI returns false and a different one true.
      return ( html != null ) && !html.equals( this.lastBadHtml );
   }

   @Override
   public void onActivityResult( int requestCode, int resultCode, Intent data )
   {
      switch ( requestCode )
      {
         // The settings screen's result code is not used; canWriteSettings is asked again, and
         // only a granted state with a complete pending request continues to the storage step.
         case REQUEST_WRITE_SETTINGS:
         {
            if ( canWriteSettings() )
            {
               if ( this.pendingPermissionRequest != -1 && this.pendingItemIndex != -1 )
                  ensureStoragePermission( this.pendingPermissionRequest, this.pendingItemIndex );
            }
            else
            {
               this.pendingPermissionRequest = -1;
               this.pendingItemIndex = -1;
            }
            break;
         }
      }
      super.onActivityResult( requestCode, resultCode, data );
   }
   
   @Override
   public void onRequestPermissionsResult( int requestCode
         , String permissions[], int[] grantResults )
   {
      switch ( requestCode )
      {
         case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
         {
            // An empty grantResults array, as for an interrupted request, counts as denied.
            if ( grantResults.length > 0
                  && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            {
               setAsSound( this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
            }
            break;
         }
         case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
         {
            if ( grantResults.length > 0
                  && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            {
               setAsSound( this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
            }
            break;
         }
         case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
         {
            if ( grantResults.length > 0
                  && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            {
               setAsSound( this.pendingItemIndex, RingtoneManager.TYPE_ALARM );
            }
            break;
         }
         default:
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
      }
      
      // Runs for every request code, including ones passed to the base class, so the pending
      // request never survives a result.
      this.pendingPermissionRequest = -1;
      this.pendingItemIndex = -1;
   }
   
   @Override
   protected void onPrepareDialog( int dialogId, Dialog dialog )
   {
      super.onPrepareDialog( dialogId, dialog );
      
      switch ( dialogId )
      {
         case DIALOG_TRACK_INFO:
         {
            if ( this.showingTrackInfo && this.trackInfoView != null )
            {
               TextView trackInfo = (TextView)this.trackInfoView.findViewById( R.id.title_text );
               if ( trackInfo != null )
                  trackInfo.setText( this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString( R.string.track_has_no_title ) );
               
               View artistHeading = this.trackInfoView.findViewById( R.id.artist_heading );
               View artistLine = this.trackInfoView.findViewById( R.id.artist_line );
               TextView artistText = (TextView)this.trackInfoView.findViewById( R.id.artist_text );
               if ( this.trackInfoArtist != null && this.trackInfoArtist.length()  > 0 )
               {
                  if ( artistHeading != null ) artistHeading.setVisibility( View.VISIBLE );
                  if ( artistLine != null ) artistLine.setVisibility( View.VISIBLE );
                  if ( artistText != null )
                  {
                     artistText.setText( this.trackInfoArtist );
                     artistText.setVisibility( View.VISIBLE );
                  }
               }
               else
               {
                  if ( artistHeading != null ) artistHeading.setVisibility( View.GONE );
                  if ( artistLine != null ) artistLine.setVisibility( View.GONE );
                  if ( artistText != null ) artistText.setVisibility( View.GONE );
               }

               View albumHeading = this.trackInfoView.findViewById( R.id.album_heading );
               View albumLine = this.trackInfoView.findViewById( R.id.album_line );
               TextView albumText = (TextView)this.trackInfoView.findViewById( R.id.album_text );
               if ( this.trackInfoAlbum != null && this.trackInfoAlbum.length()  > 0 )
               {
                  if ( albumHeading != null ) albumHeading.setVisibility( View.VISIBLE );
                  if ( albumLine != null ) albumLine.setVisibility( View.VISIBLE );
                  if ( albumText != null )
                  {
                     albumText.setText( this.trackInfoAlbum );
                     albumText.setVisibility( View.VISIBLE );
                  }
               }
               else
               {
                  if ( albumHeading != null ) albumHeading.setVisibility( View.GONE );
                  if ( albumLine != null ) albumLine.setVisibility( View.GONE );
                  if ( albumText != null ) albumText.setVisibility( View.GONE );
               }
               
               View yearHeading = this.trackInfoView.findViewById( R.id.year_heading );
               View yearLine = this.trackInfoView.findViewById( R.id.year_line );
               TextView yearText = (TextView)this.trackInfoView.findViewById( R.id.year_text );
               if ( this.trackInfoYear != null && this.trackInfoYear.length()  > 0 )
               {
                  if ( yearHeading != null ) yearHeading.setVisibility( View.VISIBLE );
                  if ( yearLine != null ) yearLine.setVisibility( View.VISIBLE );
                  if ( yearText != null )
                  {
                     yearText.setText( this.trackInfoYear );
                     yearText.setVisibility( View.VISIBLE );
                  }
               }
               else
               {
                  if ( yearHeading != null ) yearHeading.setVisibility( View.GONE );
                  if ( yearLine != null ) yearLine.setVisibility( View.GONE );
                  if ( yearText != null ) yearText.setVisibility( View.GONE );
               }

               View shoutcastHeading = this.trackInfoView.findViewById( R.id.shoutcast_heading );
               View shoutcastLine = this.trackInfoView.findViewById( R.id.shoutcast_line );
               TextView shoutcastText = (TextView)this.trackInfoView.findViewById( R.id.shoutcast_text );
               if ( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length()  > 0 )
               {
                  if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.VISIBLE );
                  if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.VISIBLE );
                  if ( shoutcastText != null )
                  {
                     shoutcastText.setText( this.trackInfoShoutcast );
                     shoutcastText.setVisibility( View.VISIBLE );
                  }
               }
               else
               {
                  if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.GONE );
                  if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.GONE );
                  if ( shoutcastText != null ) shoutcastText.setVisibility( View.GONE );
               }

               View notesHeading = this.trackInfoView.findViewById( R.id.description_heading );
               View notesLine = this.trackInfoView.findViewById( R.id.description_line );
               TextView notesText = (TextView)this.trackInfoView.findViewById( R.id.description_text );
               if ( this.trackInfoDescription != null && this.trackInfoDescription.length()  > 0 )
               {
                  if ( notesHeading != null ) notesHeading.setVisibility( View.VISIBLE );
                  if ( notesLine != null ) notesLine.setVisibility( View.VISIBLE );
                  if ( notesText != null )
                  {
                     notesText.setText( this.trackInfoDescription );
                     notesText.setVisibility( View.VISIBLE );
                     
                     final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById( R.id.scrollview );
                     if ( scrollView != null )
                     {
                        // Scrolling is posted so it runs after the dialog has laid out its
                        // content; the saved offset is only restored when a description is shown.
                        scrollView.post( new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo( 0, Audio627326.this.trackInfoScrollY );
                           }
                        } );
                     } 
                  }
               }
               else
               {
                  if ( notesHeading != null ) notesHeading.setVisibility( View.GONE );
                  if ( notesLine != null ) notesLine.setVisibility( View.GONE );
                  if ( notesText != null ) notesText.setVisibility( View.GONE );
               }
            }
            break;
         }
         case DIALOG_GETTING_INFO:
         {
            final AudioItem item = this.pendingInfoItem;
            // With no pending item there is nothing to look up, so the progress dialog is removed;
            // the removal is posted so it runs after this callback returns.
            if ( item == null )
            {
               if ( handler != null )
               {
                  handler.post( new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog( DIALOG_GETTING_INFO );
                     }
                  });
               }
               return;
            }
            
            if ( item.type.isLiveStream() )
            {
               // A live stream whose URI failed last time skips the network lookup and shows the
               // dialog with empty server info.
               if ( hasChangedHtml( item.uri ) )
               {
                  // Reassigns the same item, so it stays set while the task runs.
                  this.pendingInfoItem = item;
                  
                  MetadataTask.Callbacks trackCallback = new MetadataTask.Callbacks()
                  {
                     @Override
                     public void onTrackInfoReady( TrackInfo2 trackInfo )
                     {
                        // An unreachable server or a page that is not server information fails.
                        if ( trackInfo == null || !trackInfo.displayed )
                        {
                           onFailed();
                           return;
                        }
                        showTrackInfo( item, trackInfo );
                     }
                     // Clears the task state and, on the main thread, removes the progress dialog
                     // and remembers the failed URI; no info dialog is shown.
                     public void onFailed()
                     {
                        infoTask = null;
                        pendingInfoItem = null;
                        if ( handler == null ) return;
                        
                        handler.post( new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              removeDialog( DIALOG_GETTING_INFO );
                              lastBadHtml = item.uri;
                           }
                        });
                     }
                  };
                  
                  // The stream URI is passed as the only parameter; results come back through
                  // trackCallback.
                  ShoutcastInfoTask task = new ShoutcastInfoTask( trackCallback );
                  this.infoTask = task;
                  task.execute( new String[]{ item.uri } );
               }
               else
               {
                  showTrackInfo( item, TrackInfo2.empty() );
               }
            }
            else
            {
               this.pendingInfoItem = item;
               
               MetadataTask.Callbacks metadataCallback = new MetadataTask.Callbacks()
               {
                  @Override
                  public void onTrackInfoReady( TrackInfo2 trackInfo )
                  {
                     // A file that cannot be read fails; a readable one gives its tags.
                     if ( trackInfo == null )
                     {
                        onFailed();
                        return;
                     }
                     onMetadataRetrieved( trackInfo );
                  }
                  // A failed file lookup still opens the info dialog with the item's title and
                  // description, unlike the live stream case.
                  public void onFailed()
                  {
                     infoTask = null;
                     pendingInfoItem = null;
                     if ( handler == null ) return;
                     
                     handler.post( new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           removeDialog( DIALOG_GETTING_INFO );
                           
                           Audio627326.this.trackInfoTitle = item.title;
                           Audio627326.this.trackInfoAlbum = "";
                           Audio627326.this.trackInfoArtist = "";
                           Audio627326.this.trackInfoYear = "";
                           Audio627326.this.trackInfoShoutcast = "";
                           Audio627326.this.trackInfoDescription = item.description;
                           
                           Audio627326.this.trackInfoScrollY = 0;
                           Audio627326.this.showingTrackInfo = true;
                           Audio627326.this.showDialog( DIALOG_TRACK_INFO );
                        }
                     });
                  }
                  // Uses the file's title tag when present and non-empty, otherwise the item
                  // title; artist and album come from the tags, and lastBadHtml is cleared.
                  public void onMetadataRetrieved( final TrackInfo2 metadata )
                  {
                     infoTask = null;
                     pendingInfoItem = null;
                     if ( handler == null ) return;
                     
                     handler.post( new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           removeDialog( DIALOG_GETTING_INFO );
                           lastBadHtml = null;
                           
                           Audio627326.this.trackInfoTitle = metadata != null && metadata.getTitle() != null && metadata.getTitle().length() > 0 ?
                                 metadata.getTitle()
                                 : item.title;
                           Audio627326.this.trackInfoArtist = metadata != null ? metadata.getArtist() : "";
                           Audio627326.this.trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
                           Audio627326.this.trackInfoYear = "";
                           Audio627326.this.trackInfoShoutcast = "";
                           Audio627326.this.trackInfoDescription = item.description;
                           
                           Audio627326.this.trackInfoScrollY = 0;
                           Audio627326.this.showingTrackInfo = true;
                           Audio627326.this.showDialog( DIALOG_TRACK_INFO );
                        }
                     });
                  }
               };
               
               if ( item.isAsset() )
               {
                  AssetMetadataTask task = new AssetMetadataTask( metadataCallback );
                  this.infoTask = task;
                  try
                  {
                     String audioPath = item.uri;
                     // Asset paths are relative to the playlist folder, or to the default folder
                     // without a playlist; e.g. folder "Audio627326/playlist_96" and uri "a.mp3"
                     // open "Audio627326/playlist_96/a.mp3". A null or empty folder uses the uri
                     // as is.
                     String base = this.playlist != null ? this.playlist.folder : "Audio627326/playlist_96";
                     if ( base != null && !"".equals( base ) ) audioPath = base + "/" + audioPath;
                     AssetFileDescriptor descriptor = this.getAssets().openFd( audioPath );
                     task.execute( new AssetFileDescriptor[]{ descriptor } );
                  }
                  catch ( IOException e )
                  {
                     // An asset that cannot be opened falls back to the basic info dialog, as a
                     // failed lookup does.
                     e.printStackTrace();
                     this.infoTask = null;
                     this.pendingInfoItem = null;
                     if ( handler != null )
                     {
                        handler.post( new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              removeDialog( DIALOG_GETTING_INFO );
                              
                              Audio627326.this.trackInfoTitle = item.title;
                              Audio627326.this.trackInfoAlbum = "";
                              Audio627326.this.trackInfoArtist = "";
                              Audio627326.this.trackInfoYear = "";
                              Audio627326.this.trackInfoShoutcast = "";
                              Audio627326.this.trackInfoDescription = item.description;
                              
                              Audio627326.this.trackInfoScrollY = 0;
                              Audio627326.this.showingTrackInfo = true;
                              Audio627326.this.showDialog( DIALOG_TRACK_INFO );
                           }
                        });
                     }
                  }
               }
               else
               {
                  // Items that are neither live streams nor assets are read by HtmlTrackInfoTask
                  // from their URI.
                  HtmlTrackInfoTask task = new HtmlTrackInfoTask( metadataCallback );
                  this.infoTask = task;
                  task.execute( new String[]{ item.uri } );
               }
            }
            break;
         }
         default:
            break;
      }
   }
   
   @Override
   protected Dialog onCreateDialog( int dialogId )
   {
      Dialog dialog;
      switch ( dialogId )
      {
         case DIALOG_TRACK_INFO:
         {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            this.trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
            dialog = new android.support.v7.app.AlertDialog.Builder( this )
            .setTitle( R.string.track_info_dialog_title )
            .setView( this.trackInfoView )
            .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick( DialogInterface dialog, int which )
               {
                  // Both OK and cancel mark the dialog closed, so onSaveInstanceState stops saving
                  // its scroll position.
                  Audio627326.this.showingTrackInfo = false;
               }
            }).setOnCancelListener( new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel( DialogInterface dialog )
               {
                  Audio627326.this.showingTrackInfo = false;
               }
            }).create();
            break;
         }
         case DIALOG_GETTING_INFO:
         {
            dialog = new ProgressDialog( this );
            ProgressDialog progressDialog = (ProgressDialog)dialog;
            progressDialog.setMessage( getString( R.string.getting_track_info ) );
            progressDialog.setIndeterminate( true );
            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel( DialogInterface dialog )
               {
                  // Cancelling the progress dialog stops the running lookup and removes the dialog
                  // so it is created afresh next time; with no task, nothing is cleared.
                  if ( Audio627326.this.infoTask != null )
                  {
                     Audio627326.this.infoTask.cancel( true );
                     Audio627326.this.infoTask = null;
                     Audio627326.this.pendingInfoItem = null;
                     Audio627326.this.removeDialog( DIALOG_GETTING_INFO );
                  }
               }
            });
            break;
         }
         default:
         {
            dialog = super.onCreateDialog( dialogId );
            break;
         }
      }
      return dialog;
   }
   
   @Override
   public boolean onOptionsItemSelected( MenuItem item )
   {
      boolean result = false;
      
      switch ( item.getItemId() )
      {
         case R.id.goto_current_track:
         {
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            result = true;
            break;
         }
         case R.id.share:
         {
            String info = "";
            // With a prepared service, the share text is the now-playing title unless it is the
            // no-track string, followed by the URI for remote items. Without one, it is built from
            // this playlist's current item. An empty text falls back to the app name.
            if ( audioService != null && audioService.isPrepared() )
            {
               String trackTitle = audioService.getNowPlayingText();
               if ( trackTitle != null && trackTitle.length() > 0 && trackTitle.equals( getString( R.string.no_track ) ) == false )
                  info = getString( R.string.listening_to, trackTitle );
               AudioItem currentItem = audioService.getCurrentItem();
               if ( currentItem != null )
               {
                  if ( currentItem.isRemote() )
                  {
                     if ( info.length() > 0 ) info += " ";
                     info += currentItem.uri;
                  }
               }
            }
            else if ( this.playlist != null && this.playlist.getCurrentIndex() != -1 )
            {
               info = buildTrackText( this.playlist.getCurrentItem() );
            }
            
            if ( info.length() == 0 )
            {
               info = getString( R.string.listening_to
                     , AppIconHelper.getAppName( this, this.iconResId ) );
            }
            Intent intent = new Intent( android.content.Intent.ACTION_SEND );
            intent.setType( "text/plain" );
            intent.putExtra( android.content.Intent.EXTRA_TEXT, info );
            startActivity( intent );
            result = true;
            break;
         }
         case R.id.refresh:
         {
            // Saving the scroll position first lets refreshPlaylistView restore it after the new
            // list arrives.
            this.saveListPosition();
            this.openPlaylistManager();
            Audio627326.buildEventName();
            this.getActivityTitleForAnalytics();
            result = true;
            break;
         }
         case R.id.shuffle_mode_on:
         {
            this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            break;
         }
         case R.id.shuffle_mode_off:
         {
            this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            break;
         }
         case R.id.repeat_mode_off:
         {
            // Repeat choices act only when a playlist exists; otherwise the click falls through to
            // the base class.
            if ( this.playlist != null )
            {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
               this.setRepeatMode( repeatMode, null );
               result = true;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if ( this.playlist != null )
            {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
               this.setRepeatMode( repeatMode, null );
               result = true;
            }
            break;
         }
         case R.id.repeat_mode_all:
         {
            if ( this.playlist != null )
            {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               this.setRepeatMode( repeatMode, null );
               result = true;
            }
            break;
         }
         case R.id.stop:
         {
            // Stopping goes through a service intent with the service's own stop action.
            if ( this.audioService != null )
               startService( new Intent( this.audioService.getStopAction() , null, this, this.audioService.getClass() ) );
            result = true;
            break;
         }
      }
      return result || super.onOptionsItemSelected( item );
   }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks the instance as retained across a configuration change; onPause resets the flag.
      this.activityRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   @Override
   public boolean onPrepareOptionsMenu( Menu menu )
   {
      // Checks the submenu entries that match the current modes; the variable is reused for the
      // repeat menu item.
      MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
      if ( shuffleItem != null )
      {
         SubMenu submenu = shuffleItem.getSubMenu();
         if ( submenu != null )
         {
            MenuItem item = submenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
            if ( item != null )
            {
               item.setChecked( true );
            }
         }
      }
      
      shuffleItem = menu.findItem( R.id.repeat_mode );
      if ( shuffleItem != null )
      {
         SubMenu submenu = shuffleItem.getSubMenu();
         if ( submenu != null )
         {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int resId = R.id.repeat_mode_off;
            switch ( mode )
            {
               case ALL_TRACKS:
                  resId = R.id.repeat_mode_all;
                  break;
               case ONE_TRACK:
                  resId = R.id.repeat_mode_single;
                  break;
               default:
                  break;
            }
            MenuItem item = submenu.findItem( resId );
            if ( item != null )
            {
               item.setChecked( true );
            }
         }
      }
      
      return super.onPrepareOptionsMenu( menu );
   }
   
   @Override
   protected void onRestart()
   {
      super.onRestart();
      
      // Ads refresh on restart only for expandable playlists.
      if ( this.playlistExpandable )
      {
         AdManager.refresh();
      }
   }
   
   @Override
   public void onStart()
   {
      super.onStart();
      
      this.playerType = PodcastPreferences.getPlayerType( this );
   
      if ( false == this.serviceBound && false == this.bindPending )
      {
         bindPending = true;
         
         Intent intent = new Intent( "com.mivorio.dev653868.app1073537.audio.action.START", null, this, AudioService.class );
         // Player type 0 is sent with every play request from this screen.
         intent.putExtra( "com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0 );
         this.bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
      }
      if ( false == this.cacheBound )
      {
         Intent cacheIntent = new Intent( "com.mivorio.dev653868.app1073537.AudioCache.action.START", null, this, AudioCacheService.class );
         // Starting the cache service before binding keeps it running after onStop unbinds, so
         // downloads continue.
         this.startService( cacheIntent );
         this.bindService( cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE );
      }

      // Receivers are registered only when the field is null. onStop unregisters the service
      // receivers and sets the field back to null, so each start and stop pair registers them
      // exactly once. The playlist receiver stays until onDestroy, so a result that comes while the
      // screen is away is not lost.
      if ( this.audioServiceReceiver == null )
      {
         IntentFilter filter = new IntentFilter( "com.mivorio.dev653868.app1073537.broadcast.STATE_CHANGED" );
         filter.addAction( "com.mivorio.dev653868.app1073537.broadcast.NOW_PLAYING_TEXT_CHANGED" );
         filter.addAction( "com.mivorio.dev653868.app1073537.broadcast.POSITION_CHANGED" );
         filter.addAction( "com.mivorio.dev653868.app1073537.broadcast.TRACK_CHANGED" );
         filter.addAction( "com.mivorio.dev653868.app1073537.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );
         
         this.audioServiceReceiver = new AudioServiceReceiver();
         // Uses localBroadcastManager, which onCreate sets before onStart can run.
         if ( this.audioServiceReceiver != null ) this.localBroadcastManager.registerReceiver( this.audioServiceReceiver, filter );
      }

      if ( this.setRingtoneReceiver == null )
      {
         IntentFilter filter = new IntentFilter( "com.mivorio.dev653868.app1073537.SetRingtoneService.RINGTONE_SET" );
         filter.addAction( "com.mivorio.dev653868.app1073537.SetRingtoneService.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );
         
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if ( this.setRingtoneReceiver != null ) this.localBroadcastManager.registerReceiver( this.setRingtoneReceiver, filter );
      }
      
      if ( this.playlistManagerReceiver == null )
      {
         IntentFilter filter = new IntentFilter( "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.broadcast.PLAYLIST_LOADED" );
         filter.addAction( "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
         filter.addAction( "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.broadcast.PLAYLIST_SAVED" );
         filter.addAction( "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
         filter.addAction( "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );
         
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if ( this.playlistManagerReceiver != null ) this.localBroadcastManager.registerReceiver( this.playlistManagerReceiver, filter );
      }

      // Resets the controls from whatever service state is known.
      this.updatePlayerControls();
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
   }
   
   @Override
   public void onPause()
   {
      super.onPause();
      
      // Saves the list position on each pause so restoreListPosition can scroll back after a
      // reload.
      this.saveListPosition();
      this.activityRetained = false;
   }
   
   @Override
   public void onStop()
   {
      super.onStop();
      
      if ( this.playlistExpandable && Audio627326_PlaylistManager.isSaving( this ) == false )
      {
         savePlaylist();
      }
      
      if ( this.cacheTask != null )
      {
         this.cacheTask.cancel( true );
         this.cacheTask = null;
      }
      
      if ( this.serviceBound )
      {
         // bindPending is reset with serviceBound so the next onStart binds again.
         this.unbindService( this.serviceConnection );
         this.serviceBound = false;
         this.bindPending = false;
      }
      if ( this.cacheBound )
      {
         this.unbindService( this.cacheConnection );
         this.cacheBound = false;
      }
      
      if ( this.audioServiceReceiver != null )
      {
         this.localBroadcastManager.unregisterReceiver( this.audioServiceReceiver );
         this.audioServiceReceiver = null;
      }
      
      if ( this.setRingtoneReceiver != null )
      {
         this.localBroadcastManager.unregisterReceiver( this.setRingtoneReceiver );
         this.setRingtoneReceiver = null;
      }

      this.titleView = null;
      this.seekBar = null;
      
      // The refresh progress is collapsed while the screen is away; if expansion is still running,
      // onCreate shows it again on the next creation.
      this.hideRefreshItem();
   }
   
   @Override
   public void onDestroy()
   {
      if ( this.infoTask != null )
      {
         this.infoTask.cancel( true );
         this.infoTask = null;
      }
      this.pendingInfoItem = null;
      
      if ( this.playlistManagerReceiver != null )
      {
         this.localBroadcastManager.unregisterReceiver( this.playlistManagerReceiver );
         this.playlistManagerReceiver = null;
      }
      
      // Dropping the service reference keeps late callbacks from driving the old service.
      this.audioService = null;
      
      super.onDestroy();
   }
   
   private void setTrackTitle( String statusText )
   {
      // statusText is updated even when no title view exists, so later comparisons with the
      // no-track string still work.
      this.statusText = statusText;
      if ( this.titleView == null ) this.titleView = (TextView)this.findViewById( R.id.track_title );
      if ( this.titleView != null ) this.titleView.setText( statusText );
   }
   
   private void setCurrentTimeText( String timeText )
   {
      if ( currentTimeView == null ) currentTimeView = (TextView)this.findViewById( R.id.time_current );
      if ( currentTimeView != null ) currentTimeView.setText( timeText );
   }
   
   private void stopBlinking()
   {
      // Only stops when the current time view has been looked up, and leaves it visible.
      if ( blinker != null && currentTimeView != null )
      {
         blinker.stop();
         currentTimeView.setVisibility( View.VISIBLE );
      }
   }
   
   private boolean isPlayingCurrentPlaylist()
   {
      // False without a bound service or playlist; otherwise asks the playlist whether the
      // service's list is the same playlist.
      return ( this.audioService != null
         && ( this.playlist != null && this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) ) );
   }
   
   /**
    * Re-reads the seek bar and updates every control from the service. If the service plays this
    * screen's playlist the bar is enabled and filled from duration and position; otherwise
    * everything resets to 0:00 and the no-track title, and the list is redrawn.
    */
   private void updatePlayerControls()
   {
      this.seekBar = (SeekBar)this.findViewById( R.id.seekbar );
      if ( this.seekBar != null )
      {
         if ( this.audioService != null && this.isPlayingCurrentPlaylist() )
         {
            this.seekBar.setEnabled( true );
            
            if ( this.audioService.isPrepared() )
            {
               this.seekBar.setMax( this.audioService.getDuration() );
               
               // The service's title is used only when no title view is cached, no title is set,
               // or the no-track string is shown, so a title already on screen is kept.
               if ( this.titleView == null || this.statusText == null || this.statusText.equals( this.getString( R.string.no_track ) ) )
               {
                  String titleText = this.audioService.getNowPlayingText();
                  this.setTrackTitle( titleText );
               }
               
               int currentTime = this.audioService.getPosition();
               String position;
               // A position of -1 from the service is shown as 0 and 0:00, as is a duration of -1.
               if ( currentTime != -1 )
               {
                  this.seekBar.setProgress( currentTime );
                  position = TimeFormatter.format( currentTime );
               }
               else
               {
                  this.seekBar.setProgress( 0 );
                  position = "0:00";
               }
               this.setCurrentTimeText( position );
               
               int duration = this.audioService.getDuration();
               if ( duration != -1 )
               {
                  position = TimeFormatter.format( duration );
               }
               else
               {
                  position = "0:00";
               }
               this.setTotalTimeText( position );
               
               // The updater only runs while playing; it keeps rescheduling itself once started.
               if ( this.audioService.isPlaying() ) seekBar.postDelayed( progressUpdater, 1000 );
            }
            else
            {
               this.seekBar.setProgress( 0 );
            }

            // The listener is replaced on each call. User drags seek the service only when it
            // plays this playlist, but the time text follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
               {
                  if ( fromUser && audioService != null )
                  {
                     if ( Audio627326.this.isPlayingCurrentPlaylist() )
                        audioService.seekTo( progress );
                     Audio627326.this.setCurrentTimeText( TimeFormatter.format( progress ) );
                  }
               }
               @Override
               public void onStartTrackingTouch( SeekBar seekBar ) {}
               @Override
               public void onStopTrackingTouch( SeekBar seekBar) {}
            });
            this.updatePlayPauseButtons( this.audioService.isPlaying() );
         }
         else
         {
            // The idle branch also stops blinking and redraws the rows so no row keeps a playing
            // marker.
            this.seekBar.setEnabled( false );
            this.seekBar.setProgress( 0 );
            this.updatePlayPauseButtons( false );
            this.setCurrentTimeText( "0:00" );
            this.setTotalTimeText( "0:00" );
            this.setTrackTitle( this.getString( R.string.no_track ) );
            
            this.stopBlinking();
            
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if ( adapter != null ) adapter.notifyDataSetChanged();
         }
      }
   }
   
   /**
    * Runs every second while the service plays, copying its position to the seek bar and current
    * time, and stops rescheduling as soon as the service is no longer playing.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // A null service or a cleared seek bar ends the chain.
         if ( audioService != null )
         {
            if ( seekBar != null )
            {
               int currentTime = audioService.getPosition();
               String position;
               if ( currentTime != -1 )
               {
                  seekBar.setProgress( currentTime );
                  position = TimeFormatter.format( currentTime );
               }
               else
               {
                  seekBar.setProgress( currentTime );
                  position = "0:00";
               }
               Audio627326.this.setCurrentTimeText( position );
               if ( audioService.isPlaying() ) seekBar.postDelayed( progressUpdater, 1000 );
            }
         }
      }
   };
   
   @Override
   public void onClick( View v )
   {
      if ( v == null )
         return;
      
      switch ( v.getId() )
      {
         case R.id.play:
         {
            if ( this.audioService != null )
            {
               // Play first gives the service this playlist, then asks it to play this playlist's
               // current index, or index 0 without a playlist.
               this.audioService.setPlaylist( this.playlist );
               this.audioService.startIndex = 0;
               
               Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
               int pendingTrack = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
               serviceIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", pendingTrack );
               serviceIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0 );
               startService( serviceIntent );
               
               Audio627326.buildEventName();
               getActivityTitleForAnalytics();
            }
            break;
         }
         case R.id.pause:
         {
            if ( this.audioService != null )
            {
               Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
               startService( intent );
            }
            break;
         }
         case R.id.stop:
         {
            if ( this.audioService != null )
            {
               Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
               startService( intent );
            }
            break;
         }
         case R.id.prev:
         {
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the local selection moves and the rows are redrawn.
            if ( isPlayingCurrentPlaylist() )
               startService( new Intent( audioService.getRewindAction(), null, this, audioService.getClass() ) );
            else if ( this.playlist != null )
            {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if ( adapter != null ) adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText( this
                     , R.string.error_no_playlist
                     , Toast.LENGTH_LONG ).show();
            }
            break;
         }
         case R.id.next:
         {
            if ( isPlayingCurrentPlaylist() )
               startService( new Intent( audioService.getSkipAction(), null, this, audioService.getClass() ) );
            else if ( this.playlist != null )
            {
               this.playlist.advance( Playlist.AdvanceReason.MANUAL );
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if ( adapter != null ) adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
            break;
         }
         case R.id.indicator_shuffle:
         {
            Playlist.ShuffleMode currentShuffleMode = this.getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE with a toast; any other stored mode also
            // switches to SHUFFLE.
            if ( currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
               this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE
                     , this.getString( R.string.audio_shuffle_is_on ) );
            else
               this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL
                     , this.getString( R.string.audio_shuffle_is_off ) );
            break;
         }
         case R.id.indicator_repeat:
         {
            Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its own toast.
            switch ( currentRepeatMode )
            {
               case OFF:
               {
                  this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK
                        , this.getString( R.string.repeating_current_song ) );
                  break;
               }
               case ONE_TRACK:
               {
                  this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS
                        , this.getString( R.string.repeating_all_songs ) );
                  break;
               }
               case ALL_TRACKS:
               {
                  this.setRepeatMode( Playlist.RepeatMode.OFF
                        , this.getString( R.string.repeat_is_off ) );
                  break;
               }
               default:
                  break;
            }
            break;
         }
      }
   }
   
   /**
    * Selects the track in this playlist and, when the adapter has an item at that position and the
    * service is bound, hands over the playlist and starts playback at that index. With no bound
    * service the click only changes the selection.
    */
   private void playTrack( int position )
   {
      if ( this.playlist != null )
         this.playlist.setCurrentIndex( position );
      // The item is read through the adapter, which shares the playlist set in
      // refreshPlaylistView.
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem( position ) : null;
      if ( item != null )
      {
         if ( this.audioService != null )
         {
            this.audioService.setPlaylist( this.playlist );
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay( false );
         
            Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            serviceIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", position );
            startService( serviceIntent );
            
            // Forces the title view to be looked up again on the next title update.
            this.titleView = null;
            // The same play intent is used to bind when the connection is gone, so
            // serviceConnection refreshes the controls once it arrives.
            if ( this.serviceBound == false )
            {
               this.bindPending = true;
               this.bindService( serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE );
            }
            else
               this.updatePlayerControls(); 
         }
      }
   }
   
   @Override
   public boolean onContextItemSelected( MenuItem item )
   {
      int trackIndex = item.getItemId();
      if ( trackIndex == -1 ) return super.onContextItemSelected( item );
      
      boolean invalidateViews = false;
      switch ( item.getGroupId() )
      {
         case CONTEXT_GROUP_RINGTONE:
         {
            // Each sound type first makes sure system settings can be written, then asks for
            // storage access before setAsSound runs.
            if ( ringtoneEnabled )
            {
               if ( canWriteSettings() )
                  ensureStoragePermission( REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex );
               else
                  requestWriteSettingsPermission( REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex );
            }
            break;
         }
         case CONTEXT_GROUP_NOTIFICATION:
         {
            if ( notificationSoundEnabled )
            {
               if ( canWriteSettings() )
                  ensureStoragePermission( REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex );
               else
                  requestWriteSettingsPermission( REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex );
            }
            break;
         }
         case CONTEXT_GROUP_ALARM:
         {
            if ( alarmSoundEnabled )
            {
               if ( canWriteSettings() )
                  ensureStoragePermission( REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, trackIndex );
               else
                  requestWriteSettingsPermission( REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, trackIndex );
            }
            break;
         }
         case CONTEXT_GROUP_SHARE:
         {
            if ( shareEnabled )
            {
               AudioItem audioItem = null;
               Intent intent = null;
               int message = 0;
               
               // A missing playlist or item gives an error toast; otherwise the track text, or the
               // app name when empty, is shared as plain text.
               if ( this.playlist == null )
                  message = R.string.error_no_playlist;
               else if ( ( audioItem = this.playlist.getItem( trackIndex ) ) == null )
                  message = R.string.error_could_not_get_selected_item;
               
               if ( message != 0 )
               {
                  Toast.makeText( this
                        , message
                        , Toast.LENGTH_LONG ).show();
               }
               else
               {
                  String info = buildTrackText( audioItem );
                  
                  if ( info.length() == 0 ) info = getString( R.string.listening_to, AppIconHelper.getAppName( this, this.iconResId ) );
                  intent = new Intent( android.content.Intent.ACTION_SEND );
                  intent.setType( "text/plain" );
                  intent.putExtra( android.content.Intent.EXTRA_TEXT, info );
               }
               
               if ( intent != null )
                  startActivity( intent );
            }
            break;
         }
         case CONTEXT_GROUP_INFO:
         {
            if ( this.playlist != null )
            {
               AudioItem audioItem = this.playlist.getItem( trackIndex );
               if ( audioItem != null )
               {
                  // Storing the item before showDialog lets onPrepareDialog start the lookup for
                  // it.
                  this.pendingInfoItem = audioItem;
                  this.showDialog( DIALOG_GETTING_INFO );
               }
            }
            break;
         }
         case CONTEXT_GROUP_PLAY:
         case CONTEXT_GROUP_OPEN_EXTERNAL:
         {
            this.playTrack( trackIndex );
            
            Audio627326.buildEventName();
            this.getActivityTitleForAnalytics();
            break;
         }
         case CONTEXT_GROUP_PAUSE:
         {
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing.
            boolean pauseTrack = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( trackIndex );

            if ( pauseTrack )
            {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay( false );
               
               Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
               startService( intent );
            }
            break;
         }
         case CONTEXT_GROUP_STOP:
         {
            boolean stopTrack = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( trackIndex );

            if ( stopTrack )
            {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay( false );
               
               Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
               startService( intent );
            }
            break;
         }
         case CONTEXT_GROUP_RESTART:
         {
            // Restart seeks the current track to the start and also resets its cached progress;
            // for any other row only the cached progress is reset, which needs a bound cache
            // service.
            if ( this.audioService != null && this.playlist != null )
            {
               if ( this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( trackIndex ) )
               {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay( false );
                  this.audioService.seekTo( 0 );
                  if ( audioCacheService != null )
                     audioCacheService.setItemProgress( this.playlist.getItemUri( trackIndex ), 0 );
                  invalidateViews = true;
               }
               else if ( this.audioCacheService != null )
               {
                  this.audioCacheService.setItemProgress( this.playlist.getItemUri( trackIndex ), 0 );
                  invalidateViews = true;
               }
               if ( invalidateViews )
               {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if ( adapter != null ) adapter.notifyDataSetChanged();
               }
            }
            break;
         }
         case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
         {
            if ( this.playlist != null )
            {
               AudioItem audioItem = this.playlist.getItem( trackIndex );
               if ( audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false )
               {
                  // Fresh IDs from IdGenerator keep each PendingIntent distinct, so one download's
                  // play request does not replace another's.
                  int noticeId = IdGenerator.next();
                  Playlist playlist = this.playlist;
                  String noticeFileName = audioItem.title;
                  
                  Intent notificationIntent = new Intent( "com.mivorio.dev653868.app1073537.audio.action.PLAY"
                        , null, this, AudioService.class );
                  notificationIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex );
                  notificationIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.PLAYER_TYPE", 0 );
                  if ( playlist != null )
                     notificationIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", playlist.id );
                  notificationIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.PLAYLIST_MANAGER_PREFIX", Audio627326_PlaylistManager.getActionPrefix() );
                  if ( noticeFileName != null && noticeFileName.isEmpty() == false )
                     notificationIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.TITLE", noticeFileName );
                  
                  // The playlist load intent lets the service reload this playlist from its JSON
                  // file before playing the downloaded track.
                  Intent playlistLoadIntent = Audio627326_PlaylistManager.createLoadIntent( this, "Audio627326_playlist.json" );
                  notificationIntent.putExtra( "com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this
                        , IdGenerator.next(), playlistLoadIntent, 0 ) );
                  
                  PendingIntent autoPlayIntent = PendingIntent.getService( this
                        , noticeId, notificationIntent, 0 );
                  if ( autoPlayIntent == null )
                  {
                     Toast.makeText( Audio627326.this
                           , R.string.error_unable_to_start_audio_service
                           , Toast.LENGTH_LONG ).show();
                     break;
                  }
                  
                  // With a bound cache service the download starts directly with auto-play;
                  // otherwise the same request goes out as a DOWNLOAD intent with the play
                  // PendingIntent attached.
                  if ( this.audioCacheService != null )
                     this.audioCacheService.downloadItem( audioItem.uri, false, true, autoPlayIntent );
                  else
                  {
                     Intent intent = new Intent( "com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD"
                           , null
                           , this.getApplicationContext()
                           , AudioCacheService.class);
                     intent.putExtra( "com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri );
                     intent.putExtra( "com.mivorio.dev653868.app1073537.extra.AUTOPLAY", true );
                     intent.putExtra( "com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", autoPlayIntent );
                     this.startService( intent );
                  }
                  
                  Audio627326.buildEventName();
                  this.getActivityTitleForAnalytics();
               }
            }
            break;
         }
         case CONTEXT_GROUP_DOWNLOAD:
         {
            if ( this.playlist != null )
            {
               AudioItem audioItem = this.playlist.getItem( trackIndex );
               if ( audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false )
               {
                  // A bound cache service queues the download; otherwise a DOWNLOAD intent without
                  // auto-play is sent.
                  if ( this.audioCacheService == null )
                  {
                     Intent intent = new Intent( "com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD"
                           , null
                           , this.getApplicationContext()
                           , AudioCacheService.class );
                     intent.putExtra( "com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri );
                     intent.putExtra( "com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false );
                     this.startService( intent );
                  }
                  else
                  {
                     this.audioCacheService.queueDownload( audioItem.uri );
                  }
               }
            }
            break;
         }
         case CONTEXT_GROUP_CLEAR:
         {
            // Clearing needs a bound cache service; otherwise the request is dropped.
            if ( this.playlist != null && this.audioCacheService != null )
            {
               AudioItem audioItem = this.playlist.getItem( trackIndex );
               if ( audioItem != null ) this.audioCacheService.cancelDownload( audioItem.uri );
            }
            break;
         }
         case CONTEXT_GROUP_DELETE:
         {
            if ( this.playlist != null )
            {
               AudioItem audioItem = this.playlist.getItem( trackIndex );
               if ( audioItem != null )
               {
                  // Deleting goes through a DELETE intent when the cache service is not bound.
                  if ( this.audioCacheService == null )
                  {
                     Intent intent = new Intent( "com.mivorio.dev653868.app1073537.AudioCache.action.DELETE"
                           , null
                           , this.getApplicationContext()
                           , AudioCacheService.class);
                     intent.putExtra( "com.mivorio.dev653868.app1073537.extra.FROM_URI", audioItem.uri );
                     this.startService( intent );
                  }
                  else
                  {
                     this.audioCacheService.deleteItem( audioItem.uri );
                  }
               }
            }
            break;
         }
         default:
         {
            return super.onContextItemSelected( item );
         }
      }
      // Every handled group reports true, even when its checks did nothing.
      return true;
   }
   
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }
   
   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      
      this.localBroadcastManager = LocalBroadcastManager.getInstance( this );
      
      this.setToolbarTitle( R.string.Audio627326_activity_title );
      
      // The music controls are inflated from their stub; with View.NO_ID the inflated layout keeps
      // its own root ID.
      ViewStub stub = (ViewStub)this.findViewById( R.id.music_controls );
      if ( stub != null )
      {
         stub.setLayoutResource( R.layout.music_controls );
         stub.setInflatedId( View.NO_ID );
         View inflated = stub.inflate();
         if ( inflated == null ) stub.setVisibility( View.GONE );
      }
      
      if ( this.playButton == null ) this.playButton = (ImageButton)this.findViewById( R.id.play );
      if ( this.playButton != null ) this.playButton.setOnClickListener( this );
      if ( this.pauseButton == null ) this.pauseButton = (ImageButton)this.findViewById( R.id.pause );
      if ( this.pauseButton != null ) this.pauseButton.setOnClickListener( this );
      
      ImageButton buttonView = (ImageButton)this.findViewById( R.id.prev );
      if ( buttonView != null ) buttonView.setOnClickListener( this );

      buttonView = (ImageButton)this.findViewById( R.id.next );
      if ( buttonView != null ) buttonView.setOnClickListener( this );

      buttonView = (ImageButton)this.findViewById( R.id.indicator_shuffle );
      if ( buttonView != null ) buttonView.setOnClickListener( this );

      buttonView = (ImageButton)this.findViewById( R.id.indicator_repeat );
      if ( buttonView != null ) buttonView.setOnClickListener( this );

      // recyclerView is assumed present in the layout; many methods use it without a null check.
      this.recyclerView = (RecyclerView)this.findViewById( R.id.recycler );

      // use this setting to improve performance if you know that changes
      // in content do not change the layout size of the RecyclerView
      this.recyclerView.setHasFixedSize( true );
      
      // use a linear layout manager
      this.layoutManager = new LinearLayoutManager( this );
      this.recyclerView.setLayoutManager( this.layoutManager );

      if ( this.iconResId == -1 )
         this.iconResId = AppIconHelper.getAppNameResId( this );
      
      boolean trackInfoActive = false;
      // Restores what onSaveInstanceState stored; a pending info item also counts as active track
      // info, which affects the playlist age limit below.
      if ( savedInstanceState != null )
      {
         trackInfoActive = savedInstanceState.getBoolean( "ShowingTrackInfo" );
         this.showingTrackInfo = trackInfoActive;
         this.lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
         
         this.pendingInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
         if ( this.pendingInfoItem != null ) trackInfoActive = true;
         
         this.trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
         this.trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
         this.trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
         this.trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
         this.trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
         this.trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
         this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
         this.statusText = savedInstanceState.getString( "StatusText" );
         if ( this.statusText != null ) this.setTrackTitle( statusText );
         
         this.progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
         this.needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
         this.playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
      }
      
      Intent intent = getIntent();
      // The auto-play track is only read on a fresh start, so a rotation does not start the same
      // track again.
      if ( intent != null && savedInstanceState == null )
      {
         // Check if we need to play a track.
         this.autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );

         intent.getBooleanExtra( "fromNotification", false );
      }
      
      this.autoPlayPending = false;
      
      // If the manager is already loading, its broadcasts will deliver the playlist, so no new
      // request is sent.
      if ( Audio627326_PlaylistManager.isLoading( this ) == false )
      {
         this.playlistExpandable = Playlist.isExpandable( this
               , R.array.Audio627326_track_types, R.array.Audio627326_track_files );
         
         // A playlist that needs no expansion is built directly from the four resource arrays,
         // with the stored modes and this class name as id.
         if ( this.playlistExpandable == false )
         {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
            builder.name = "Audio627326/playlist_96";
            Playlist.PlaylistExpander expander = builder
               .addTracks( this, R.array.Audio627326_track_files, R.array.Audio627326_track_titles, R.array.Audio627326_track_descriptions, R.array.Audio627326_track_types );
            expander.kind = Playlist.PlaylistKind.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.id = this.getClass().getName();
            Playlist playlist = expander.build();
            
            this.playlist = playlist;
            
            refreshPlaylistView();
         }
         else
         {
            this.needRefreshAction = true;
            
            // The saved playlist may be up to one day old, or must be fresh while track info is pending.
            long maxAge = !this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
            
            // Asks the manager to read the saved JSON file; the answer comes back as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which then expands the list.
            Intent plmReadIntent = new Intent( "com.mivorio.dev653868.app1073537.Audio627326.PlaylistManager.action.LOAD"
                  , null
                  , this
                  , Audio627326_PlaylistManager.class);
            plmReadIntent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.FILENAME", "Audio627326_playlist.json" );
            // The age limit is in milliseconds; 86400000 is 24 hours, and 0 asks for a fresh list.
            plmReadIntent.putExtra( "com.mivorio.dev653868.app1073537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
            startService( plmReadIntent );
         }
      }
      else
      {
         // On a fresh start while the manager is busy, the expandable flag and refresh action are
         // worked out again; after a rotation they come from the saved state.
         if ( savedInstanceState == null )
         {
            this.playlistExpandable = Playlist.isExpandable( this
                  , R.array.Audio627326_track_types, R.array.Audio627326_track_files );
            this.needRefreshAction = this.playlistExpandable;
         }
         // Shows the refresh progress while an expansion is still running.
         if ( Audio627326_PlaylistManager.isExpanding( this ) )
            this.showRefreshItem();
      }
      
      // Hardware volume keys change the music stream while this screen is in front.
      this.setVolumeControlStream( AudioManager.STREAM_MUSIC );
      
      this.findViewById( R.id.contentAdLayout );
      AdManager.loadContentAd();
      
      Display display = ( (WindowManager)this.getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
      if ( display != null ) this.rotation = display.getRotation();
      
      // Theme-derived colors apply until onToolbarSwatchReady supplies swatch colors.
      this.applyThemeColors( -1 );
   }
   
   /**
    * Builds share text for an item: the title, followed by any artist, album and year in
    * parentheses, then the URI for remote items. E.g. title "Song", artist "A", no album, year
    * "2001" gives "Song (A, 2001)". Without a title the URI is used, and the result is always
    * wrapped in the listening_to string.
    */
   private String buildTrackText( AudioItem item )
   {
      String trackText = "";
      if ( item != null )
      {
         String title = item.title;
         if ( title != null && title.length() > 0 )
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = ( artist != null && artist.length() > 0 );
            boolean haveAlbum = ( album != null && album.length() > 0 );
            boolean haveYear = ( year != null && year.length() > 0 );
            // The parentheses are added only when at least one detail exists, and the details are
            // joined with ", " in the order artist, album, year.
            if ( haveArtist || haveAlbum || haveYear )
            {
               String details = title + " (";
               if ( haveArtist )
               {
                  details += artist;
                  if ( haveAlbum )
                  {
                     details += ", " + album;
                     if ( haveYear ) details += ", " + year;
                  }
                  else if ( haveYear )
                     details += ", " + year;
               }
               else if ( haveAlbum )
               {
                  details += album;
                  if ( haveYear ) details += ", " + year;
               }
               else if ( haveYear )
                  details += year;
               title = details + ")";
            }
            if ( item.isRemote() )
            {
               if ( title.length() > 0 ) title += " ";
               title += item.uri;
            }
            trackText = title;
         }
         else
         {
            // A null item, or one with no title and no URI, leaves the text empty before it is
            // formatted.
            String uri = item.uri;
            if ( uri != null && uri.length() > 0 ) trackText = item.uri; 
         }
      }
      return getString( R.string.listening_to, trackText );
   }
}
