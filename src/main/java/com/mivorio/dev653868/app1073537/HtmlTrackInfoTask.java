package com.mivorio.dev653868.app1073537;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Checks that a remote (not live) track can be read as audio. A readable one gives its
 * tags where it has them (TrackInfo2.empty() where it has none), an unreadable one null.
 */
public class HtmlTrackInfoTask extends MetadataTask<String> {
    public HtmlTrackInfoTask(MetadataTask.Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be opened makes setDataSource throw a RuntimeException, caught
            // below.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return fileInfo(retriever);
        } catch (RuntimeException e) {
            // An unreadable track gives null, not an empty result. This is how callers tell a
            // failure apart.
            return null;
        } finally {
            try {
                // release declares IOException. Any failure here is ignored so that it never
                // replaces the result.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing to release
            }
        }
    }
}
