package com.Talvotix.djsaranghae.treasure;

import android.media.MediaPlayer;

/**
 * A loaded track: the player, prepared and ready to start.
 */
public class TrackLoadResult {

    public final MediaPlayer player;

    public TrackLoadResult(MediaPlayer player) {
        this.player = player;
    }
}
