/*
 * Runs on IntentService's single worker thread, one request at a time: it resolves the name in the
 * app's files folder, parses the file with AudioCacheMap.readFrom, hands the map to
 * AudioCacheService.registerCache and answers through a local broadcast.
 */
package com.mivorio.dev653868.app1073537;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved cache file (in the app's files folder) into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name and broadcasts LOADED; FILE_NOT_FOUND or ERROR
 * otherwise. The FILENAME and MERGE_AND_DELETE extras travel back with every answer.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.mivorio.dev653868.app1073537.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev653868.app1073537.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.mivorio.dev653868.app1073537.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev653868.app1073537.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev653868.app1073537.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so an empty or missing name and any IOException (including a file
        // that readFrom rejects for a wrong leading version) all end here; only the branches below
        // replace it.
        String action = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                try (InputStream in = new FileInputStream(file)) {
                    // Registration happens only after readFrom returns a whole map, so a failed
                    // read registers nothing.
                    AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(in));
                    action = BROADCAST_LOADED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every non-null request gets an answer, failures included.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // Only echoed back; false when the request lacked it.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
