package com.Talvotix.djsaranghae.treasure;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: one CacheItem per key (the audio's URL), at most maxEntries of them. The least
 * recently used entry is dropped first, and a dropped entry's downloaded file is deleted.
 * Synchronized, because the worker services read and write maps on their own threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** Stands for "no map". */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Name of the folder under the public music directory that holds the downloads. */
    private static final String DIRECTORY_NAME = "djsaranghae";

    CacheStatusSource.StatusListener statusListener;
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: every get moves the entry to the end, so the eldest is the least recently
        // used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxEntries) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.path.length() > 0) {
                    boolean deleted = new File(item.path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /** The item of key, made and added when there is none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Returns an empty item, not null, for a key that has none. */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public final synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public final CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public final String getPath(String key) {
        return getItem(key).path;
    }

    public final boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /** The name part of the item's path. */
    public final String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public final synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public final synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public final synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public final void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** A folder of this app under the public music directory. */
    public final String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                DIRECTORY_NAME).getPath();
    }

    /**
     * A file in getDirectory() named after a name-based UUID of the key and the key's last path
     * segment, so that keys ending in the same segment keep files of their own.
     */
    public final String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        String uuid = UUID.nameUUIDFromBytes(key.getBytes()).toString();
        return new File(getDirectory(), name != null ? uuid + "-" + name : uuid).getPath();
    }

    /** Copies the other map's items into this one; where both hold a key, the other's wins. */
    public final void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Writes one line an item, least recently used first: key, status, progress, downloaded flag
     * and path, separated by tabs.
     */
    final synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.progress + "\t"
                    + item.downloaded + "\t" + item.path + "\n");
        }
        writer.flush();
    }

    /**
     * Reads what write wrote into a new map of at most maxEntries entries. A line in another
     * format throws IOException.
     */
    static AudioCacheMap read(InputStream in, int maxEntries) throws IOException {
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Not an audio cache line: " + line);
            }
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.progress = Integer.parseInt(fields[2]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not an audio cache line: " + line, e);
            }
            item.downloaded = Boolean.parseBoolean(fields[3]);
            item.path = fields[4];
            map.items.put(fields[0], item);
        }
        return map;
    }
}
