package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under a file name to that file (in
 * the app's files folder), then broadcasts SAVED, or ERROR when there is no such map or the write
 * fails. It is started as a foreground service, so it shows a notification while it writes.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.mivorio.dev653868.app1073537.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev653868.app1073537.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Goes foreground before any other work, because the service is started with
        // startForegroundService and must post its notification promptly.
        AudioCacheUpdater.startCacheForeground(this);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so a missing map and a failed write both report it; only a
        // completed write switches to SAVED.
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                AudioCacheUpdater.writeCacheFile(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which file was saved from this extra; it is null when the start intent
        // had none.
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // true removes the saving notification once the result has been broadcast.
        stopForeground(true);
    }
}
