/*
 * Keeps each track's download state (cached flag, status, progress, path and file name) in an
 * access-ordered map capped at capacity. Setters create entries on demand through item, which
 * trims the least recently used entries and deletes their files. Getters never add entries and
 * fall back to an empty item. The static directory is shared by all maps and read only by
 * createPath. Status changes go to the status listener and deletions to the delete listener, both
 * called while the map's lock is held.
 */
package com.mivorio.dev614087.app987769;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: a CacheItem per track address, the least recently used first. Past its
 * capacity the oldest entry is dropped and its downloaded file deleted. It is saved and loaded by
 * Java serialization; the listeners are not saved. The methods are synchronized because the
 * saver serializes the map on its worker thread.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With capacity 0, any entry that item adds is trimmed at once, so a setter on EMPTY changes a
     * detached CacheItem and the map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where downloads go; AudioCacheService sets it to a folder of the app's files. */
    static String directory = "";

    interface DeleteListener {
        void onDelete(String key, String filePath, boolean success);
    }

    transient StatusCallbacks.StatusListener statusListener;
    /**
     * Being transient, both listeners are null in a map read back from a file until they are
     * assigned again, so its evictions delete files without notice.
     */
    transient DeleteListener deleteListener;
    private final int capacity;
    /**
     * The access-order flag (true) makes get and put move an entry to the end, so iteration starts
     * at the least recently used one. Getters that call get also refresh an entry.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Copies the other map's entries into this one; the other's win. */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // putAll goes through put, so merged keys become the most recent, in the other map's
            // order, before trim drops the oldest past capacity.
            items.putAll(other.items);
        }
        trim();
    }

    synchronized boolean isAvailable(String key) {
        // containsKey is not an access, so this check leaves the order unchanged.
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // CacheItem.empty() is returned without being stored, so reading an unknown key adds no
        // entry.
        return item == null ? CacheItem.empty() : item;
    }

    synchronized CacheItem.DownloadStatus getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setStatus(String key, CacheItem.DownloadStatus status) {
        // item creates the entry if it is absent, which may evict an older one. The listener runs
        // inside this lock.
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).cached = flag;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgressStatus(String key, int progress, CacheItem.DownloadStatus status) {
        item(key).progress = progress;
        // setStatus re-enters this object's lock, which Java allows for the same thread.
        setStatus(key, status);
    }

    /** The file's path, or "" when the key has none. */
    synchronized String getPath(String key) {
        String path = getItem(key).path;
        return path == null ? "" : path;
    }

    synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        // fileName is the last path segment; for example, .../1a2b_song.mp3 gives 1a2b_song.mp3.
        item.fileName = new File(path).getName();
    }

    /** The same path for the same key each time; the hash keeps files of equal names apart. */
    String createPath(String key) {
        // For a key ending in /song.mp3, URLUtil guesses song.mp3, and the name becomes the hex of
        // key.hashCode(), an underscore, then song.mp3. The method reads only the static
        // directory, so it takes no lock.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    String getDirectory() {
        return directory;
    }

    /** The file's name in the cache directory, or "" when the key has none. */
    synchronized String getName(String key) {
        String name = getItem(key).fileName;
        return name == null ? "" : name;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new entry is the most recent, so trim removes older entries first. With capacity
            // 0 it removes the new entry as well.
            trim();
        }
        return item;
    }

    private void trim() {
        // The iterator walks from the least recently used entry. Removing through it keeps the
        // iteration valid inside the loop.
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            CacheItem item = entry.getValue();
            // Only entries marked cached with a path lose a file. The listener gets delete's
            // result, which is false when the file was already gone.
            if (item.cached && item.path != null) {
                boolean deleted = new File(item.path).delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(entry.getKey(), item.path, deleted);
                }
            }
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // Holding the lock while serializing keeps the synchronized setters from changing the map
        // mid-write.
        out.defaultWriteObject();
    }
}
