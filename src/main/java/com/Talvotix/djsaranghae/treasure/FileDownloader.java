/*
 * Streams an HTTP(S) response body into a local file on the IntentService worker thread and
 * reports through the AudioCacheWorker broadcast helpers. The cancelled set is the only state
 * shared between threads. onStartCommand runs on the main thread and adds a URI as soon as a
 * CANCEL is started. handle checks the set before connecting, after each read and after the
 * streams close. A CANCEL started after a download is handled after it, and its own handle call
 * clears the URI again, so the order of start calls decides which downloads stop.
 */
package com.Talvotix.djsaranghae.treasure;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast echoes FROM_URI and
 * AUDIO_CACHE_FILENAME. Action CANCEL for a FROM_URI is acted on in onStartCommand, so it stops
 * the running download or the queued one when its turn comes.
 */
public class FileDownloader extends AudioCacheWorker {

    private static final String ACTION_CANCEL = "com.example.djsaranghae.treasure.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.example.djsaranghae.treasure.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.djsaranghae.treasure.extra.TO_PATH";

    /** Least time between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** FROM_URIs whose download is to stop. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the request is queued, so a cancel reaches the worker's
     * checks while an earlier download is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    final void handle(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel has been acted on; later downloads of that URI run again.
            cancelled.remove(intent.getStringExtra(EXTRA_FROM_URI));
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A download whose cancel arrived while it waited ends here without opening a connection.
        if (cancelled.contains(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File file = new File(toPath);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = intent.getStringExtra("com.example.djsaranghae.treasure.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any status outside 200 to 299 fails; for 404, 404 / 100 is 4, so it throws and
                // ends in the ERROR branch.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                        "com.example.djsaranghae.treasure.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the bare, lowercased MIME type is compared: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so only lowercase list entries can match.
                if (contentType != null && unacceptable != null
                        && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
                }
                broadcast(intent, "DOWNLOADING");
                // -1 when the server sends no length; it goes out unchanged as TOTAL_BYTES.
                long total = connection.getContentLength();
                long loaded = 0;
                // The first chunk is always reported.
                long lastProgress = -PROGRESS_INTERVAL_MS;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) >= 0) {
                        // Checked before writing, so the chunk read after a cancel is dropped, and
                        // the partial file is deleted below.
                        if (cancelled.contains(fromUri)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        loaded += count;
                        long now = SystemClock.elapsedRealtime();
                        // For example, chunks read at elapsed times 1000, 1200 and 1600 ms are
                        // reported at 1000 and 1600 only, because 1200 - 1000 is under 500.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            Intent progress = broadcastIntent(intent, "PROGRESS");
                            progress.putExtra("com.example.djsaranghae.treasure.extra.PROGRESS_BYTES", loaded);
                            progress.putExtra("com.example.djsaranghae.treasure.extra.TOTAL_BYTES", total);
                            send(progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // Checked again because the loop ends the same way on a cancel and at the end of the
            // stream.
            if (cancelled.contains(fromUri)) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Also reached on a refused status or content type before the file exists, where
            // delete just returns false.
            file.delete();
            Intent error = broadcastIntent(intent, "ERROR");
            error.putExtra("com.example.djsaranghae.treasure.extra.ERROR_MESSAGE", e.getMessage());
            send(error);
        }
    }
}
