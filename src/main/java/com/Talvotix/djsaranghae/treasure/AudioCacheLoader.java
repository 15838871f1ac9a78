package com.Talvotix.djsaranghae.treasure;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME from the app's files dir, registers the map with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each result
 * echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheWorker {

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
    final void handle(Intent intent) {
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
        broadcast(intent, result);
    }
}
