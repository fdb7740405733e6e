package com.mivorio.dev653868.app1073537;

/**
 * Told whenever a record of an {@link AudioCacheMap} changes: its state, its complete flag or its
 * progress.
 */
public interface StatusListener {

    /**
     * Called with the key of the changed record and its current state.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
