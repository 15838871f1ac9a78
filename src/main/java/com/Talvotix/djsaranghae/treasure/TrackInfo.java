package com.Talvotix.djsaranghae.treasure;

/**
 * The tags read from a track's file; "" for a tag it lacks.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
