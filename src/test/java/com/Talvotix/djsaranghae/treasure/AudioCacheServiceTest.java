/*
 * Robolectric tests for AudioCacheService that run real downloads against a local HTTP server and
 * check what the service broadcasts, stores and writes to files. Setup starts the server and the
 * service with the START action, and records every matching local broadcast into a shared list. A
 * test calls the service or sends it a command, then runWorkers hands each service the app started
 * to a controller, as Android would, and await polls the main looper until the wanted broadcast
 * arrives, taking it from the list. The release latch holds "slow" answers halfway, so a test can
 * act while a download is running; teardown releases it before stopping anything else.
 */
package com.Talvotix.djsaranghae.treasure;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every action, broadcast and extra name, e.g. action("START") is X +
     * "AudioCache.action.START".
     */
    private static final String X = "com.example.djsaranghae.treasure.";
    /**
     * Only these broadcast suffixes are added to the receiver's filter, so awaiting any other name
     * always times out.
     */
    private static final String[] BROADCASTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because await scans and removes entries under the list's own lock.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Keyed by class name, so a second request to the same worker reaches the instance already
     * created rather than a new one.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    /** The server holds "slow" answers halfway until this is released. */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Accept header of each request in arrival order; server threads add to it concurrently.
     */
    private final List<String> acceptHeaders = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private String url;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private int startId;

    @Before
    public void startServerAndService() throws Exception {
        // Port 0 lets the system pick a free port, read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request, so a slow answer blocked on the latch does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            // A path containing "page" is served as HTML, any other as audio, which lets a test
            // provoke a content-type refusal.
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A missing path gets 404 with no body; any other declares 20000 bytes, the size the
            // tests expect of a finished file.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("missing") ? -1 : 20000);
            OutputStream body = exchange.getResponseBody();
            // The first half starts with the request path, so a test can tell from a file's bytes
            // which URL it came from.
            byte[] half = new byte[10000];
            System.arraycopy(path.getBytes("UTF-8"), 0, half, 0, path.length());
            body.write(half);
            body.flush();
            try {
                // Waits up to 10 seconds, leaving the client with 10000 of 20000 bytes until a
                // test releases it.
                if (path.contains("slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                body.write(new byte[10000]);
            } catch (Exception e) {
                // the client has gone
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // An IntentFilter matches only if it lists every category of the intent, so broadcasts
        // carrying the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Throws if the service is not declared for the app, failing setup early.
        app.getPackageManager().getServiceInfo(new ComponentName(app, AudioCacheService.class), 0);
        // Created and started once with START; every later command goes through this same
        // controller and instance.
        controller = Robolectric.buildService(AudioCacheService.class, action("START")).create();
        controller.startCommand(0, ++startId);
        service = controller.get();
    }

    @After
    public void stop() {
        // Released first so server threads blocked on slow answers can finish before the server
        // stops.
        release.countDown();
        for (ServiceController<? extends Service> worker : workers.values()) {
            worker.destroy();
        }
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        // Restores connectivity in case a test turned it off.
        setConnectivity(true);
        for (String name : new String[]{"c1", "c2", "old"}) {
            // Called with null for every cache name the tests use, so one test's registration does
            // not reach the next.
            AudioCacheService.registerCache(name, null);
        }
    }

    private static Intent action(String name) {
        return new Intent(X + "AudioCache.action." + name);
    }

    private void command(Intent intent) {
        // Delivers the intent to the existing instance with a fresh start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Hands every service that was started to that worker, as Android would. */
    private void runWorkers() throws Exception {
        Intent request;
        // Pops the started-service queue until empty; a service started while handing an earlier
        // request is picked up by the same loop.
        while ((request = shadowOf(app).getNextStartedService()) != null) {
            hand(request);
        }
    }

    @SuppressWarnings("unchecked")
    private void hand(Intent request) throws Exception {
        String name = request.getComponent().getClassName();
        app.getPackageManager().getServiceInfo(request.getComponent(), 0);
        ServiceController<? extends Service> worker = workers.get(name);
        if (worker == null) {
            // Built by reflection from the component's class name, with the request as its first
            // intent.
            worker = Robolectric.buildService((Class<? extends Service>) Class.forName(name), request).create();
            workers.put(name, worker);
        }
        worker.withIntent(request).startCommand(0, ++startId);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of 10 ms, about 10 seconds, before failing.
        for (int i = 0; i < 1000; i++) {
            // Runs posted work and local broadcast delivery on the main looper before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The first broadcast of that name not yet taken. */
    private Intent await(String name) throws Exception {
        // A one-element array because the lambda cannot assign a local variable.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            synchronized (broadcasts) {
                for (Intent broadcast : broadcasts) {
                    if (broadcast.getAction().equals(X + "AudioCache.broadcast." + name)) {
                        // Removing the match lets a later await of the same name find the next
                        // one; returning right away keeps the iteration from continuing over the
                        // changed list.
                        broadcasts.remove(broadcast);
                        found[0] = broadcast;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    private String download(String name) throws Exception {
        // True means the service accepted the download.
        assertTrue(service.queueDownload(url + name));
        runWorkers();
        return await("DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
    }

    private void setConnectivity(boolean available) {
        // Receivers run only once the main looper is idled, so the new state holds when this
        // returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !available));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void writeCacheFile(String filename, String line) throws IOException {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // One cache line plus a newline, e.g. key, status, progress, a boolean and a path
            // separated by tabs.
            out.write((line + "\n").getBytes("UTF-8"));
        }
    }

    @Test
    public void bindingHandsOutTheRunningService() {
        // Robolectric does not bind here; onBind is called directly and its binder unwrapped.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(action("START"));
        assertSame(service, binder.getService());
    }

    @Test
    public void downloadsWithProgressThenAnswersFromTheCache() throws Exception {
        // The slow path keeps the download halfway until release, so progress can be checked
        // mid-way.
        String key = url + "slow.mp3";
        assertTrue(service.queueDownload(key));
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(key).status);
        runWorkers();
        await("DOWNLOADING");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Polled because the notification is updated from the download; its maximum equals the
        // 20000 bytes the server declared.
        waitFor(() -> {
            Notification note = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return note != null && String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith("-slow.mp3")
                    && note.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 20000;
        });
        release.countDown();
        String path = await("DOWNLOADED").getStringExtra(X + "extra.TO_PATH");

        assertEquals(20000, new File(path).length());
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        // The first request is the download, so its Accept header shows what the worker asked for.
        assertEquals("audio/*", acceptHeaders.get(0));
        assertTrue(service.isDownloaded(key));
        assertEquals(path, service.getCachedPath(key));
        assertEquals(new File(path).getName(), service.getCacheFileName(key));
        // A second request for a downloaded key is answered from the cache; no worker is started,
        // as checked next.
        assertTrue(service.download(key, false, false, null));
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadAfterAnAnswerFromTheCacheIsSavedAndLeavesTheForeground() throws Exception {
        // No file named c1 exists yet, so the load after the switch ends in ERROR.
        service.switchCache("c1");
        runWorkers();
        await("ERROR");
        download("a.mp3");
        runWorkers();
        await("SAVED");
        // Accepted, yet answered from the cache without a download.
        assertTrue(service.queueDownload(url + "a.mp3"));
        await("ALREADY_IN_CACHE");
        download("b.mp3");
        runWorkers();
        await("SAVED");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Once the second download is saved, no download notification is left.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void twoUrlsEndingInOneNameKeepTheirOwnFiles() throws Exception {
        String one = download("one/track.mp3");
        String two = download("two/track.mp3");
        assertTrue(new String(Files.readAllBytes(Paths.get(one)), "UTF-8").startsWith("/one/track.mp3"));
        assertTrue(new String(Files.readAllBytes(Paths.get(two)), "UTF-8").startsWith("/two/track.mp3"));
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        // While the connectivity broadcast says there is none, queueDownload refuses.
        setConnectivity(false);
        assertFalse(service.queueDownload(url + "a.mp3"));
        setConnectivity(true);

        // The HTML page must fail on its content type, the missing file on its 404 status.
        for (String name : new String[]{"page.mp3", "missing.mp3"}) {
            assertTrue(service.queueDownload(url + name));
            runWorkers();
            Intent error = await("ERROR");
            assertEquals(url + name, error.getStringExtra(X + "extra.FILE"));
            assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE"),
                    error.getStringExtra(X + "extra.ERROR_MESSAGE").contains(name.equals("page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url + name).status);
            assertFalse(new File(service.getCachedPath(url + name)).exists());
        }
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String key = url + "slow.mp3";
        // Cancelled before any worker runs; release lets the server thread end.
        service.queueDownload(key);
        service.cancelDownload(key);
        runWorkers();
        release.countDown();
        waitFor(() -> service.getCacheItem(key).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getCachedPath(key)).exists());
    }

    @Test
    public void aWorkerStoppedBeforeARequestReportsItCancelled() throws Exception {
        service.queueDownload(url + "slow.mp3");
        service.queueDownload(url + "a.mp3");
        runWorkers();
        await("DOWNLOADING");
        // Destroying the downloader while slow.mp3 is running must mark the queued a.mp3 as
        // CANCELLED.
        workers.get(FileDownloader.class.getName()).destroy();
        waitFor(() -> service.getCacheItem(url + "a.mp3").status == CacheItem.Status.CANCELLED);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String path = download("a.mp3");
        command(action("DELETE").putExtra(X + "extra.FROM_URI", url + "a.mp3"));
        assertEquals(path, await("DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // The entry stays, reset to READY, while the file is gone.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url + "a.mp3").status);
        assertFalse(service.isDownloaded(url + "a.mp3"));
    }

    @Test
    public void saveWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        service.setItemStatus("k1", CacheItem.Status.QUEUED);
        command(action("SAVE_CACHE").putExtra(X + "extra.FILENAME", "c1"));
        runWorkers();
        assertEquals("c1", await("SAVED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(AudioCacheLoader.read(app, "c1").hasItem("k1"));

        Intent ifChanged = action("SAVE_CACHE").putExtra(X + "extra.FILENAME", "c1")
                .putExtra(X + "extra.ONLY_IF_CHANGED", true);
        command(ifChanged);
        // With nothing changed since the last save, no worker is started.
        assertNull(shadowOf(app).getNextStartedService());
        // Advances the main looper clock one second so delayed work posted after the first save
        // runs before the next change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.setItemStatus("k2", CacheItem.Status.QUEUED);
        command(ifChanged);
        runWorkers();
        await("SAVED");
        assertTrue(AudioCacheLoader.read(app, "c1").hasItem("k2"));
    }

    @Test
    public void loadReadsTheCurrentCacheFileAndAMissingFileIsAnError() throws Exception {
        service.switchCache("c1");
        runWorkers();
        await("ERROR");
        // Progress 100 and path /music/a.mp3 are what the asserts below read back.
        writeCacheFile("c1", "k1\tDOWNLOADED\t100\ttrue\t/music/a.mp3");
        command(action("LOAD_CACHE"));
        runWorkers();
        assertEquals("c1", await("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(service.isDownloaded("k1"));
        assertEquals("/music/a.mp3", service.getCachedPath("k1"));
        assertEquals(100, service.getCacheItem("k1").progress);
    }

    @Test
    public void switchSavesTheOldMapAndLoadsTheNewOne() throws Exception {
        service.setItemStatus("k0", CacheItem.Status.QUEUED);
        service.switchCache("c1");
        runWorkers();
        await("ERROR");
        assertTrue(service.hasEntry("k0"));
        service.setItemStatus("k1", CacheItem.Status.QUEUED);
        // k2 with status READY, progress 0, false and an empty path field.
        writeCacheFile("c2", "k2\tREADY\t0\tfalse\t");
        service.switchCache("c2");
        runWorkers();
        // The switch first saves c1, then loads c2 into the map, so k1 leaves the map but is in
        // c1.
        await("SAVED");
        await("LOADED");
        assertTrue(service.hasEntry("k2"));
        assertFalse(service.hasEntry("k1"));
        assertTrue(AudioCacheLoader.read(app, "c1").hasItem("k1"));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherFileOnce() throws Exception {
        service.setItemStatus("k1", CacheItem.Status.QUEUED);
        writeCacheFile("old", "k2\tREADY\t0\tfalse\t");
        // Loads old into the current map and deletes the file; the second call starts no worker
        // because the file is gone.
        service.mergeAndDelete("old");
        runWorkers();
        assertEquals("old", await("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(service.hasEntry("k1"));
        assertTrue(service.hasEntry("k2"));
        waitFor(() -> !app.getFileStreamPath("old").exists());
        service.mergeAndDelete("old");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void itemSettersReportEachStatusChange() throws Exception {
        List<String> heard = new ArrayList<>();
        // Only status changes reach the listener: the progress and flag setters add nothing, as
        // the list below shows.
        service.setStatusListener((filename, status) -> heard.add(filename + " " + status));
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        Intent change = await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(X + "extra.STATUS"));
        assertEquals("k", change.getStringExtra(X + "extra.FILE"));
        service.setItemProgress("k", 40);
        assertEquals(40, service.getCacheItem("k").progress);
        service.setItemProgressStatus("k", 100, CacheItem.Status.DOWNLOADED);
        service.setItemFlag("k", true);
        assertEquals(Arrays.asList("k QUEUED", "k DOWNLOADED"), heard);
        assertEquals(100, service.getCacheItem("k").progress);
        assertTrue(service.isDownloaded("k"));
        assertTrue(service.hasEntry("k"));
        assertFalse(service.hasEntry("other"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        service.switchCache("c1");
        runWorkers();
        await("ERROR");
        String key = url + "a.mp3";
        service.queueDownload(key);
        // Taken but not handed, so the download runs only after the switch to c2.
        Intent download = shadowOf(app).getNextStartedService();
        service.switchCache("c2");
        runWorkers();
        await("SAVED");
        hand(download);
        // After the download the worker starts another service that writes the result into c1;
        // polling waits for that start.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runWorkers();
        assertEquals(key, await("DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
        assertTrue(AudioCacheLoader.read(app, "c1").isDownloaded(key));
        assertFalse(service.hasEntry(key));
    }

    @Test
    public void pastTheLimitTheOldestEntryAndItsFileGo() throws Exception {
        String path = download("a.mp3");
        // getDefaultCacheSize new entries after a.mp3 make one too many, so a.mp3, the oldest, is
        // dropped with its file.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("k" + i, CacheItem.Status.READY);
        }
        assertEquals(url + "a.mp3", await("DELETED").getStringExtra(X + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasEntry(url + "a.mp3"));
    }

    @Test
    public void theMapDropsTheLeastRecentlyUsedAndMergeLetsTheOtherWin() {
        // Limit of 2 entries; reading a makes b the least recently used, so adding c drops b.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("b", CacheItem.Status.QUEUED);
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertTrue(map.hasItem("a"));
        assertFalse(map.hasItem("b"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("a", CacheItem.Status.ERROR);
        // a exists in both maps; the other map's ERROR replaces QUEUED.
        map.merge(other);
        assertEquals(CacheItem.Status.ERROR, map.getStatus("a"));
        assertTrue(map.hasItem("c"));
    }

    @Test
    public void theTextFormatReadsBackWhatItWroteAndRefusesOtherLines() throws Exception {
        AudioCacheMap map = new AudioCacheMap(5, null);
        // Spaces in key and path check that the tab format keeps them whole.
        map.setPath("http://h/a b.mp3", "/music/a b.mp3");
        map.setProgressAndStatus("http://h/a b.mp3", 30, CacheItem.Status.DOWNLOADING);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        CacheItem item = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()), 5).getItem("http://h/a b.mp3");
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(30, item.progress);
        assertEquals("/music/a b.mp3", item.path);
        // The first line lacks the trailing path field, the second has an unknown status; each
        // must fail with IOException.
        for (String bad : new String[]{"k\tREADY\t0\tfalse", "k\tGONE\t0\tfalse\t"}) {
            try {
                AudioCacheMap.read(new ByteArrayInputStream(bad.getBytes("UTF-8")), 5);
                fail(bad);
            } catch (IOException expected) {
            }
        }
    }
}
