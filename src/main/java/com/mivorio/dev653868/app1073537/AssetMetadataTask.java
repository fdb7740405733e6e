package com.mivorio.dev653868.app1073537;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that an asset track can be read as audio. A file carries no stream information, so a
 * readable one gives TrackInfo2.empty() and an unreadable one null.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(MetadataTask.Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected TrackInfo2 doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo2.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing to release
            }
            try {
                fd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
