package com.Talvotix.djsaranghae.treasure;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files dir and broadcasts
 * SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    private static final int NOTIFY_ID = R.id.audio_save_notification;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification that the saver and the updater show while they write a cache file. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    /** Writes map to filename in the app's files dir. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFY_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    final void handle(Intent intent) {
        String filename = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FILENAME");
        String result = "SAVED";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            if (map == null) {
                throw new IOException("No audio cache registered as " + filename);
            }
            save(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast(intent, result);
    }
}
