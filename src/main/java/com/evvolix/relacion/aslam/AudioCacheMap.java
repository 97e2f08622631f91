/*
 * Keeps the audio cache in memory as an access-ordered LinkedHashMap from key to a mutable
 * CacheItem, and evicts past a fixed capacity. The accessors synchronize on the instance. A get or
 * put of a key counts as a use and moves that key to the newest end. Status changes go to the
 * volatile statusListener and deletions on eviction go to deleteListener, both called while the
 * lock is held. write and read turn the entries into a JSON array and back; the loader, saver and
 * updater services use them for the files.
 */
package com.evvolix.relacion.aslam;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's entries by key (a track's URL), least recently used first. It holds at most its
 * capacity: one more drops the least recently used entry and deletes its file. Safe to use from
 * the helper services' threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0 drops any added entry at once, since size 1 exceeds 0 in removeEldestEntry; a new
     * item's path is empty, so no file is touched, and writes through item() land on a detached
     * object.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile DeleteListener deleteListener;
    volatile AudioCacheCallbacks.StatusListener statusListener;
    private final int capacity;
    /**
     * The true third argument makes the iteration order access order: get and put on a key move it
     * to the end, so the eldest entry is the least recently used; containsKey is not an access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after a new key is put; with capacity 3, the fourth distinct key makes size 4 >
            // 3 and drops the eldest entry.
            if (size() <= capacity) {
                return false;
            }
            String path = eldest.getValue().path;
            // An empty path means no file was ever set, so nothing is deleted; the listener hears
            // only of attempted deletions, along with whether delete succeeded.
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                // Read the volatile field once, so a listener cleared by another thread between
                // the null check and the call is never called as null.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(eldest.getKey(), path, deleted);
                }
            }
            // The entry is evicted even when its file was missing or failed to delete.
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The entry of the key, added when new.
     */
    private CacheItem item(String key) {
        // get counts as an access, so even a lookup through item() marks the key as most recently
        // used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Putting a new key can evict the least recently used entry and delete its file before
            // this returns; the caller must already hold this map's lock.
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a new, unstored CacheItem (empty path, READY, not retained, progress
        // 0), so changing it alters nothing here; a known key returns the live stored entry.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        // added is worked out before item() inserts the key, so a new key's first status is always
        // reported, even when it equals the default READY.
        boolean added = !items.containsKey(key);
        CacheItem item = item(key);
        if (added || item.status != status) {
            item.status = status;
            AudioCacheCallbacks.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setRetained(String key, boolean retained) {
        // Setters add the entry when it is missing, so setting a field of an unknown key stores it
        // and may evict another entry.
        item(key).retained = retained;
    }

    /**
     * Whether the key's file is kept in the cache.
     */
    synchronized boolean isCached(String key) {
        return getItem(key).retained;
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized String getFileName(String key) {
        String path = getPath(key);
        // getPath gives "" for an unknown key, so the file name is "" too.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        item(key).progress = progress;
        // setStatus re-enters this same monitor, which Java allows, and the listener then sees the
        // new progress already stored.
        setStatus(key, status);
    }

    /**
     * The device's public Music folder.
     */
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A file in getDirectory() named by the key's SHA-1, with the URL's extension.
     */
    String createPath(String key) {
        try {
            StringBuilder name = new StringBuilder();
            // Each digest byte becomes two lower-case hex digits, 0x0a as "0a", so SHA-1's 20
            // bytes give a 40-character name, the same each time for the same key.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            String extension = MimeTypeMap.getFileExtensionFromUrl(key);
            // MimeTypeMap gives an empty string when the URL has no extension, and the name then
            // has no dot.
            if (extension.length() > 0) {
                name.append('.').append(extension);
            }
            return new File(getDirectory(), name.toString()).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must support SHA-1, so this exception is rethrown unchecked instead
            // of being declared.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Copy other's entries under its own lock and release that lock before taking this one, so
        // two maps merging into each other never each hold one lock while waiting for the other.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // Keys already here keep their values. New ones are copied field by field into
                // fresh items, so the maps never share a CacheItem. They arrive in other's recency
                // order and may evict entries past capacity.
                if (!items.containsKey(entry.getKey())) {
                    CacheItem item = item(entry.getKey());
                    item.path = entry.getValue().path;
                    item.status = entry.getValue().status;
                    item.retained = entry.getValue().retained;
                    item.progress = entry.getValue().progress;
                }
            }
        }
    }

    synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Entries go out least recently used first, so reading them back in order into an
            // empty map restores the same recency order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("retained", item.retained)
                        .put("progress", item.progress));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds the entries written by write; a stream that doesn't parse is an IOException.
     */
    synchronized void read(InputStream in) throws IOException {
        try {
            JSONArray array = new JSONArray(Playlist.readText(in));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // A key already present is overwritten, and a key repeated in the array keeps its
                // last values; more entries than capacity evict the earliest, deleting their
                // files.
                CacheItem item = item(json.getString("key"));
                item.path = json.getString("path");
                // valueOf throws IllegalArgumentException for a name not in Status, which becomes
                // an IOException like a JSON error; entries read before the bad one stay in the
                // map.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.retained = json.getBoolean("retained");
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
