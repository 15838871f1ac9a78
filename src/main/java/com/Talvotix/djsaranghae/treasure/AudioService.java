package com.Talvotix.djsaranghae.treasure;

/**
 * Told by the playlist services which playlist to play: it keeps the one it was last given.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
