/*
 * Android service that keeps one in-memory audio cache map "current", downloads items into it, and
 * hands file work to other services through local broadcasts. Callers choose a cache file with
 * selectCache. switchCache then adopts the map registered in the static cacheMaps table, or
 * registers a new one and starts AudioCacheLoader. startSaver hands the map to AudioCacheSaver,
 * and the inner receivers react to the loader, saver, updater and FileDownloader result
 * broadcasts. Every status change stamps lastChangeTime, each save records savingStartTime, and
 * saveIfChanged compares the two so that only changed caches are written. Each started download
 * raises activeDownloads and puts the service in the foreground; when the last one ends, the cache
 * is saved if needed and the notification is removed.
 */
package com.mivorio.dev653868.app1073537;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev653868.app1073537.CacheItem.CacheState;
import com.mivorio.dev653868.app1073537.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by actions in onStartCommand, and as a bound service,
 * whose binder wraps this instance so clients can call the public methods directly.
 */
public class AudioCacheService extends Service implements CacheSession {

    /**
     * Maps a cache filename to its in-memory map and is shared by every instance and by the static
     * accessors. It stays null until the first registerCache call creates it as a
     * ConcurrentHashMap, so every reader checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * The capacity of every AudioCacheMap the cache creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * An empty string means no cache file has been chosen yet; selectCache treats that case as a
     * first selection and merges the in-memory entries into the chosen file. The downloader
     * receiver also compares this name with AUDIO_CACHE_FILENAME to decide whether a result
     * belongs to the current file.
     */
    private String currentFilename = "";
    /**
     * Name of the load now in flight. startLoader will not restart a load of the same name, and
     * the loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are acted on only when they
     * match it. It starts null and onCreate resets it to "".
     */
    private String loadingFilename;
    /**
     * Name of the save now in flight. startSaver drops a request for this same name instead of
     * queuing it, and only saver broadcasts for this name are acted on. It is cleared to "" when
     * the save ends in any way.
     */
    private String savingFilename;
    /**
     * Load waiting for a save to end. Each saver outcome starts it and then clears it, and
     * startLoader clears it when it starts that same name directly.
     */
    private String pendingFilename = "";

    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Millisecond timestamp of the last status change or load. Example: a change at t=100 and a
     * save started at t=200 that reports SAVED at t=300 give lastSavedTime=200; a further change
     * at t=250 leaves 250>200, so the cache still counts as changed.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    private long savingStartTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys whose downloads this service is tracking. It is created on first add and set back to
     * null whenever the last key is removed, so null and empty mean the same thing and
     * isPendingDownload handles both.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads that hold the foreground notification. Only startDownloadForeground
     * raises it, and each end handler lowers it and clamps it at zero; reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Given to every map this service adopts, so a file deletion done by a map becomes a DELETED
     * broadcast or an ERROR broadcast carrying the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {

        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in declaration order, so deleteListener is already set here; moving
     * this line above it would give the map a null listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
    private StatusListener clientListener;
    /**
     * Attached to the current map. Each item status change stamps lastChangeTime, broadcasts
     * STATUS_CHANGE with the state's enum name, and forwards the change to clientListener when one
     * is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState state) {
            // This timestamp is what makes hasChangedSinceSave true, and so what lets
            // saveIfChanged start a save.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev653868.app1073537.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.clientListener != null) {
                AudioCacheService.this.clientListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Handles the result broadcasts from AudioCacheLoader, both for ordinary loads of the current
     * file and for merge-and-delete loads started by mergeCachedFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FILENAME");
                {
                    if (filename != null && filename.length() > 0) {
                        // Merge branch: the loaded file's map absorbs the current in-memory
                        // entries, becomes current, and is re-registered under the current
                        // filename. The file is then deleted, marked as not found, and
                        // unregistered under its own name.
                        if (intent.getBooleanExtra("com.mivorio.dev653868.app1073537.extra.MERGE_AND_DELETE", false)) {
                            boolean merged = false;
                            // A merge of the file that is already current would fold the map into
                            // itself, so that case is skipped.
                            if (!(filename == null || filename.length() <= 0 || filename.equals(AudioCacheService.this.currentFilename))) {
                                // Only a map already registered under the loaded name can be
                                // merged. If none is registered, the broadcast is dropped without
                                // a LOADED broadcast and without deleting the file.
                                AudioCacheMap cache = AudioCacheService.getCache(filename);
                                if (cache != null) {
                                    if (cache != null) {
                                        cache.deleteListener = AudioCacheService.this.deleteListener;
                                        cache.statusListener = AudioCacheService.this.cacheStatusListener;
                                        // The copy goes from the current map into the loaded one.
                                        // The identity check avoids merging a map into itself.
                                        if (cache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                            cache.mergeFrom(AudioCacheService.this.currentCache);
                                        }
                                        AudioCacheService.this.currentCache = cache;
                                        // Registering under currentFilename means the next save of
                                        // the current file writes the merged map, not the one that
                                        // was current before.
                                        AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.currentCache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The deletion runs as a FileDeleteTask and
                                    // its outcome is ignored.
                                    File fileStreamPath = AudioCacheService.this.getFileStreamPath(filename);
                                    String absolutePath = fileStreamPath.getAbsolutePath();
                                    if (fileStreamPath.exists()) {
                                        new FileDeleteTask(new DeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean success) {
                                            }
                                        }).execute(absolutePath);
                                    }
                                    // The marker makes mergeCachedFile skip this name from now on,
                                    // so a merged file is never merged twice.
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                    if (!(filename == null || filename.length() <= 0 || AudioCacheService.cacheMaps == null)) {
                                        AudioCacheService.cacheMaps.remove(filename);
                                    }
                                    merged = true;
                                }
                            }
                            if (merged) {
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                                return;
                            }
                            return;
                        } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheService.this.switchCache(filename, true);
                            if (filename.equals(AudioCacheService.this.pendingFilename)) {
                                AudioCacheService.this.pendingFilename = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            AudioCacheService.this.loadingFilename = "";
                            return;
                        }
                        return;
                    }
                    return;
                }
            } else if ("com.mivorio.dev653868.app1073537.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                    return;
                }
                return;
            } else if ("com.mivorio.dev653868.app1073537.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FILENAME");
                // A merge load whose file is missing only gets the not-found marker, so it is not
                // retried; no error is broadcast for it.
                if (intent.getBooleanExtra("com.mivorio.dev653868.app1073537.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                    return;
                } else {
                    return;
                }
            } else if ("com.mivorio.dev653868.app1073537.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FILENAME");
                // Errors from merge loads are not reported; only a failure of the tracked ordinary
                // load broadcasts ERROR and clears loadingFilename.
                if (!intent.getBooleanExtra("com.mivorio.dev653868.app1073537.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each of the three outcomes clears savingFilename and then
     * starts any load waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // The save timestamp is what hasChangedSinceSave compares against. Setting it
                    // to the save's start time marks everything changed before the save began as saved.
                    AudioCacheService.this.lastSavedTime = AudioCacheService.this.savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev653868.app1073537.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name lets startSaver accept a later save of the same file;
                    // while it is set, such requests are dropped.
                    AudioCacheService.this.savingFilename = "";
                    // A load waiting in pendingFilename starts only once the save has ended, and
                    // is cleared right after so it does not run twice.
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. The updater records downloads whose AUDIO_CACHE_FILENAME
     * names a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653868.app1073537.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.PATH");
                    // The autoplay PendingIntent is fired when present; a cancelled intent is
                    // ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key still tracked here lowers activeDownloads. An untracked key just
                    // gets a DOWNLOADED broadcast, so counts are not lowered twice for one
                    // download.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        // The last tracked download ending saves the cache if it changed and
                        // removes the foreground notification, since true passed to stopForeground
                        // removes it.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev653868.app1073537.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.KEY");
                // Cancellation and error from the updater only do the bookkeeping for a tracked
                // key; they broadcast nothing themselves.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result counts when its AUDIO_CACHE_FILENAME is the
     * current file, or when the current map already holds the key; the DOWNLOADED case also passes
     * results for other files to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.AUDIO_CACHE_FILENAME");
            // downloadItem stamps each request with the then-current filename, so a selectCache
            // switch during a download makes later results for it count as foreign.
            boolean forCurrentFile = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.mivorio.dev653868.app1073537.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.TO_PATH");
                    // DOWNLOADING tracks the key but does not raise activeDownloads, since only
                    // downloadItem does that. Adding an already tracked key to the set changes
                    // nothing.
                    AudioCacheService.this.currentCache.setItemStatus(fromUri, CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev653868.app1073537.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev653868.app1073537.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev653868.app1073537.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || AudioCacheService.this.currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.TO_PATH");
                        // The item is flagged as cached before its status becomes DOWNLOADED, so
                        // listeners reacting to the status change already see it as cached.
                        AudioCacheService.this.currentCache.setItemCached(fromUri, true);
                        AudioCacheService.this.currentCache.setItemStatus(fromUri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed below, because removal would make
                        // isPendingDownload return false.
                        boolean wasPending = forCurrentFile || AudioCacheService.this.isPendingDownload(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there.
                    if (!forCurrentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.TO_PATH");
                        // Forwarding needs a cache file name, the key and the target path; if any
                        // is empty, nothing is sent.
                        if (!(cacheFilename == null || cacheFilename.length() <= 0 || fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0)) {
                            Intent updaterIntent = new Intent("com.mivorio.dev653868.app1073537.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied first, then the cache name, key
                                // and path are set explicitly under the names the updater's
                                // broadcasts use.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev653868.app1073537.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev653868.app1073537.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev653868.app1073537.extra.PATH", toPath);
                            // ContextCompat.startForegroundService calls startForegroundService
                            // from API 26 on and plain startService below it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    // Both sizes default to 0 when missing, which shows an empty progress bar.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev653868.app1073537.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev653868.app1073537.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.TO_PATH");
                    String name = "";
                    if (toPath != null) {
                        name = toPath;
                        // The text shown is the last path segment, split at '/' or else at '\'.
                        // Example: "/data/audio/track.mp3" gives "track.mp3", while "track.mp3"
                        // with no separator is shown whole.
                        int separator = toPath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            name = toPath.substring(separator + 1);
                        }
                    }
                    // Uses the same notification id as startForeground, so the ongoing download
                    // notification is updated in place instead of a second one being posted.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev653868.app1073537.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    // A cancellation first sets the item's status, then lowers activeDownloads
                    // only if the download is tracked or belongs to the current file.
                    AudioCacheService.this.currentCache.setItemStatus(fromUri, CacheState.CANCELLED);
                    if (forCurrentFile || AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev653868.app1073537.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    AudioCacheService.this.currentCache.setItemStatus(fromUri, CacheState.ERROR);
                    // A downloader message is sent in the FILE extra of ERROR; without one, the
                    // generic ERROR with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev653868.app1073537.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev653868.app1073537.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    if (forCurrentFile || AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both timestamps start at 0, so a service with no changes reports false, and a change in the
     * same millisecond as the save start also reports false.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSavedTime;
    }

    /**
     * Every broadcast here adds CATEGORY_DEFAULT; the receiving filters must list that category
     * for the intent to match.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev653868.app1073537.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev653868.app1073537.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev653868.app1073537.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev653868.app1073537.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev653868.app1073537.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This generic form puts an empty FILE extra and no ERROR_MESSAGE. broadcastErrorMessage below
     * uses ERROR_MESSAGE for the text and FILE for the key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev653868.app1073537.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev653868.app1073537.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Created once and reused for every build, so each setContentText call changes later
     * notifications too. The channel id "audio_cache" is the one onCreate creates from API 26 on.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Each call counts one more active download. Calling startForeground again with the same id
     * replaces the notification instead of adding one.
     */
    private void startDownloadForeground(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored, and a null cache removes the entry, so registerCache(name,
     * null) unregisters a name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or before any map has ever been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Not-found markers live in the private "AudioCacheService" preferences under "notfound_" plus
     * the filename. Nothing in this class removes them.
     */
    private static boolean hasNotFoundMarker(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * apply changes the in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the current file and map are saved, and only when something changed after the last save
     * started.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(this.currentFilename, this.currentCache);
        }
    }

    /**
     * The set is created lazily; the end handlers drop it back to null once it is empty.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * The intent carries only the filename, so the map is registered under it first, which makes
     * getCache(filename) return this map while the save runs. A second request for the file
     * already being saved is dropped, and savingStartTime marks which changes that save covers.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null) {
            if (filename.length() > 0 && cache != null && !filename.equals(this.savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.mivorio.dev653868.app1073537.extra.FILENAME", filename);
                this.savingFilename = filename;
                this.savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    final void startLoader(String filename) {
        // Asking again for the load already in flight does nothing. Starting a name that was
        // waiting in pendingFilename also clears that wait.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * Registration makes sure the current map is reachable under its name before startSaver runs;
     * with an empty currentFilename both steps do nothing.
     */
    private void saveCurrentCache() {
        registerCache(this.currentFilename, this.currentCache);
        saveCache(this.currentFilename);
    }

    /**
     * For an unregistered name, an empty map (or, with merge=true, the current in-memory map) is
     * registered and made current right away, and the load fills it in later. For a registered
     * name, that map gets this service's listeners. With
     * merge=true it also absorbs the current in-memory entries.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap registeredCache = getCache(filename);
        if (registeredCache == null) {
            // Without merge, a fresh empty map replaces the current one; with merge, the existing
            // current map is kept and filled from the load.
            if (!merge || this.currentCache == null) {
                this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
            }
            this.currentCache.statusListener = this.cacheStatusListener;
            registerCache(filename, this.currentCache);
            // The map is registered before the load starts, so when LOADED arrives switchCache
            // finds this same map and does not merge it into itself.
            startLoader(filename);
        } else {
            // A map that is already registered is reused without a load, but is given this
            // service's listeners, since it may have been registered with others.
            registeredCache.deleteListener = this.deleteListener;
            registeredCache.statusListener = this.cacheStatusListener;
            if (merge && this.currentCache != null) {
                if (registeredCache != this.currentCache) {
                    registeredCache.mergeFrom(this.currentCache);
                }
            }
            this.currentCache = registeredCache;
        }
        // Set last, after the load has started; the loader's LOADED broadcast arrives later and is
        // matched against this name.
        this.currentFilename = filename;
    }

    private void saveCache(String filename) {
        startSaver(filename, this.currentCache);
    }

    /**
     * Null keys and a null set both give false.
     */
    final boolean isPendingDownload(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer normally supplies a map; a new one replaces it only if it is null
        // or the shared EMPTY map.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        }
        this.currentCache.statusListener = this.cacheStatusListener;
        // Each receiver is registered once and only for its own actions; onDestroy unregisters and
        // nulls them, so these guards decide whether to register.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Reset to "" so that equality checks against an in-flight name start from an
                // empty state, not from null.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653868.app1073537.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev653868.app1073537.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, the system does not restart the service with a null intent after
        // killing it.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev653868.app1073537.AudioCache.action.START")) {
            // The system does not restart the service with a null intent after killing it.
            return START_NOT_STICKY;
        }
        String filename;
        if (action.equals("com.mivorio.dev653868.app1073537.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FILENAME");
            // A missing or empty name falls back to the current file, so SAVE_CACHE and LOAD_CACHE
            // without a name act on it.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only if a change came after the last save
            // start; otherwise it runs every time.
            if (!intent.getBooleanExtra("com.mivorio.dev653868.app1073537.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev653868.app1073537.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            startLoader(filename);
        } else {
            if (!action.equals("com.mivorio.dev653868.app1073537.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.mivorio.dev653868.app1073537.AudioCache.action.DOWNLOAD")) {
                    downloadItem(intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev653868.app1073537.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.mivorio.dev653868.app1073537.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance will not see that
        // save's SAVED broadcast.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay reachable through the static cacheMaps table, so its listeners are
        // detached to stop it from calling back into a destroyed service.
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    public final boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already being downloaded reports success without starting a second download or
        // raising activeDownloads again.
        if (isPendingDownload(key)) {
            return true;
        }
        if (this.currentCache == null || key == null || key.length() <= 0) {
            return false;
        }
        // Unless overwrite is set, a cached item whose file still exists is only marked READY and
        // announced as ALREADY_IN_CACHE. If the file is gone, a new download is started.
        if (!overwrite && this.currentCache.isItemCached(key)) {
            String filePath = this.currentCache.getItemFilePath(key);
            if (new File(filePath).exists()) {
                this.currentCache.setItemStatus(key, CacheState.READY);
                broadcastAlreadyInCache(key, filePath);
                return true;
            }
        }
        // When the cache is unavailable, nothing is queued and no foreground notification is
        // started.
        if (!CacheSettings.isCacheAvailable()) {
            return false;
        }
        // Enters the foreground and counts this download before the downloader starts; the end
        // handlers undo both.
        startDownloadForeground(getNotificationBuilder().setContentText("").build());
        this.currentCache.setItemStatus(key, CacheState.QUEUED);
        // The cache directory is created if missing before the downloader writes to it.
        new File(this.currentCache.getDirectory()).mkdirs();
        // The item filename is stored before getItemFilePath is read for TO_PATH, so the
        // downloader gets the path built from it.
        String filename = this.currentCache.createItemFilename(key);
        this.currentCache.setItemFilename(key, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.TO_PATH", this.currentCache.getItemFilePath(key));
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY", autoplay);
        // Results carry this name back, which lets FileDownloaderReceiver tell current-file
        // downloads from ones that must go to the updater.
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.mivorio.dev653868.app1073537.extra.OVERWRITE", false);
        // Listing text/html as unacceptable lets the downloader reject an HTML page served in
        // place of audio.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev653868.app1073537.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Tracked after the request is sent; the check at the top then blocks duplicates until an
        // end event removes the key.
        addPendingDownload(key);
        return true;
    }

    public final boolean queueDownload(String key) {
        return downloadItem(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel request. The downloader's CANCELLED
     * broadcast does the status and count bookkeeping in FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (!(this.currentCache == null || key == null || key.length() <= 0)) {
            CacheState status = this.currentCache.getItemStatus(key);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev653868.app1073537.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev653868.app1073537.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev653868.app1073537.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev653868.app1073537.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean deleteItem(final String key) {
        // Returns false for items that are not cached; true means a deletion was started or the
        // cached flag was cleared.
        if (this.currentCache == null || key == null || key.length() <= 0 || !CacheSettings.isCacheAvailable() || !this.currentCache.isItemCached(key)) {
            return false;
        }
        final String filePath = this.currentCache.getItemFilePath(key);
        // Captured so the callback updates the map that held the item, even if selectCache changes
        // the current map before deletion ends.
        final AudioCacheMap itemCache = this.currentCache;
        if (filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                // The deletion runs as a FileDeleteTask. On success the item is marked uncached
                // and READY and DELETED is broadcast; on failure an error naming the path is sent.
                new FileDeleteTask(new DeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            itemCache.setItemCached(key, false);
                            itemCache.setItemStatus(key, CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(key, filePath);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                    }
                }).execute(filePath);
            } else {
                // No file on disk, so the item is only marked uncached and READY, with no
                // broadcast.
                this.currentCache.setItemCached(key, false);
                this.currentCache.setItemStatus(key, CacheState.READY);
            }
        }
        return true;
    }

    /**
     * filename must not be null. Selecting the current file does nothing.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (this.currentCache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                // On a first selection the entries collected in memory before any file was chosen
                // are merged into the selected file.
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // The outgoing file is saved before switching, and the switch that follows does
                // not merge.
                saveCurrentCache();
            }
            // Reached also when currentCache is null, which switches without saving anything
            // first.
            switchCache(filename, false);
        }
    }

    public final CacheItem getItem(String key) {
        // These accessors delegate to the current map and return empty defaults once onDestroy has
        // cleared it.
        return this.currentCache != null ? this.currentCache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return this.currentCache != null ? this.currentCache.hasItem(key) : false;
    }

    public final boolean isItemCached(String key) {
        return this.currentCache != null ? this.currentCache.isItemCached(key) : false;
    }

    public final String getCacheDirectory() {
        return this.currentCache != null ? this.currentCache.getDirectory() : "";
    }

    public final String getItemFilePath(String key) {
        return this.currentCache != null ? this.currentCache.getItemFilePath(key) : "";
    }

    public final String getItemTempPath(String key) {
        return this.currentCache != null ? this.currentCache.getItemTempPath(key) : "";
    }

    public final void setItemStatus(String key, CacheState state) {
        if (this.currentCache != null) {
            this.currentCache.setItemStatus(key, state);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheState state) {
        if (this.currentCache != null) {
            this.currentCache.setItemProgressStatus(key, progress, state);
        }
    }

    /**
     * "Complete" maps onto the map's cached flag.
     */
    public final void setItemComplete(String key, boolean complete) {
        if (this.currentCache != null) {
            this.currentCache.setItemCached(key, complete);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setItemProgress(key, progress);
        }
    }

    public final void mergeCachedFile(String filename) {
        // Files marked not found, and the current file itself, are skipped. The loader result
        // comes back through the merge branch of AudioCacheLoaderReceiver, which merges, deletes
        // and marks the file.
        if (filename.length() > 0 && !hasNotFoundMarker(this, filename) && !filename.equals(this.currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
}
