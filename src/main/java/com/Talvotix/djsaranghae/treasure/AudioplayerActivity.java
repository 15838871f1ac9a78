/*
 * Plays the audio named by the launching intent's data and shows its title, the player's state
 * and, on request, its tags. TrackLoader prepares the player and reports through ItemLoadListener,
 * which either stores the player and starts it or records an error message. While the activity is
 * resumed, a Runnable on the main-thread Handler redraws the state line every second from the
 * shared fields player, lastError, infoReady and trackArtist. The Info button reads tags on a
 * background thread and hands the result to the UI thread, where one of three handlers fills the
 * track fields and shows a dialog.
 */
package com.Talvotix.djsaranghae.treasure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Plays the audio in the launching intent's data and shows its title, the player's state and, on
 * the Info button, the track's tags.
 */
public class AudioplayerActivity extends Activity {

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOOKING_UP = 3;
    /**
     * formatElapsedTime takes seconds, so a one-second refresh is enough for the position to tick.
     */
    private static final long REFRESH_INTERVAL_MS = 1000;

    /**
     * resetTrackInfo puts these fields back to these same starting values.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    /** In milliseconds. */
    int trackDuration;
    /** True once the track fields hold the looked-up info. */
    boolean infoReady;
    /** The message of the last load or player error, shown on the state line. */
    String lastError;

