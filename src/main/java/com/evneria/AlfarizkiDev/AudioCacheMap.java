/*
 * Holds cache entries by key in insertion order and caps them at a fixed capacity. Each insert
 * past the cap drops the oldest entry, deletes its file in the shared Music folder and reports
 * that through the delete callback. Setters create an entry on first use through itemFor, while
 * getters fall back to a fresh default item and leave the map unchanged. write and read turn the
 * entries into a JSON array and back, without progress.
 */
package com.evneria.AlfarizkiDev;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Cache entries by track address, oldest first. Past its capacity the oldest entry is dropped and
 * its file deleted. Methods are synchronized because the saver and updater read a map on their
 * worker threads.
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onFileDelete(String key, String path, boolean success);
    }

    /**
     * With capacity 0 each put removes the entry it just added, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both callbacks are read once into a local before the null check, so a concurrent change
     * cannot make the call hit null.
     */
    public volatile AudioCacheCallback.StatusListener statusListener;
    public volatile FileDeleteCallback deleteCallback;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, FileDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Callers hold this map's lock; a new item goes through put, so creating one can evict the
     * oldest entry.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Re-putting an existing key keeps its place, since the LinkedHashMap is in insertion order.
     * One insert adds at most one entry, so removing one eldest keeps the size at capacity.
     * Example: capacity 2 holding a and b, putting c drops a.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() <= capacity) return;
        Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
        items.remove(eldest.getKey());
        File file = new File(getCacheDir(), eldest.getValue().fileName);
        // Entries with no file name, or whose file is gone, are dropped without a callback; the
        // callback runs while the caller holds this map's lock.
        if (eldest.getValue().fileName.length() > 0 && file.exists()) {
            boolean deleted = file.delete();
            FileDeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onFileDelete(eldest.getKey(), file.getPath(), deleted);
            }
        }
    }

    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void updateProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void updateStatus(String key, int progress, CacheItem.ItemStatus status) {
        updateProgress(key, progress);
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.ItemStatus status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        // Called after the lock is released, so the listener does not hold up other threads
        // waiting on this map.
        AudioCacheCallback.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = getItem(key);
        return item.downloaded && item.fileName.length() > 0;
    }

    /**
     * Empty when no file name is recorded for the key.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getCacheDir(), fileName).getPath() : "";
    }

    /**
     * The app's folder in the shared Music directory, the same for every map.
     */
    public String getCacheDir() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "com.evneria.AlfarizkiDev").getPath();
    }

    /**
     * The hash of the address keeps names apart; the extension of its last segment is kept.
     */
    public String createFileName(String key) {
        String last = key.substring(key.lastIndexOf('/') + 1).split("[?#]")[0];
        int dot = last.lastIndexOf('.');
        return Integer.toHexString(key.hashCode()) + (dot >= 0 ? last.substring(dot) : "");
    }

    public synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets a new default item that is not stored, so getters never add entries.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", entry.getValue().fileName)
                        .put("downloaded", entry.getValue().downloaded)
                        .put("status", entry.getValue().status.name()));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds the entries written by write; unreadable content is an IOException.
     */
    public synchronized void read(InputStream in) throws IOException {
        // The \A delimiter reads the whole stream as one token; an empty stream gives an empty
        // string, which JSONArray rejects.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        try {
            JSONArray array = new JSONArray(scanner.hasNext() ? scanner.next() : "");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("fileName");
                item.downloaded = object.getBoolean("downloaded");
                // An unknown status name throws IllegalArgumentException, also turned into
                // IOException; entries added before the failure stay.
                item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                // Added through put, so reading more entries than the capacity evicts the earliest
                // ones and deletes their files.
                put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
