package com.Talvotix.djsaranghae.treasure;

/**
 * One track: its URI (file, content or http) and what is shown of it.
 */
public class AudioItem {

    /** The track's URI as a string. */
    public final String path;
    public String title;
    /** In milliseconds; 0 until the player has prepared the track. */
    public int duration;
    /** For playlist tracks. */
    public String description;
    public String type;

    public AudioItem(String path, String title) {
        this.path = path;
        this.title = title;
    }
}
