/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a file through a
 * PlaylistLoader, EXPAND builds a fuller playlist from four string-array resources through a
 * PlaylistExpander, and SAVE writes the current playlist back to a file. A static current playlist
 * is shared with the rest of the app. Progress is kept as a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so the static query methods can read it without a service
 * instance. CANCEL is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander. Outcomes go out as local broadcasts whose actions and extras are built from
 * the two prefixes.
 */
package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev653868.app1073537.Playlist.PlaylistExpander;
import com.mivorio.dev653868.app1073537.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627324_PlaylistManager extends IntentService
{
   /**
    * Intent actions and broadcast actions both start with this prefix, and the prefix with its
    * trailing dot removed also names the SharedPreferences file that holds the status.
    */
   private static final String ACTION_PREFIX = "com.mivorio.dev653868.app1073537.Audio627324.PlaylistManager.";
   /**
    * Extra keys use this separate prefix, which lacks the class segment of the action prefix, so
    * receivers must build extra names from it and not from the action prefix.
    */
   private static final String EXTRA_PREFIX = "com.mivorio.dev653868.app1073537.PlaylistManager.extra.";

   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


   /**
    * Static, so it outlives one service instance; it is replaced by successful loads and
    * expansions and is the input of EXPAND and SAVE requests.
    */
   private static Playlist currentPlaylist = null;

   private android.support.v4.content.LocalBroadcastManager broadcastManager;


   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
    * setStatus mirrors every change into SharedPreferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Set by a CANCEL request and cleared nowhere in this class, so later LOAD and EXPAND jobs on
    * the same instance also see it as cancelled.
    */
   private volatile boolean cancelled;


   /**
    * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
    * the job the worker is running.
    */
   private volatile PlaylistExpander expander;
   private volatile PlaylistLoader loader;

   public Audio627324_PlaylistManager()
   {
      super("Audio627324_PlaylistManager");
   }

   /**
    * Sends the current status name, so callers must call setStatus before this, as each caller
    * here does; null filename or id are left out of the intent.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
      if (filename != null)
      {
         broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
      }
      if (playlistId != null)
      {
         broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   private void broadcastSaved(String filename)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }



   /**
    * @param context The context used to find the SharedPreferences.
    * @return whether the expander is currently running
    */
   static boolean isExpanding(ContextWrapper context)
   {
      // Reads the persisted status, not the field, so this works from any context while the
      // service is running or gone.
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * @return the current playlist
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * @param context The context used to find the SharedPreferences.
    * @return whether the loader or expander is currently running
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      // EXPANDING counts here and in isSaving, so an expansion reports true to both queries.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * @param context The context used to find the SharedPreferences.
    * @return whether the saver or expander is currently running
    */
   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * @return the intent action prefix for this class
    */
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * Creates an intent for loading a playlist.
    *
    * @param context   A Context to be associated with the new Intent
    * @param filename  The name of the file from which to load the playlist
    * @return the new Intent
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio627324_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a file
      // of any age; without the extra, onHandleIntent would default to one day.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Reads from the SharedPreferences the playlist status.
    *
    * @param context The context used to find the SharedPreferences.
    * @return the current playlist status
    */
   private static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The preferences name is the action prefix minus its trailing dot. With no STATUS key
      // stored the result is UNKNOWN; stored values come only from status.name(), so valueOf finds
      // a matching constant.
      SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
      {
         String valueString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(valueString);
      }
      return status;
   }

   /**
    * Sets the current playlist.
    *
    * @param playlist    the current playlist
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Returns null when the file is missing, stale, cancelled or fails to read. The status says
    * which of these happened. A failed read sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      // Stored in the field before reading starts, so a CANCEL or onDestroy can mark it cancelled
      // during the read.
      loader = new PlaylistLoader();

      Playlist ret = null;
      if (loader != null)
      {
         PlaylistStatus finalStatus;
         try
         {
            // The time is taken before the read, so the age is measured from when the request
            // began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A loader cancelled without failing sets no status here, so status stays LOADING and
            // null is returned; onHandleIntent then reports the cancellation.
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               long age = now - loader.timestamp;
               // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now
               // the age exceeds the limit and the result is STALE with null returned. A timestamp
               // in the future gives a negative age and is also stale. A max age of zero or less
               // skips the check.
               if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  ret = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService hears of the playlist here, before onHandleIntent makes it
                  // current and broadcasts it.
                  AudioService.onPlaylistLoaded(ret);
               }
            }
            else if (loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so this catch must stay above
            // the general one to report NOT_FOUND instead of ERROR_LOADING.
            finalStatus = PlaylistStatus.NOT_FOUND;
            setStatus(finalStatus);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            finalStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(finalStatus);
         }
      }
      return ret;
   }

   private void persistStatus(String key, PlaylistStatus status)
   {
      SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null)
         {
            edit.putString(key, status.name());
            // commit writes synchronously, so readStatus elsewhere sees the new value once
            // setStatus returns.
            edit.commit();
         }
      }
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      // A null playlist, or a null or empty filename, skips the write and falls through to
      // ERROR_SAVING and an error broadcast.
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
         // while the status is SAVING.
         loader = new PlaylistLoader(playlist);
         if (loader == null)
         {
            return;
         }
         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            // Returns so that a successful save skips the error status and broadcast below.
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   private void setStatus(PlaylistStatus status)
   {
      // The field serves main-thread checks in this instance, and the persisted copy serves the
      // static query methods.
      this.status = status;
      persistStatus("STATUS", status);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast uses this manager, and onCreate runs before any intent is handled.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader is marked cancelled only when no save is in progress; a running or pending
      // expander is cancelled in either case.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
      {
         loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // Set before the filename is checked, so even a rejected request passes through
            // LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day; createLoadIntent passes 0 to turn the limit
            // off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               // Cancellation is checked before the result, so a cancelled load reports
               // CANCELLED_LOADING although loadPlaylist left the status at LOADING and returned
               // null. An expander left cancelled by an earlier EXPAND also counts here.
               if (cancelled ||
                     (loader != null && loader.isCancelled()) ||
                     (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Made current before the broadcast, so receivers calling getCurrentPlaylist
                     // get the new playlist.
                     setCurrentPlaylist(playlist);
                     broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                     broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Here the status is whichever loadPlaylist set: STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                  broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the current playlist, so a load or setCurrentPlaylist must come
            // first; otherwise ERROR_EXPANDING is broadcast with neither filename nor id.
            Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
               String playlistId = playlist.id;

               // Each missing extra gives id 0, which getStringArray cannot resolve, so all four
               // resource ids must be supplied.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test, since only the empty string is rejected;
               // savePlaylist then refuses it and reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist expanded;
               // A cancel that arrived before expansion starts ends the request here with
               // CANCELLED_EXPANDING.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  expanded = null;
                  return;
               }
               else if (playlist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // Stored in the field before expand runs, so a CANCEL can reach it during the
                     // run.
                     expander = new PlaylistExpander(playlist.id, playlist.folder);
                     if (expander != null)
                     {
                        String[] sourceUrls = resources.getStringArray(filesResId);
                        String[] sourceTitles = resources.getStringArray(titlesResId);
                        String[] sourceDescriptions = resources.getStringArray(descriptionsResId);
                        String[] sourceTypes = resources.getStringArray(trackTypesResId);
                        // These values are copied from the source so the built playlist keeps
                        // them.
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.link = playlist.link;

                        expanded = expander.expand(sourceUrls, sourceTitles, sourceDescriptions, sourceTypes).build();
                     }
                     else
                     {
                        expanded = null;
                     }
                  }
                  else
                  {
                     expanded = null;
                  }
               }
               else
               {
                  expanded = null;
               }

               // Cancellation is checked before the result, so a cancelled run reports
               // CANCELLED_EXPANDING whatever build returned.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expanded != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // This is passed the expanded playlist, which becomes the current one.
                  AudioService.onPlaylistExpanded(expanded);
                  if (expanded != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     setCurrentPlaylist(expanded);
                     broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expanded.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  // The save comes after the expanded broadcast, so the status goes from EXPANDED
                  // to SAVING and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(expanded, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Set here even for invalid input; savePlaylist then sets SAVING again only when the
            // playlist and filename pass its check.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            Playlist playlist = currentPlaylist;

            savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // onStartCommand runs on the main thread for every start before the intent is queued, so a
      // CANCEL takes effect while another job is still running.
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (loader != null)
            {
               loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
               expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // running.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
