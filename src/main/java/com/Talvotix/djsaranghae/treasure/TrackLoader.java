package com.Talvotix.djsaranghae.treasure;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Prepares a MediaPlayer for an AudioItem's URI and reports the prepared player, or an error with
 * its type.
 */
public class TrackLoader {

    public interface TrackLoadListener {
        void onTrackLoaded(TrackLoadResult result);

        void onError(String errorMessage, int errorType);
    }

    /** The item's URI cannot be opened. */
    public static final int ERROR_CANNOT_OPEN = -1;
    /** The player reported an error while preparing or playing the track. */
    public static final int ERROR_PLAYER = -3;

    private final Context context;

    public TrackLoader(Context context) {
        this.context = context;
    }

    /** Reports on the calling thread's looper; an URI that cannot be opened is reported at once. */
    public final void load(AudioItem item, final TrackLoadListener listener) {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onTrackLoaded(new TrackLoadResult(mp));
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                listener.onError(context.getString(R.string.player_error, what, extra), ERROR_PLAYER);
                return true;
            }
        });
        try {
            player.setDataSource(context, Uri.parse(item.path));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            player.release();
            listener.onError(context.getString(R.string.unable_to_open_track, item.path), ERROR_CANNOT_OPEN);
        }
    }
}
