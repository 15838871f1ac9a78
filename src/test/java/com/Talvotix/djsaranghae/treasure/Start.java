/*
 * A command-line driver. main turns the arguments into "start." system properties and runs the
 * single test method run through JUnitCore. run uses Robolectric to register what a device would
 * report for the given file or URL, launches AudioplayerActivity, prints the title and state,
 * presses Info, prints the toast or dialog that follows, and then prints the state again. main and
 * run share data only through those system properties, so main must set them before JUnit starts.
 * The exit code is 0 on success, 1 on failure and 2 when no audio is given.
 */
package com.Talvotix.djsaranghae.treasure;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs AudioplayerActivity inside Robolectric, which stands in for the device, on the
 * audio file or URL given on the command line, presses Info and prints what the screen shows.
 * It plays the device's part only: it tells Robolectric's MediaPlayer and MediaMetadataRetriever
 * shadows what a device would report for that file (the duration and the tags given as
 * duration=MS title=... artist=... album=... genre=...). A local file that does not exist is
 * reported as one that cannot be opened.
 *
 * mvn -B -q test-compile exec:exec -Dargs="song.mp3 artist=Someone duration=215000"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        for (String arg : args) {
            // "artist=Someone" sets start.artist to "Someone". An argument without '=' gives -1,
            // so it becomes start.audio with the whole text. An argument starting with '=' gives 0
            // and also becomes start.audio, holding the text after it. A later audio argument
            // overrides an earlier one.
            int equals = arg.indexOf('=');
            System.setProperty("start." + (equals > 0 ? arg.substring(0, equals) : "audio"),
                    arg.substring(equals + 1));
        }
        if (System.getProperty("start.audio") == null) {
            System.err.println("Give an audio file or URL, then any of duration=MS title= artist= album= genre=");
            System.exit(2);
        }
        // Request.method runs only this class's run method, under the RobolectricTestRunner named
        // by @RunWith.
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        if (!result.wasSuccessful()) {
            // Only the first failure's stack trace is printed.
            System.err.println(result.getFailures().get(0).getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        String audio = System.getProperty("start.audio");
        File file = new File(audio).getAbsoluteFile();
        // Text containing "://" is parsed as a URI; anything else becomes a file URI of the
        // absolute path, so "song.mp3" is resolved against the working directory.
        Uri uri = audio.contains("://") ? Uri.parse(audio) : Uri.fromFile(file);
        boolean stream = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
        DataSource source = DataSource.toDataSource(uri.toString());
        // A stream is always registered, a local file only if it exists. Otherwise the player gets
        // no media info and the retriever throws for this source.
        if (stream || file.exists()) {
            ShadowMediaPlayer.addMediaInfo(source,
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(System.getProperty("start.duration", "0")), 0));
            tag(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "start.artist");
            tag(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "start.album");
            tag(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "start.genre");
        } else {
            ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException(audio));
        }

        // The title is passed as the intent's EXTRA_TITLE rather than as a metadata tag.
        Intent intent = new Intent(Intent.ACTION_MAIN, uri);
        if (System.getProperty("start.title") != null) {
            intent.putExtra(Intent.EXTRA_TITLE, System.getProperty("start.title"));
        }
        ActivityController<AudioplayerActivity> controller =
                Robolectric.buildActivity(AudioplayerActivity.class, intent).setup();
        AudioplayerActivity activity = controller.get();
        // Runs anything the activity posted to the main looper during setup before its views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + text(activity, R.id.title));
        System.out.println("State: " + text(activity, R.id.state));

        activity.findViewById(R.id.info).performClick();
        System.out.println("[Info pressed]");
        // Waits at most about five seconds until a toast appears or the latest dialog is something
        // other than a progress dialog.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null
                && (ShadowDialog.getLatestDialog() == null
                || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If a toast was shown, it is printed instead of any dialog.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        } else if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        System.out.println("State: " + text(activity, R.id.state));
        // Takes the activity through the rest of its lifecycle, so its teardown runs before the
        // process exits.
        controller.pause().stop().destroy();
    }

    private static void tag(DataSource source, int key, String property) {
        // A tag is registered only if its property was given on the command line.
        if (System.getProperty(property) != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, key, System.getProperty(property));
        }
    }

    private static CharSequence text(AudioplayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
