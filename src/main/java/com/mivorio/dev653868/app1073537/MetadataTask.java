package com.mivorio.dev653868.app1073537;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background look-ups behind the track info dialog. The result goes to the callbacks
 * on the main thread: onTrackInfoReady when the look-up ends, onTrackInfoCancelled when it was
 * cancelled. A null result means the look-up failed.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackInfo2> {
    public interface Callbacks {
        void onTrackInfoReady(TrackInfo2 trackInfo);

        /** Copies that only listen for the result leave this out. */
        default void onTrackInfoCancelled(TrackInfo2 trackInfo) {
        }
    }

    private final Callbacks callbacks;

    /**
     * Callbacks may be null; the result is then dropped.
     */
    protected MetadataTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * A readable file's result: the tags the retriever reads from it, or TrackInfo2.empty() when
     * it has none.
     */
    protected static TrackInfo2 fileInfo(MediaMetadataRetriever retriever) {
        TrackInfo2 info = new TrackInfo2();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // extractMetadata returns null for a missing key. The flag is true when any of the five
        // keys gave a value.
        info.hasId3Tag = info.title != null || info.artist != null || info.album != null || info.year != null
                || info.genre != null;
        // A readable file with no tags still gives a non-null result. Only a failed look-up gives
        // null.
        return info.hasId3Tag ? info : TrackInfo2.empty();
    }

    @Override
    protected void onPostExecute(TrackInfo2 result) {
        if (this.callbacks != null) {
            // Also called with null when the look-up failed, so onTrackInfoReady must accept null.
            this.callbacks.onTrackInfoReady(result);
        }
    }

    @Override
    protected void onCancelled(TrackInfo2 result) {
        // After cancel, AsyncTask calls this instead of onPostExecute. A cancelled task never
        // reaches onTrackInfoReady.
        if (this.callbacks != null) {
            this.callbacks.onTrackInfoCancelled(result);
        }
    }
}
