/*
 * Runs the same checks against two playlist services. Each parameter row gives the service class,
 * its action prefix, its extra prefix and the names of its static loading and saving status
 * readers. Requests go to the service as start commands whose actions are built from the prefix.
 * Answers are collected from local broadcasts filtered to the service's five broadcast actions.
 * Static helpers such as setCurrentPlaylist, getCurrentPlaylist, createLoadIntent and readStatus
 * are reached by reflection. Tests share state through the static current playlist, files in the
 * app's private storage and the status in shared preferences. Setup clears the playlist and
 * AudioService.playlist, and teardown destroys the service and unregisters the receiver.
 */
package com.Talvotix.djsaranghae.treasure;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistServicesTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        // For both services the test expects the loading and saving readers to answer true while
        // expanding as well, whatever their names say.
        return Arrays.asList(new Object[]{PlaylistManager.class,
                        "com.example.djsaranghae.treasure.Audioplayer_1602358743_d28154c5d5.PlaylistManager",
                        "com.example.djsaranghae.treasure.PlaylistManager.extra.",
                        "isLoadingOrExpanding", "isSavingOrExpanding"},
                new Object[]{Audioplayer_1602358746_814e598c6a_PlaylistManager.class,
                        "com.Sample.djsaranghae.treasure.Audioplayer_1602358746_814e598c6a.PlaylistManager",
                        "com.Sample.djsaranghae.treasure.PlaylistManager.extra.", "isLoading", "isSaving"});
    }

    @Parameter(0) public Class<? extends Service> service;
    /** The actions' prefix, which is also the name of the preferences that hold the status. */
    @Parameter(1) public String name;
    @Parameter(2) public String extra;
    @Parameter(3) public String loadingReader;
    @Parameter(4) public String savingReader;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are delivered into this list and taken out by await. Taking from the front
     * matches the answers in the order they were sent.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<? extends Service> controller;
    /**
     * Raised for every command, so each start looks like a new one to the service.
     */
    private int startId;

    @Before
    public void startService() throws Exception {
        IntentFilter filter = new IntentFilter();
        // The default category is also added, because a filter without it rejects any broadcast
        // that carries that category.
        for (String action : "PLAYLIST_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED PLAYLIST_NOT_LOADED ERROR".split(" ")) {
            filter.addAction(name + ".broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The cast makes varargs pass one null argument rather than a null array, which would have
        // length 0 and match no setter.
        call("setCurrentPlaylist", (Object) null);
        AudioService.playlist = null;
        // Throws NameNotFoundException if the service is not declared in the manifest, so setup
        // fails before any test runs.
        app.getPackageManager().getServiceInfo(new ComponentName(app, service), 0);
        // Only onCreate runs here; each request arrives later through startCommand.
        controller = Robolectric.buildService(service, null).create();
    }

    @After
    public void stopService() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * Takes the first declared method with the given name and argument count and invokes it
     * statically with a null receiver. setAccessible reaches private methods. Exceptions thrown
     * inside come back wrapped in InvocationTargetException.
     */
    private Object call(String method, Object... args) throws Exception {
        for (Method candidate : service.getDeclaredMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                candidate.setAccessible(true);
                return candidate.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private Intent request(String action, String filename) {
        // For the action "SAVE" this builds name + ".action.SAVE", addressed to the service, with
        // the file name as extra + "FILENAME".
        return new Intent(name + ".action." + action).setClass(app, service).putExtra(extra + "FILENAME", filename);
    }

    private Intent load(String filename) throws Exception {
        // Uses the service's own load intent. The age test shows that this intent loads a
        // two-day-old file that a plain LOAD request rejects as stale.
        return (Intent) call("createLoadIntent", app, filename);
    }

    /** Starts the request as startService would, and waits for the broadcast that answers it. */
    private Intent run(Intent request, String broadcast) throws Exception {
        // Flags 0 and a fresh start id, as a real startService call would deliver them.
        controller.withIntent(request).startCommand(0, ++startId);
        return await(broadcast);
    }

    private Intent await(String broadcast) throws Exception {
        // Polls for at most about ten seconds. The first broadcast to arrive must carry the
        // expected action, otherwise the assertion fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!broadcasts.isEmpty()) {
                Intent result = broadcasts.remove(0);
                assertEquals(name + ".broadcast." + broadcast, result.getAction());
                return result;
            }
            Thread.sleep(10);
        }
        fail("no " + broadcast);
        // Never reached, since fail throws; the compiler still requires a return.
        return null;
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(extra + "STATUS");
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    private void write(String filename, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private Intent expand(String filename) {
        // The four ids are framework string arrays; expanded track i takes item i of each as its
        // path, title, description and type.
        return request("EXPAND", filename)
                .putExtra(extra + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(extra + "TITLES_RES_ID", android.R.array.organizationTypes)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", android.R.array.phoneTypes)
                .putExtra(extra + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
    }

    private void saveMix() throws Exception {
        Playlist mix = new Playlist("p1", "Mix");
        // Every field gets a value other than the default, so a round trip through the file shows
        // it is kept.
        mix.lastPlayed = 5;
        mix.position = 1;
        mix.settings = "shuffle";
        mix.tracks.add(new AudioItem("file:///sdcard/a.mp3", "A"));
        mix.tracks.get(0).duration = 3000;
        call("setCurrentPlaylist", mix);
        Intent saved = run(request("SAVE", "mix.json"), "PLAYLIST_SAVED");
        assertEquals("mix.json", saved.getStringExtra(extra + "FILENAME"));
        // Clearing the current playlist means the next load has to read the file.
        call("setCurrentPlaylist", (Object) null);
    }

    @Test
    public void savesTheCurrentPlaylistAndLoadsItBackFresh() throws Exception {
        saveMix();

        assertEquals("p1", run(load("mix.json"), "PLAYLIST_LOADED").getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, call("readStatus", app));
        Playlist mix = current();
        // The loaded playlist is handed to AudioService as the very same object.
        assertSame(mix, AudioService.playlist);
        assertEquals(Arrays.asList("Mix", 5L, 1, "shuffle"),
                Arrays.asList(mix.name, mix.lastPlayed, mix.position, mix.settings));
        AudioItem track = mix.tracks.get(0);
        assertEquals(Arrays.asList("file:///sdcard/a.mp3", "A", 3000),
                Arrays.asList(track.path, track.title, track.duration));
    }

    @Test
    public void expandsTheCurrentPlaylistFromStringArraysAndSavesIt() throws Exception {
        saveMix();
        run(load("mix.json"), "PLAYLIST_LOADED");

        // With SAVE_AFTER_EXPANDING the service sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED;
        // the save answer is awaited on its own below.
        Intent expanded = run(expand("big.json").putExtra(extra + "SAVE_AFTER_EXPANDING", true),
                "PLAYLIST_EXPANDED");
        assertEquals("p1", expanded.getStringExtra(extra + "PLAYLIST_ID"));
        // Four tracks, not the one saved track plus four, so the expanded tracks replace the old
        // ones.
        assertEquals(4, current().tracks.size());
        assertSame(current(), AudioService.playlist);
        assertEquals("big.json", await("PLAYLIST_SAVED").getStringExtra(extra + "FILENAME"));
        call("setCurrentPlaylist", (Object) null);
        run(load("big.json"), "PLAYLIST_LOADED");

        Playlist big = current();
        assertEquals(Arrays.asList("Mix", 5L, 1, "shuffle"),
                Arrays.asList(big.name, big.lastPlayed, big.position, big.settings));
        Resources res = app.getResources();
        String[] titles = res.getStringArray(android.R.array.organizationTypes);
        assertEquals(4, big.tracks.size());
        for (int i = 0; i < 4; i++) {
            AudioItem track = big.tracks.get(i);
            // When the titles array is shorter than the others, the track's title is expected to
            // be null.
            assertEquals(Arrays.asList(res.getStringArray(android.R.array.emailAddressTypes)[i],
                    i < titles.length ? titles[i] : null, res.getStringArray(android.R.array.phoneTypes)[i],
                    res.getStringArray(android.R.array.imProtocols)[i]),
                    Arrays.asList(track.path, track.title, track.description, track.type));
        }
    }

    @Test
    public void withoutACurrentPlaylistExpandAndSaveFail() throws Exception {
        // With no current playlist, both requests answer with an ERROR broadcast, and the save
        // error also echoes the file name.
        assertEquals("ERROR_EXPANDING", status(run(expand("big.json"), "ERROR")));
        Intent saving = run(request("SAVE", "mix.json"), "ERROR");
        assertEquals(Arrays.asList("ERROR_SAVING", "mix.json"),
                Arrays.asList(status(saving), saving.getStringExtra(extra + "FILENAME")));
    }

    @Test
    public void afterCancelExpandAndLoadEndCancelled() throws Exception {
        saveMix();
        // This playlist is set after saving, so the test can see that cancelling leaves it in
        // place.
        call("setCurrentPlaylist", new Playlist("p2", "Other"));
        // No broadcast is awaited for the cancel; the following requests then answer with
        // CANCELLED statuses instead of doing their work.
        controller.withIntent(request("CANCEL", null)).startCommand(0, ++startId);

        Intent expanding = run(expand(""), "ERROR");
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "p2"),
                Arrays.asList(status(expanding), expanding.getStringExtra(extra + "PLAYLIST_ID")));
        assertEquals("CANCELLED_LOADING", status(run(load("mix.json"), "ERROR")));
        assertEquals("p2", current().id);
    }

    @Test
    public void statusReadersAnswerFromTheStoredStatus() throws Exception {
        // With nothing stored in the preferences, the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, call("readStatus", app));
        for (PlaylistStatus stored : new PlaylistStatus[]{PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
                PlaylistStatus.SAVING, PlaylistStatus.FRESH}) {
            // The status is stored as the enum name under the key STATUS; commit writes it
            // synchronously, so the next readStatus sees it.
            app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, call("readStatus", app));
            boolean expanding = stored == PlaylistStatus.EXPANDING;
            assertEquals(Arrays.asList(expanding, expanding || stored == PlaylistStatus.LOADING,
                    expanding || stored == PlaylistStatus.SAVING),
                    Arrays.asList(call("isExpanding", app), call(loadingReader, app), call(savingReader, app)));
        }
    }

    @Test
    public void loadChecksTheAgeUnlessToldNotTo() throws Exception {
        // One day is 86,400,000 ms. The file is dated two days back: the default age check rejects
        // it as STALE, a three-day MAX_AGE_MILLISECS accepts it, and so does the service's own
        // load intent.
        long day = 86400000L;
        write("old.json", "{\"timestamp\": " + (System.currentTimeMillis() - 2 * day)
                + ", \"id\": \"p1\", \"name\": \"Mix\", \"lastPlayed\": 0, \"lastUpdated\": 0, \"position\": 0,"
                + " \"tracks\": []}");

        assertEquals("STALE", status(run(request("LOAD", "old.json"), "PLAYLIST_NOT_LOADED")));
        // A stale file leaves no current playlist behind.
        assertNull(current());
        run(request("LOAD", "old.json").putExtra(extra + "MAX_AGE_MILLISECS", 3 * day), "PLAYLIST_LOADED");
        run(load("old.json"), "PLAYLIST_LOADED");
    }

    @Test
    public void loadReportsMissingBrokenAndUnnamedFiles() throws Exception {
        // The file holds JSON but lacks the other playlist fields, so loading it fails with
        // ERROR_LOADING. A missing file gives NOT_FOUND, and an empty file name gives an ERROR
        // broadcast instead of PLAYLIST_NOT_LOADED.
        write("notes.txt", "{\"id\": \"not a playlist\"}");
        assertEquals("NOT_FOUND", status(run(request("LOAD", "gone.json"), "PLAYLIST_NOT_LOADED")));
        assertEquals("ERROR_LOADING", status(run(request("LOAD", "notes.txt"), "PLAYLIST_NOT_LOADED")));
        assertEquals("ERROR_LOADING", status(run(request("LOAD", ""), "ERROR")));
    }
}