    private AudioItem item;
    private MediaPlayer player;
    private TextView titleView;
    private TextView stateView;
    private final Handler handler = new Handler();
    /**
     * The runnable posts itself again after each refresh, so it keeps running from onResume until
     * onPause removes it.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refreshPlayerState(AudioplayerActivity.this);
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        titleView = findViewById(R.id.title);
        stateView = findViewById(R.id.state);
        View info = findViewById(R.id.info);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookUpTrackInfo();
            }
        });

        // With no data, item stays null, the Info button is disabled and the state line shows the
        // no-track text.
        Uri uri = getIntent().getData();
        if (uri != null) {
            String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
            // The title falls back to the last path segment, so a URI ending in /music/song.mp3 is
            // shown as "song.mp3".
            item = new AudioItem(uri.toString(), title != null ? title : uri.getLastPathSegment());
            trackTitle = item.title;
            new TrackLoader(this).load(item, new ItemLoadListener(this, item));
        }
        info.setEnabled(item != null);
        // These first calls fill the views right away instead of waiting for the refresher to
        // start in onResume.
        refreshTrackInfo(this);
        refreshPlayerState(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        // Callbacks are removed before super so that no refresh runs while the activity is paused.
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // player is still null if loading never finished or failed.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The message is set in onPrepareDialog, each time the dialog is shown.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage("")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == DIALOG_LOOKING_UP) {
            // Each lookup outcome closes this dialog with removeDialog, so a new one is built
            // every time it is shown.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.looking_up_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // trackDuration is in milliseconds, so for example 215000 becomes 215 seconds and is shown
        // as 3:35.
        if (id == DIALOG_TRACK_INFO) {
            ((AlertDialog) dialog).setMessage(getString(R.string.track_info_text, trackTitle, trackArtist,
                    trackAlbum, trackGenre, trackComment, DateUtils.formatElapsedTime(trackDuration / 1000)));
        }
    }

    /**
     * Shows the looking-up dialog, then reads the tags off the main thread. A stream gets only its
     * title and duration (StreamInfoRunnable); tags that cannot be read give a toast
     * (TrackInfoErrorRunnable); else the tags go to TrackInfoReceiver.
     */
    private void lookUpTrackInfo() {
        showDialog(DIALOG_LOOKING_UP);
        // The click handler runs only when item is non-null, because the button is disabled
        // otherwise. A final copy is needed for the thread to use it.
        final AudioItem item = this.item;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(item.path);
                // Streams skip MediaMetadataRetriever. They get only the title and the duration
                // already known.
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    runOnUiThread(new StreamInfoRunnable(AudioplayerActivity.this, item));
                    return;
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // A source that cannot be opened makes setDataSource throw a RuntimeException.
                    // The catch below turns that into the error toast.
                    retriever.setDataSource(AudioplayerActivity.this, uri);
                    final TrackInfo trackInfo = new TrackInfo(
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
                    // Only the finished TrackInfo crosses to the UI thread, because views and
                    // dialogs must be touched there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new TrackInfoReceiver(AudioplayerActivity.this, item).onTrackInfo(trackInfo);
                        }
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(new TrackInfoErrorRunnable(AudioplayerActivity.this));
                } finally {
                    try {
                        // Release runs on both the success path and the failure path. The stream
                        // path returns before any retriever is created.
                        retriever.release();
                    } catch (IOException e) {
                        // nothing is left to free
                    }
                }
            }
        }).start();
    }

    /**
     * A missing tag comes back as null. It is stored as "", which keeps the track fields non-null
     * for the length check in refreshPlayerState.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /** Keeps the prepared player, takes the track's duration from it and starts playing. */
    static void handleTrackLoaded(AudioplayerActivity activity, AudioItem item, TrackLoadResult result) {
        activity.player = result.player;
        // The duration is stored on the item so that later info lookups can copy it into
        // trackDuration.
        item.duration = result.player.getDuration();
        result.player.start();
        refreshPlayerState(activity);
    }

    /** Clears the track fields; the info is no longer ready. */
    static void resetTrackInfo(AudioplayerActivity activity) {
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDuration = 0;
        activity.infoReady = false;
    }

    static void refreshTrackInfo(AudioplayerActivity activity) {
        activity.titleView.setText(activity.trackTitle);
    }

    /**
     * The state line: the last error, else whether the player plays and where, with the artist
     * once the info is ready.
     */
    static void refreshPlayerState(AudioplayerActivity activity) {
        String state;
        MediaPlayer player = activity.player;
        // An error takes priority over everything else. With no player, the line shows loading if
        // there is an item and no track if there is not; otherwise it shows playing or stopped
        // with position and length, for example 65000 and 215000 ms shown as 1:05 and 3:35.
        if (activity.lastError != null) {
            state = activity.lastError;
        } else if (player == null) {
            state = activity.getString(activity.item != null ? R.string.state_loading : R.string.state_no_track);
        } else {
            state = activity.getString(player.isPlaying() ? R.string.state_playing : R.string.state_stopped,
                    DateUtils.formatElapsedTime(player.getCurrentPosition() / 1000),
                    DateUtils.formatElapsedTime(player.getDuration() / 1000));
        }
        // The artist is added only after a lookup has set infoReady and found a non-empty artist.
        if (activity.infoReady && activity.trackArtist.length() > 0) {
            state = activity.getString(R.string.state_with_artist, state, activity.trackArtist);
        }
        activity.stateView.setText(state);
    }

    static final class ItemLoadListener implements TrackLoader.TrackLoadListener {
        final AudioItem item;
        final AudioplayerActivity activity;

        ItemLoadListener(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(TrackLoadResult result) {
            AudioplayerActivity.handleTrackLoaded(activity, item, result);
        }

        @Override
        public final void onError(String errorMessage, int errorType) {
            // Only ERROR_CANNOT_OPEN and ERROR_PLAYER record the message. Any other type is dropped.
            switch (errorType) {
            case TrackLoader.ERROR_CANNOT_OPEN: {
                // The message replaces the player state on the next refresh, within a second while
                // the activity is resumed.
                activity.lastError = errorMessage;
                break;
            }
            case TrackLoader.ERROR_PLAYER: {
                activity.lastError = errorMessage;
                break;
            }
            }
        }
    }

    /**
     * Fills the activity's track fields from the looked-up info and then shows the track info dialog.
     */
    static final class TrackInfoReceiver implements TrackInfoCallback {
        final AudioItem item;
        final AudioplayerActivity activity;

        TrackInfoReceiver(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(DIALOG_LOOKING_UP);
            // Resetting first clears infoReady and every field, so fields that the lookup does not
            // supply, such as the comment, start out empty.
            AudioplayerActivity.resetTrackInfo(activity);
            activity.trackTitle = item.title;
            if (trackInfo != null) {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackGenre = trackInfo.genre;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }
            activity.trackComment = "";
            activity.trackDuration = item.duration;
            AudioplayerActivity.refreshTrackInfo(activity);
            // infoReady is set after the title refresh and before the state refresh, so the new
            // artist appears on the state line right away.
            activity.infoReady = true;
            AudioplayerActivity.refreshPlayerState(activity);
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class StreamInfoRunnable implements Runnable {
        final AudioItem item;
        final AudioplayerActivity activity;

        StreamInfoRunnable(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // This does the same as TrackInfoReceiver but with no tags. The artist stays empty, so
            // the state line gets no artist suffix.
            activity.removeDialog(DIALOG_LOOKING_UP);
            AudioplayerActivity.resetTrackInfo(activity);
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.trackDuration = item.duration;
            AudioplayerActivity.refreshTrackInfo(activity);
            activity.infoReady = true;
            AudioplayerActivity.refreshPlayerState(activity);
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the looking-up dialog and shows a toast instead of the info dialog.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final AudioplayerActivity activity;

        TrackInfoErrorRunnable(AudioplayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The track fields and infoReady stay as they were, so info from an earlier successful
            // lookup is kept.
            activity.removeDialog(DIALOG_LOOKING_UP);
            Toast.makeText(activity,
                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
