package com.Talvotix.djsaranghae.treasure;

/**
 * Receives a track's info once it has been looked up.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
