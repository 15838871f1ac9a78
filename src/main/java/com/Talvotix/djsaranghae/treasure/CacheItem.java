package com.Talvotix.djsaranghae.treasure;

/**
 * One entry of an AudioCacheMap: the state of its download and the path of its file.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    /** Percent of the download done, 0 to 100. */
    public int progress;
    /** True once the whole file is at path. */
    public boolean downloaded;
    public String path = "";

    /**
     * A READY item with no file, for keys that have no entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
