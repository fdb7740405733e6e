package com.mivorio.dev653868.app1073537;

/**
 * One remote track's record in an {@link AudioCacheMap}: its state, the name of its file in the
 * cache directory, whether that file is complete, and the saved playback progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new record starts in NONE, which is what empty() returns.
     */
    public CacheState state = CacheState.NONE;
    /** The file's name inside the cache directory; empty until a download is set up. */
    public String fileName = "";
    /** True while the cached file holds the whole track. */
    public boolean complete;
    public int progress;

    /**
     * A record for a track the cache does not hold. Each call returns a new one, so a caller may
     * not change what others see.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy of all four fields. A field added to this class must be added here
     * too, or copies will lose it.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = this.state;
        item.fileName = this.fileName;
        item.complete = this.complete;
        item.progress = this.progress;
        return item;
    }
}
