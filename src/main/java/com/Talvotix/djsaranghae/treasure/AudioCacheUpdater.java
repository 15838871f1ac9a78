package com.Talvotix.djsaranghae.treasure;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: marks KEY downloaded at PATH in the cache of AUDIO_CACHE_FILENAME (the
 * registered map, else the one in its file, else a new one), saves that file and broadcasts SAVED
 * with the extras it was given, or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    private static final int NOTIFY_ID = R.id.audio_update_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFY_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    final void handle(Intent intent) {
        if (!"com.example.djsaranghae.treasure.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.djsaranghae.treasure.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.djsaranghae.treasure.extra.KEY");
        String path = intent.getStringExtra("com.example.djsaranghae.treasure.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast(intent, result);
    }
}
