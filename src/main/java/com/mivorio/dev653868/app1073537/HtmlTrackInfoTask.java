package com.mivorio.dev653868.app1073537;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Checks that a remote (not live) track can be read as audio. A file carries no stream
 * information, so a readable one gives TrackInfo2.empty() and an unreadable one null.
 */
public class HtmlTrackInfoTask extends MetadataTask<String> {
    public HtmlTrackInfoTask(MetadataTask.Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo2.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing to release
            }
        }
    }
}
