package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED with the
 * AUDIO_CACHE_FILENAME, KEY and PATH extras): the map registered under that name, or else the
 * file read from disk, marks the key complete and DOWNLOADED and is written back. Broadcasts
 * SAVED, or ERROR, with the extras it was given (AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev653868.app1073537.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev653868.app1073537.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev653868.app1073537.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev653868.app1073537.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev653868.app1073537.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev653868.app1073537.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SET_DOWNLOADED is handled; any other action returns without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startCacheForeground(this);
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        // All three extras must be non-empty; otherwise nothing is read or written and ERROR is
        // broadcast.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                // A map that AudioCacheService holds in memory takes precedence over the file on
                // disk, so the update lands in the map the service keeps and writes.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    File file = getFileStreamPath(filename);
                    if (file.exists()) {
                        try (InputStream in = new FileInputStream(file)) {
                            map = AudioCacheMap.readFrom(in);
                        }
                    } else {
                        // No file exists yet: start from an empty map of the default cache size.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                File downloaded = new File(path);
                // A file directly inside the map's directory is stored by its bare name, and any
                // other file by its full path. With directory "/d", "/d/a.mp3" stores "a.mp3" but
                // "/e/a.mp3" stores "/e/a.mp3". The comparison is exact string equality, so "/d/"
                // would not match "/d".
                map.setItemFilename(key, downloaded.getParent() != null && downloaded.getParent().equals(map.getDirectory()) ? downloaded.getName() : path);
                map.setItemCached(key, true);
                map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                // A failed write throws, so the action stays ERROR.
                writeCacheFile(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied back, so receivers get the file name, key and path
        // along with any AUTOPLAY or AUTOPLAY_INTENT extras.
        if (intent.getExtras() != null) {
            result.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }

    /**
     * Writes the map to a temporary file beside the cache file, then puts it in the cache file's
     * place, so a failed write leaves the old file whole.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temporary file sits in the same files folder, so the rename only moves it within one
        // directory.
        File temp = context.getFileStreamPath(filename + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            map.writeTo(out);
        }
        // renameTo reports failure by returning false, not by throwing; the temporary file is then
        // removed and the failure is raised as an IOException.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Services started with startForegroundService must show a notification at once; this one is
     * on AudioCacheService's channel.
     */
    static void startCacheForeground(Service service) {
        // The saver and the updater both use this notification id and channel, so their
        // notifications replace each other rather than stack.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache").setContentTitle(service.getString(R.string.status_saving_cache)).setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).setShowWhen(false).build());
    }
}
