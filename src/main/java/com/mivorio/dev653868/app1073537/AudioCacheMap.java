package com.mivorio.dev653868.app1073537;

import com.mivorio.dev653868.app1073537.CacheItem.CacheState;
import com.mivorio.dev653868.app1073537.FileDeleteTask.DeleteCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's records, keyed by the remote track's URI. It holds at most its capacity of records:
 * adding one more drops the one used least recently and deletes that record's file. Every method
 * locks the map, since loaders and savers read it on their own threads.
 */
public class AudioCacheMap {

    /** Told of the outcome when dropping a record deletes its file. */
    public interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** A map that stands for "no cache yet"; AudioCacheService replaces it before any use. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Written first in a saved cache file; a file that starts otherwise is not read. */
    private static final int FILE_VERSION = 0x41430001;

    volatile CacheDeleteListener deleteListener;
    volatile StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // In access order, so the eldest entry is the one used least recently.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // Runs inside put, under the map's lock. The file is deleted in the background and
                // the listener hears of it later.
                dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropFile(final String key, CacheItem item) {
        // A record without a file name has nothing to delete.
        if (item.fileName.length() <= 0) {
            return;
        }
        final String path = filePath(item.fileName);
        if (new File(path).exists()) {
            new FileDeleteTask(new DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // Read once, since the listener may be replaced from another thread.
                    CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    public String getDirectory() {
        return CacheSettings.getCacheDirectory().getAbsolutePath();
    }

    private String filePath(String fileName) {
        return new File(fileName).isAbsolute() ? fileName : new File(getDirectory(), fileName).getAbsolutePath();
    }

    public synchronized boolean hasItem(String key) {
        return key != null && this.items.containsKey(key);
    }

    /** A copy of the record, or an empty record when the map holds none for the key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        // A copy, so callers cannot change a record outside the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isItemCached(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        return item != null && item.complete;
    }

    public synchronized CacheState getItemStatus(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * The full path of the record's file. Given a name that is no key (a record's fileName), the
     * name itself is placed in the cache directory. Empty when there is no file name.
     */
    public synchronized String getItemFilePath(String keyOrFileName) {
        if (keyOrFileName == null || keyOrFileName.length() <= 0) {
            return "";
        }
        CacheItem item = this.items.get(keyOrFileName);
        String fileName = item != null ? item.fileName : keyOrFileName;
        return fileName.length() > 0 ? filePath(fileName) : "";
    }

    /** Where FileTransfer writes the record's file until the download is complete. */
    public String getItemTempPath(String key) {
        String path = getItemFilePath(key);
        return path.length() > 0 ? path + FileTransfer.PARTIAL_SUFFIX : "";
    }

    /**
     * A file name for the key's download: the last part of the URI's path, made unique among the
     * other records by a number before the extension.
     */
    public synchronized String createItemFilename(String key) {
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // For ".../a/My Song.mp3?x=1" this gives "My_Song.mp3"; if another record uses that name,
        // "My_Song-1.mp3", then "My_Song-2.mp3". An empty name becomes "audio", and ".mp3" becomes
        // "audio.mp3".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // The key's own record is not counted, so asking again for the same key can return the
        // name it already has.
        for (int i = 1; isNameTaken(key, candidate); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    private boolean isNameTaken(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /** Names the record's file; the state change that goes with it tells the listener. */
    public synchronized void setItemFilename(String key, String fileName) {
        // Creates the record if it is missing, but tells no listener.
        CacheItem item = record(key);
        if (item != null) {
            item.fileName = fileName != null ? fileName : "";
        }
    }

    public void setItemStatus(String key, CacheState state) {
        update(key, -1, state, null);
    }

    public void setItemCached(String key, boolean cached) {
        update(key, -1, null, cached);
    }

    public void setItemProgress(String key, int progress) {
        update(key, progress, null, null);
    }

    public void setItemProgressStatus(String key, int progress, CacheState state) {
        update(key, progress, state, null);
    }

    /**
     * Creates the record if needed, changes what is given (progress below 0 and null are left
     * alone) and tells the status listener if anything changed.
     */
    private void update(String key, int progress, CacheState state, Boolean complete) {
        CacheItem item;
        boolean changed = false;
        // The status listener is called only after this lock is released.
        synchronized (this) {
            // Checked before record() adds the key, so a newly created record counts as a change
            // even when no field differs.
            boolean isNew = key != null && !this.items.containsKey(key);
            item = record(key);
            if (item == null) {
                return;
            }
            if (state != null && item.state != state) {
                item.state = state;
                changed = true;
            }
            // A progress below 0 leaves the stored progress unchanged.
            if (progress >= 0 && item.progress != progress) {
                item.progress = progress;
                changed = true;
            }
            if (complete != null && item.complete != complete) {
                item.complete = complete;
                changed = true;
            }
            changed |= isNew;
        }
        if (changed) {
            notifyStatus(key, item.state);
        }
    }

    private CacheItem record(String key) {
        // A map of capacity 0, like EMPTY, never gains records through updates.
        if (key == null || key.length() <= 0 || this.capacity <= 0) {
            return null;
        }
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheState state) {
        StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Copies every record of the other map into this one; the other map's records win. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's copies are taken under its lock and put under this one. The two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                this.items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            // Copies let callers work without the lock and keep records from being shared between
            // maps.
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /** Writes the records, least recently used first, so that reading keeps their order. */
    void writeTo(OutputStream stream) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            // writeUTF takes at most 65535 encoded bytes; a longer key or name throws, and the
            // save fails.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            // Saved by constant name, so a name no longer in CacheState reads back as NONE.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.complete);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Not an audio cache file");
        }
        // The capacity is not saved; the loaded map takes the default size and has no delete
        // listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // A count of 0 or below yields an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            try {
                item.state = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                item.state = CacheState.NONE;
            }
            item.complete = in.readBoolean();
            item.progress = in.readInt();
            // Putting records in saved order restores least-recently-used order. A file with more
            // records than the default capacity keeps only the newest, and the dropped records'
            // files are deleted.
            map.items.put(key, item);
        }
        return map;
    }
}
