/*
 * Checks the audio player screen under Robolectric by registering what the device would report for
 * a track with ShadowMediaPlayer and ShadowMediaMetadataRetriever, launching the activity with
 * that track's URI as intent data, and reading the title and state text views. The Info tests
 * click the Info button, wait until progress dialog 3 disappears while pumping the main looper,
 * then read the message of dialog 2 or the latest toast. Media info has to be registered before
 * launch: the error test launches a track without it and gets the "Unable to open" state.
 */
package com.Talvotix.djsaranghae.treasure;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Its last path segment is what the title view is expected to show.
     */
    private final Uri song = Uri.parse("file:///sdcard/Music/song.mp3");

    /** Starts the screen as the launcher does, with the track in the intent's data. */
    private AudioplayerActivity launch(Uri uri) {
        // Resolving the app's own launcher entry makes the intent match the one the launcher
        // sends; if no launcher activity were declared, resolved would be null and the next line
        // would throw.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().resolveActivity(launcher, 0);
        Intent intent = launcher.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name)
                .setData(uri);
        // setup() runs create, start and resume, so playback has already started when the tests
        // read the views.
        return Robolectric.buildActivity(AudioplayerActivity.class, intent).setup().get();
    }

    /**
     * The second MediaInfo argument is a preparation delay of 0, so the player prepares at once;
     * the info is returned so a test can schedule errors on it.
     */
    private ShadowMediaPlayer.MediaInfo playable(Uri uri, int duration) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), info);
        return info;
    }

    private static String text(AudioplayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses Info, checks that dialog 3 shows, and waits until the look-up has removed it. */
    private static void pressInfo(AudioplayerActivity activity) throws InterruptedException {
        activity.findViewById(R.id.info).performClick();
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        // Polls at most 1000 times at 10 ms, about ten seconds; the sleep lets work outside the
        // main looper progress, and idle runs whatever it posts back, including the dismissal of
        // dialog 3.
        for (int i = 0; i < 1000 && shadowOf(activity).getDialogById(3) != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(activity).getDialogById(3));
    }

    private static String shownInfo(AudioplayerActivity activity) {
        // Dialog 2 holds the track info; getDialogById returns null if it was never created, and
        // the next line would then throw.
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theLauncherOpensTheScreenAndPlaysTheTrack() {
        // 215000 ms is 3 minutes 35 seconds, which the state line shows as 03:35.
        playable(song, 215000);

        AudioplayerActivity activity = launch(song);

        assertEquals("song.mp3", text(activity, R.id.title));
        assertEquals("Playing 00:00 / 03:35", text(activity, R.id.state));
    }

    @Test
    public void aTrackThatCannotBeOpenedOrThatThePlayerRejectsShowsItsError() {
        AudioplayerActivity unopenable = launch(Uri.parse("file:///sdcard/Music/missing.mp3"));
        assertEquals("Unable to open file:///sdcard/Music/missing.mp3", unopenable.lastError);
        assertEquals(unopenable.lastError, text(unopenable, R.id.state));

        // At 500 ms into playback the shadow player reports what 100 and extra -1004; idling the
        // looper for one second passes that offset.
        playable(song, 215000).scheduleErrorAtOffset(500, 100, -1004);
        AudioplayerActivity rejected = launch(song);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("The player reported error 100 (-1004)", rejected.lastError);
        assertEquals(rejected.lastError, text(rejected, R.id.state));
    }

    @Test
    public void onlyCannotOpenAndPlayerErrorsAreRecorded() {
        playable(song, 215000);
        AudioplayerActivity activity = launch(song);

        // Calling the listener directly with some other error, a "dropped" message and code -2,
        // must leave lastError unset.
        new AudioplayerActivity.ItemLoadListener(activity, new AudioItem(song.toString(), "song")).onError("dropped", -2);

        assertNull(activity.lastError);
    }

    @Test
    public void infoShowsTheTagsOfALocalFile() throws InterruptedException {
        playable(song, 215000);
        DataSource source = DataSource.toDataSource(app, song);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        AudioplayerActivity activity = launch(song);

        pressInfo(activity);

        // The title comes from the file name rather than from a tag, Comment is empty because no
        // comment tag was registered, and the duration comes from the player.
        assertEquals("Title: song.mp3\nArtist: Someone\nAlbum: First\nGenre: Pop\nComment: \nDuration: 03:35",
                shownInfo(activity));
        // Once the look-up is done, the state line also shows the artist.
        assertEquals("Playing 00:00 / 03:35 · Someone", text(activity, R.id.state));
    }

    @Test
    public void infoOfAStreamShowsItsTitleAndDurationOnly() throws InterruptedException {
        Uri stream = Uri.parse("http://radio.example.org/live.mp3");
        playable(stream, 60000);
        // The retriever throws for the stream, but the dialog still shows, with the title and
        // duration filled and every tag empty.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, stream),
                new IllegalArgumentException("a stream's tags are not read"));

        AudioplayerActivity activity = launch(stream);

        pressInfo(activity);

        assertEquals("Title: live.mp3\nArtist: \nAlbum: \nGenre: \nComment: \nDuration: 01:00", shownInfo(activity));
    }

    @Test
    public void infoThatCannotBeReadGivesAToast() throws InterruptedException {
        playable(song, 215000);
        // For a local file, the same kind of exception ends in a toast and no info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, song),
                new IllegalArgumentException("unreadable"));

        AudioplayerActivity activity = launch(song);

        pressInfo(activity);

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
