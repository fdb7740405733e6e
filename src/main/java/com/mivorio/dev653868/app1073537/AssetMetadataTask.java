package com.mivorio.dev653868.app1073537;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that an asset track can be read as audio. A readable one gives its tags where it has
 * them (TrackInfo2.empty() where it has none), an unreadable one null.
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
            // The offset and length limit reading to this asset's slice of the package file.
            // Without them the retriever would start at the beginning of the shared descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return fileInfo(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure while reading means the track is unreadable, which callers
            // receive as null.
            return null;
        } finally {
            try {
                // Runs on every path, including the one that returns null, so the retriever is
                // always released.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing to release
            }
            try {
                // The descriptor is closed here, so callers must not use it again after execute.
                fd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
