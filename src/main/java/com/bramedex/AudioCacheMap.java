package com.bramedex;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key (the URI of the audio file), eldest first. It holds at most its capacity
 * items: one more drops the eldest and deletes that item's file. The methods are synchronized
 * because the helper services save and update maps off the main thread.
 */
public class AudioCacheMap {

    /**
     * Hears the result of deleting the file of an item that was dropped for capacity.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String cachePath, boolean result);
    }

    /**
     * The shared map that stands for no cache. Nothing should be stored in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheListener.CacheStatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;
    /**
     * Insertion order: re-putting an existing key keeps its place. The eldest is the first key
     * added, not the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after every put. With capacity 10, the 11th key drops the first. For EMPTY,
            // whose capacity is 0, each new key is dropped as soon as it is put.
            if (this.size() <= AudioCacheMap.this.capacity) {
                return false;
            }
            // Runs under the map's lock, inside whichever put overflowed: a setter, merge or load.
            // Only the file deletion leaves the thread.
            AudioCacheMap.this.deleteFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a cache file that save wrote.
     *
     * @param context  the context whose private files hold the cache.
     * @param fileName simple cache file name.
     * @return a new map with the file's items and no listeners.
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // A file with more items than defaultCacheSize() loses its eldest ones here, and their
        // files are deleted.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // The format is the item count, then per item its key, path, cached flag and status
            // name. progress is not stored, so loaded items have progress 0.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                cacheMap.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            // valueOf rejects a name that isn't a CacheStatus constant. Rethrowing it lets callers
            // handle every bad file as an IOException.
            throw new IOException("Unknown status in " + fileName, e);
        }
        return cacheMap;
    }

    /**
     * Writes each item's key, path, cached flag and status to the app's private file of that name.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name. writeUTF throws
        // UTFDataFormatException, an IOException, for a string over 65535 encoded bytes.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(this.items.size());
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().cached);
                out.writeUTF(entry.getValue().status.name());
            }
        }
        return;
    }

    // Deletes the file of a dropped item, if it has one, and tells the delete listener the result.
    private void deleteFile(final String key, final String path) {
        // An item with no path, or whose file is already gone, is dropped without telling the
        // listener.
        if ((path.length() > 0) && (new File(path).exists())) {
            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                @Override
                public final void onDeleted(boolean deleted) {
                    // The listener is read when the deletion ends, not when the item was dropped.
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, path, deleted);
                    }
                    return;
                }
            }).execute(path);
        }
        return;
    }

    // Gets the item of a key, adding a new one when the map doesn't hold it.
    private CacheItem item(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            // A new key goes last and may push out the eldest when the map is full.
            this.items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
        return;
    }

    public synchronized boolean hasItem(String key) {
        return this.items.containsKey(key);
    }

    /**
     * Gets the item of a key, or CacheItem.empty() when the map doesn't hold it.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // A miss adds no key, and the fresh item is never stored, so changing it changes nothing
        // here.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return this.getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        this.item(key).cached = cached;
        return;
    }

    public synchronized String getPath(String key) {
        return this.getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        this.item(key).path = path;
        return;
    }

    /**
     * Gets the name of the item's file, or "" when it has none.
     */
    public synchronized String getName(String key) {
        return new File(this.getPath(key)).getName();
    }

    /**
     * Gets the folder of the cached files, on the external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * Gets a path in getDirectory() where no file is yet, named after the last segment of the key.
     */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "audio";
        }
        File file = new File(this.getDirectory(), name);
        // Tries song.mp3, then 1-song.mp3, 2-song.mp3 and so on. Only existing files count, so two
        // calls before either file is written return the same path.
        for (int i = 1; file.exists(); i++) {
            file = new File(this.getDirectory(), i + "-" + name);
        }
        return file.getAbsolutePath();
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        this.item(key).status = status;
        // The listener is called with this map's lock held.
        this.notifyStatus(key, status);
        return;
    }

    public synchronized void setProgress(String key, int progress) {
        // Progress changes tell no listener; only status changes are heard.
        this.item(key).progress = progress;
        return;
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        CacheItem item = this.item(key);
        item.progress = progress;
        item.status = status;
        this.notifyStatus(key, status);
        return;
    }

    /**
     * Folds the other map's items into this one. Where both hold a key, the other map's item wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map first, then other. The item objects are shared, not copied, so later
        // changes through either map show in both. Keys already here keep their place; new ones go
        // last and may drop the eldest.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                this.items.put(entry.getKey(), entry.getValue());
            }
        }
        return;
    }
}
