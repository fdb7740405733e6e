package com.mivorio.dev653868.app1073537;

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

    protected MetadataTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onPostExecute(TrackInfo2 result) {
        if (this.callbacks != null) {
            this.callbacks.onTrackInfoReady(result);
        }
    }

    @Override
    protected void onCancelled(TrackInfo2 result) {
        if (this.callbacks != null) {
            this.callbacks.onTrackInfoCancelled(result);
        }
    }
}
