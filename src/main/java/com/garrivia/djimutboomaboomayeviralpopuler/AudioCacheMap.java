/*
 * Keeps per-URI cache state in an access-ordered LinkedHashMap, so every get or put of a present
 * key moves that item to the most recent end. Setters create an item on first use, while getters
 * return a detached empty item for an unknown URI. Eviction passes a stored item's path to
 * FileDeleteTask and reports the outcome through whichever deleteCallback is set when the task
 * answers. writeTo and readFrom carry the items through a JSON array in map order, so a reloaded
 * map keeps its eviction order.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Items of one cache file keyed by URI, least recently used first. Past size items the least
 * recently used one is dropped, and its file deleted if it was stored. The methods are
 * synchronized because the saver, loader and updater services use maps on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * With a limit of 0 each inserted item is evicted right after its put, so EMPTY never keeps an
     * item and its getters always return empty items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheController.StatusListener statusListener;
    public DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The true argument selects access order, so get and put on a present key count as use,
        // while containsKey and iteration do not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every insertion; size() is the map's count and size is the
                // constructor limit, so with a limit of 2 the third distinct URI drops the least
                // recently used one.
                if (size() <= size) return false;
                CacheItem item = eldest.getValue();
                // Only a stored item has a file to remove; any other is dropped without touching
                // disk.
                if (item.stored) {
                    final String uri = eldest.getKey();
                    final String path = item.path;
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean deleted) {
                            // The callback is read when the result arrives, not at eviction, so
                            // one set or cleared in between decides who hears of it; null drops
                            // the result.
                            DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                            if (callback != null) {
                                callback.onDeleted(uri, path, deleted);
                            }
                        }
                    }).execute(path);
                }
                return true;
            }
        };
    }

    /**
     * @return the item for uri, added if it is not in the map yet
     */
    private CacheItem obtainItem(String uri) {
        // Callers hold this map's monitor; the get also marks the item as recently used.
        CacheItem item = items.get(uri);
        if (item == null) {
            // The path is computed before the put, while the URI is still absent, so getItemPath
            // gives the cache-directory path.
            item = CacheItem.empty();
            item.path = getItemPath(uri);
            items.put(uri, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets a fresh item that is not added, so writing to it changes nothing in
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isItemLoaded(String uri) {
        return items.containsKey(uri);
    }

    public boolean isItemStored(String uri) {
        return getItem(uri).stored;
    }

    public CacheItem.CacheItemStatus getItemStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * @return the item's path, or for a new item the cache directory and the URI's file name
     */
    public synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        if (item != null) return item.path;
        return new File(getCacheDirectory(), URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    public String getItemTempPath(String uri) {
        return getItem(uri).tempPath;
    }

    public synchronized void setItemTempPath(String uri, String tempPath) {
        obtainItem(uri).tempPath = tempPath;
    }

    public String createTempPath(String uri) {
        // A path ending in song.mp3 gives one ending in song.mp3.tmp; nothing is recorded until
        // setItemTempPath is called.
        return getItemPath(uri) + ".tmp";
    }

    public String getCacheDirectory() {
        return MusicApplication.getContext().getDir("audio_cache", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public void setItemStatus(String uri, CacheItem.CacheItemStatus status) {
        CacheItem.CacheItemStatus old;
        // Read and write share one lock so old is the value actually replaced; the listener runs
        // after the lock is released.
        synchronized (this) {
            CacheItem item = obtainItem(uri);
            old = item.status;
            item.status = status;
        }
        // Listeners hear of changes only, not of a status set again.
        AudioCacheController.StatusListener listener = statusListener;
        if (old != status && listener != null) {
            listener.onItemStatusChanged(uri, status);
        }
    }

    public synchronized void setItemSize(String uri, int size) {
        obtainItem(uri).size = size;
    }

    public void setItemStatusWithSize(String uri, int size, CacheItem.CacheItemStatus status) {
        // Two separately locked steps: the size is set first, so a listener told of the new status
        // already sees the new size.
        setItemSize(uri, size);
        setItemStatus(uri, status);
    }

    public synchronized void setItemStored(String uri, boolean stored) {
        obtainItem(uri).stored = stored;
    }

    /**
     * Adds the items of other, which replace items of the same URI.
     */
    public void merge(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copy;
        // Copies other under its lock, then adds under this one, so both monitors are never held
        // together; the copy shares other's CacheItem objects.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll goes through put, so merged URIs become the most recently used, and past the
            // limit the least recently used are evicted, their files deleted if stored.
            items.putAll(copy);
        }
    }

    /**
     * Writes the items as a JSON array, least recently used first.
     */
    void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // The JSON is built under the lock and the file is written after it is released.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("status", item.status.name())
                        .put("size", item.size)
                        .put("stored", item.stored)
                        .put("path", item.path)
                        .put("tempPath", item.tempPath));
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Adds the items of a file written by writeTo.
     */
    void readFrom(File file) throws IOException, JSONException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        synchronized (this) {
            // Items go in file order, least recently used first, which restores the order; with a
            // limit of 2 a file of three items keeps the last two, deleting the first one's file
            // if it was stored.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                // An unknown status name throws IllegalArgumentException from valueOf, while a
                // missing key throws JSONException; either way the items put so far stay in the
                // map.
                item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
                item.size = object.getInt("size");
                item.stored = object.getBoolean("stored");
                item.path = object.getString("path");
                item.tempPath = object.getString("tempPath");
                items.put(object.getString("uri"), item);
            }
        }
    }
}
