package com.Talvotix.djsaranghae.treasure;

/**
 * Something that reports the status changes of its cache items.
 */
public interface CacheStatusSource {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    /** A null listener stops the reports. */
    void setStatusListener(StatusListener listener);
}
