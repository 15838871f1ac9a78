package com.Talvotix.djsaranghae.treasure;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME from the app's files dir, registers the map with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each result
 * echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the cache file filename in the app's files dir. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.djsaranghae.treasure.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.djsaranghae.treasure.extra.FILENAME", filename);
        broadcast.putExtra("com.example.djsaranghae.treasure.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.djsaranghae.treasure.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
