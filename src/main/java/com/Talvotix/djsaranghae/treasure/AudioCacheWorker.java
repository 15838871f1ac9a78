package com.Talvotix.djsaranghae.treasure;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A worker service of the audio cache. Its results are local broadcasts named
 * "com.example.djsaranghae.treasure." + name + ".broadcast." + result, carrying the extras of the
 * request. A request that the worker is stopped before handling ends with CANCELLED.
 */
abstract class AudioCacheWorker extends IntentService {

    private final String name;
    /** Requests started and not yet handled. */
    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());

    AudioCacheWorker(String name) {
        super(name);
        this.name = name;
    }

    /** Handles one request on the worker thread. */
    abstract void handle(Intent request);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        waiting.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        waiting.remove(intent);
        handle(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Intent request : waiting.toArray(new Intent[0])) {
            broadcast(request, "CANCELLED");
        }
        waiting.clear();
    }

    final Intent broadcastIntent(Intent request, String result) {
        Intent broadcast = new Intent("com.example.djsaranghae.treasure." + name + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    final void broadcast(Intent request, String result) {
        send(broadcastIntent(request, result));
    }

    final void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
