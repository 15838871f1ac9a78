/*
 * Runs a long-lived Android service that holds one current map of audio download items, keyed by
 * source URI, and hands the actual work to separate worker services. A loader reads a saved map
 * file, a saver writes one, a file downloader fetches audio, and an updater records downloads that
 * finished for a map which is no longer current. Four inner receivers listen for each worker's
 * local broadcasts and turn the results into this service's own local broadcasts. A static
 * registry keyed by map file name shares map instances between the service and those requests. A
 * count of active download jobs keeps the service in the foreground with one progress
 * notification; when the count reaches zero the map is saved if lastChangeTime is newer than
 * lastSaveTime.
 */
package com.Talvotix.djsaranghae.treasure;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusSource {

    /**
     * Name of the private SharedPreferences file. Its "notfound_" + file name flags mark map files
     * that a merge-and-delete load found missing or has already merged, and mergeAndDelete skips
     * those files.
     */
    private static final String SP_AUDIO_CACHE_SERVICE = "AudioCacheService";

    /**
     * First argument given to each AudioCacheMap constructed here. getDefaultCacheSize exposes the
     * same value to the rest of the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * A single id serves both the foreground start and every progress update, so all running
     * downloads share one notification.
     */
    private static final int NOTIFY_ID = R.id.audio_download_notification;
    /**
     * Static, so it outlives any one service instance; registerCache creates it on first use. A
     * ConcurrentHashMap rejects null keys and values, which is why registerCache filters out empty
     * names and removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Attached to each map that becomes current. A successful delete becomes a DELETED broadcast;
     * a failed one becomes an ERROR broadcast whose message embeds the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Starts as an unregistered map under the key "", so calls made before any switchCache still
     * have a map to work on. onCreate attaches the status listener to it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * File name of the current map; "" means no map has been selected yet, and switchCache then
     * merges instead of saving. download tags each job with this value so receivers can tell
     * whether a result belongs to the current map.
     */
    private String currentKey = "";
    /**
     * The saver receiver starts a load for this name once a save ends, whatever the outcome.
     * startLoader clears it when it starts a load for the same name.
     */
    private String pendingKey = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or "" when idle. startSaving refuses a second save of the same
     * name while it is set, and saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, or "" when idle. startLoader refuses a repeat request for the
     * same name, and loader results for other names are ignored on the cancel and error paths.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener statusListener;
    /**
     * Attached to each map made current by selectCache, onCreate or a merge. Every status change
     * marks the map as unsaved, sends a STATUS_CHANGE local broadcast carrying the status name and
     * the key, and then forwards the change to the external listener if one is set.
     */
    private StatusListener internalStatusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {

            // hasUnsavedChanges compares this stamp with lastSaveTime. Without it, saves requested
            // with ONLY_IF_CHANGED and the saves at the end of download jobs would be skipped.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            // broadcast
            Intent intent = new Intent();
            intent.setAction("com.example.djsaranghae.treasure.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.djsaranghae.treasure.extra.STATUS", status.name());
            intent.putExtra("com.example.djsaranghae.treasure.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }

        }

    };
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by download() and not yet finished. showForegroundNotification raises it,
     * and downloader or updater results lower it. It is clamped at zero so that extra results
     * cannot drive it negative.
     */
    private int activeJobs;
    /**
     * Keys with a download in flight. The set is null when empty and recreated on demand, so every
     * reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Both stamps start at zero, so a new service reports no unsaved changes until its first
     * status change or load.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Each call counts one job. Calling startForeground again with the same id replaces the
     * notification, so many jobs still show one notification.
     */
    private void showForegroundNotification(Notification note) {
        activeJobs++;
        startForeground(NOTIFY_ID, note);
    }

    /**
     * Null or empty names are ignored. A null cache removes the entry, so registerCache("x", null)
     * unregisters "x". Any earlier map stored under the same name is replaced.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when the registry has not been created yet, or
     * when nothing is stored under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            cache = cacheRegistry.get(filename);
        }
        return cache;
    }

    /**
     * Static with an explicit Context so that the loader receiver can call it. apply() writes the
     * flag in the background, but later reads in the same process already see it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SP_AUDIO_CACHE_SERVICE, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Does nothing when the name is empty, the map is null, or a save with the same name is
     * already running. The start intent carries only the file name, so the map is registered under
     * that name first.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent start = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            start.putExtra("com.example.djsaranghae.treasure.extra.FILENAME", filename);
            savingFilename = filename;
            // startForegroundService lets the saver start even while the app is in the background
            // on newer platforms. On those platforms the started service must call startForeground
            // soon afterwards.
            ContextCompat.startForegroundService(this, start);
        }
    }

    /**
     * When no map is registered under filename, a new map becomes current at once, holding the
     * current items when mergeCurrent is true, and the loader is started. Items added before the
     * load finishes are merged into the loaded map when its LOADED broadcast arrives, because that
     * path calls here with mergeCurrent true.
     */
    private void selectCache(String filename, boolean mergeCurrent) {
        // A registered map is reused as it is; otherwise a placeholder is made current right away
        // while the file loads.
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            AudioCacheMap previousCache = currentCache;
            // Even when merging, a fresh map replaces the old one, and the old instance itself is
            // left as it was.
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            if (mergeCurrent && previousCache != null) {
                currentCache.merge(previousCache);
            }
            currentCache.statusListener = internalStatusListener;
            // Registering the placeholder lets later lookups under this name find the same
            // instance. If the registry still holds that instance when LOADED arrives, the
            // identity check below skips merging a map into itself.
            AudioCacheService.registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            // Listeners are set every time a map becomes current, so its status changes and
            // deletions report to this service.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = internalStatusListener;
            if (mergeCurrent && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        // The key changes only after the map swap, so currentKey always names the map now in
        // currentCache.
        currentKey = filename;
    }

    /**
     * Acts only on results for savingFilename. Each outcome clears savingFilename before starting
     * the pending load, so the same name can be saved again later.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.djsaranghae.treasure.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // Only a successful save sets this stamp. After CANCELLED or ERROR the map
                    // still counts as unsaved, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    // broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.djsaranghae.treasure.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.djsaranghae.treasure.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";
                    // The pending load starts only after the save has ended. startLoader then
                    // refuses it if a load with the same name is already running.
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }

            } else if ("com.example.djsaranghae.treasure.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }

            } else if ("com.example.djsaranghae.treasure.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }

            }

        }

    }

    /**
     * Saves the current map under currentKey. If no key is selected yet, the name is "" and
     * startSaving ignores the request.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentKey, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.djsaranghae.treasure.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djsaranghae.treasure.extra.FROM_URI", key);
        intent.putExtra("com.example.djsaranghae.treasure.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the save counts as
     * saved. For example, a change at 1000 and a save at 1000 give false.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and then reused, so each use overwrites the text or progress left by the previous
     * one. The "audio_cache" channel it posts to is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which can differ from currentKey when SAVE_CACHE
     * names another file.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * ArraySet ignores duplicates, so a key is tracked once no matter how many DOWNLOADING
     * broadcasts arrive for it.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * loadingFilename is set before the loader starts, so a second request for the same name is
     * dropped until a loader result clears it. Clearing a matching pendingKey stops the saver
     * receiver from loading that name again.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent start = new Intent(this, AudioCacheLoader.class);
            start.putExtra("com.example.djsaranghae.treasure.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(start);
            if (filename.equals(pendingKey)) {
                pendingKey = "";
            }
        }
    }

    /**
     * These setters act on whichever map is current. A status change made through them reaches
     * internalStatusListener, which broadcasts it and marks the map as unsaved.
     */
    public final void setItemProgress(String filename, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(filename, progress);
        }
    }

    public final void setItemProgressStatus(String filename, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(filename, progress, status);
        }
    }

    public final void setItemStatus(String filename, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(filename, status);
        }
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the downloader, so listeners read any cache
     * event the same way.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.djsaranghae.treasure.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djsaranghae.treasure.extra.FROM_URI", key);
        intent.putExtra("com.example.djsaranghae.treasure.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The flag is the map's downloaded marker, the same one that isDownloaded and deleteCache
     * check.
     */
    public final void setItemFlag(String filename, boolean flag) {
        if (currentCache != null) {
            currentCache.setDownloaded(filename, flag);
        }
    }

    /**
     * Returns true when the key is already in flight, already cached with its file present, or
     * newly queued. Returns false when there is no map, the key is empty, or there is no
     * connectivity. For example, a key marked downloaded whose file was deleted falls through and
     * is downloaded again.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay,
                                  PendingIntent intent) {
        if (isPending(key)) {
            return true;
        }
        if (currentCache != null && key != null && key.length() > 0) {
            // Passing overwrite=true skips this cache check, so a fresh download starts even when
            // the file exists.
            if (!overwrite && currentCache.isDownloaded(key)) {
                String path = currentCache.getPath(key);
                if (new File(path).exists()) {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // When offline, nothing changes in the map, and the caller sees false.
            if (ConnectivityChecker.isAvailable()) {
                currentCache.setStatus(key, CacheItem.Status.QUEUED);
                // The target directory is created before the path is generated and given to the
                // downloader.
                new File(currentCache.getDirectory()).mkdirs();
                String path = currentCache.generatePath(key);
                currentCache.setPath(key, path);
                Intent start = new Intent(this, FileDownloader.class);
                start.putExtra("com.example.djsaranghae.treasure.extra.FROM_URI", key);
                start.putExtra("com.example.djsaranghae.treasure.extra.TO_PATH", currentCache.getPath(key));
                start.putExtra("com.example.djsaranghae.treasure.extra.ACCEPT_HEADER", "audio/*");
                start.putExtra("com.example.djsaranghae.treasure.extra.AUTOPLAY", autoplay);
                // Tags the job with the map that is current now. If the map is switched before the
                // result arrives, the receiver sees the job as not active and passes the result to
                // the updater for this map file.
                start.putExtra("com.example.djsaranghae.treasure.extra.AUDIO_CACHE_FILENAME", currentKey);
                start.putExtra("com.example.djsaranghae.treasure.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (intent != null) {
                    start.putExtra("com.example.djsaranghae.treasure.extra.AUTOPLAY_INTENT", intent);
                }
                // The downloader always receives OVERWRITE false. The overwrite argument only
                // decides whether the cache check above is skipped.
                start.putExtra("com.example.djsaranghae.treasure.extra.OVERWRITE", false);
                // text/html responses are rejected
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                start.putStringArrayListExtra(
                        "com.example.djsaranghae.treasure.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                // The job slot is taken only here, where a downloader result will give it back.
                showForegroundNotification(getNotificationBuilder().setContentText("")
                        .build());
                startService(start);
                // From now on isPending is true for this key, so repeated calls return true at
                // once without starting a second job.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when there is no current map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        String directory = "";
        if (currentCache != null) {
            directory = currentCache.getDirectory();
        }
        return directory;
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.djsaranghae.treasure.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djsaranghae.treasure.extra.FROM_URI", key);
        intent.putExtra("com.example.djsaranghae.treasure.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another map file with MERGE_AND_DELETE. The loader receiver then
     * merges it into the current map and deletes the file. Files flagged by markNotFound and the
     * current map itself are skipped.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences(SP_AUDIO_CACHE_SERVICE, Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }
            // files already known to be missing are not loaded again
            if (!notFound && !filename.equals(currentKey)) {
                Intent start = new Intent(this, AudioCacheLoader.class);
                start.putExtra("com.example.djsaranghae.treasure.extra.FILENAME", filename);
                start.putExtra("com.example.djsaranghae.treasure.extra.MERGE_AND_DELETE", true);
                startService(start);
            }
        }
    }

    /**
     * Does nothing for the current key. If no key has been chosen yet, the items gathered so far
     * are merged into the chosen map. Otherwise the current map is re-registered and saved under
     * its old key, and the new map is selected without merging. For example, with currentKey ""
     * and three items, switchCache("a") keeps those three items.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentKey)) {
                    return;
                }
                if (currentKey == null || currentKey.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                registerCache(currentKey, currentCache);
                saveCache(currentKey);
            }
            selectCache(filename, false);
        }
    }

    /**
     * True only while the key has a download in flight; the set is emptied as results arrive.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Same as download without overwrite, autoplay or a PendingIntent.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items can be cancelled. The downloader's CANCELLED broadcast
     * later sets the status and releases the job in FileDownloaderReceiver.
     */
    public final void cancelDownload(String filename) {
        if (currentCache != null && filename != null && filename.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(filename);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.example.djsaranghae.treasure.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.djsaranghae.treasure.extra.FROM_URI", filename);
                intent.putExtra("com.example.djsaranghae.treasure.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("com.example.djsaranghae.treasure.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item is marked downloaded, before any deletion has finished. The
     * outcome is reported later as a DELETED or ERROR broadcast. If the file is already gone, the
     * entry is reset with no broadcast.
     */
    public final boolean deleteCache(final String filename) {
        if (currentCache != null &&
                filename != null &&
                filename.length() > 0 &&
                currentCache.isDownloaded(filename)) {
            final String path = currentCache.getPath(filename);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    CacheFileDeleter deleter = new CacheFileDeleter(
                            new CacheFileDeleter.DeleteCallback() {
                                @Override
                                public void onComplete(boolean deleted) {
                                    if (deleted) {
                                        currentCache.setDownloaded(filename, false);
                                        currentCache.setStatus(filename, CacheItem.Status.READY);
                                        broadcastDeleted(filename, path);
                                    } else {
                                        broadcastErrorMessage(filename, getString(
                                                R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    // execute starts the deletion, and its result arrives later through
                    // onComplete, which then updates the map.
                    deleter.execute(path);
                } else {
                    currentCache.setDownloaded(filename, false);
                    currentCache.setStatus(filename, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getCacheItem(String filename) {
        if (currentCache != null) {
            return currentCache.getItem(filename);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String filename) {
        boolean hasEntry = false;
        if (currentCache != null) {
            hasEntry = currentCache.hasItem(filename);
        }
        return hasEntry;
    }

    public final boolean isDownloaded(String filename) {
        boolean cached = false;
        if (currentCache != null) {
            cached = currentCache.isDownloaded(filename);
        }
        return cached;
    }

    public final String getCachedPath(String filename) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getPath(filename);
        }
        return path;
    }

    public final String getCacheFileName(String filename) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getFileName(filename);
        }
        return result;
    }

    /**
     * Sent after a load, or a merge-and-delete load, has been applied to the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.djsaranghae.treasure.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djsaranghae.treasure.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the key under FILE, so listeners can tell which item failed.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.djsaranghae.treasure.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djsaranghae.treasure.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.djsaranghae.treasure.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.djsaranghae.treasure.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djsaranghae.treasure.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message. Used when a save or load fails, and when a
     * download error arrives without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.djsaranghae.treasure.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djsaranghae.treasure.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance, so bound clients call the
        // service's methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the receivers registered below and the status listener both
        // send through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. The channel must exist before
        // the first foreground notification is posted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // notification channel for downloads
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // currentCache is already set by its field initializer; the EMPTY check replaces the
        // shared empty map with a map of its own.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Attached here because the map from the field initializer has no status listener until
        // now.
        currentCache.statusListener = internalStatusListener;
        // All five downloader actions go to one receiver, which handles each action separately.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.example.djsaranghae.treasure.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction(
                    "com.example.djsaranghae.treasure.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter
                    .addAction("com.example.djsaranghae.treasure.FileDownloader.broadcast.PROGRESS");
            downloaderFilter
                    .addAction("com.example.djsaranghae.treasure.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.djsaranghae.treasure.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.example.djsaranghae.treasure.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.djsaranghae.treasure.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.djsaranghae.treasure.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A new receiver starts with no save pending, so the first save request is not
                // refused.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter("com.example.djsaranghae.treasure.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.djsaranghae.treasure.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.djsaranghae.treasure.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.djsaranghae.treasure.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, the first load request after creation is never refused.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter("com.example.djsaranghae.treasure.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.djsaranghae.treasure.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.djsaranghae.treasure.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    /**
     * Receivers are removed before the final save, so this instance does not hear that save's
     * result.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any change not yet saved is written under currentKey before the map is dropped.
        saveIfChanged();

        if (currentCache != null) {
            // After this, a map still held in the registry no longer reports to this service or
            // its listeners.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Only the action string is read, with no default branch. START and SET_ITEM do nothing beyond
     * starting the service. START_NOT_STICKY keeps the system from restarting the service after it
     * is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.example.djsaranghae.treasure.AudioCache.action.START")) {
            // nothing
        } else if (action.equals("com.example.djsaranghae.treasure.AudioCache.action.SAVE_CACHE")) {

            // An empty or missing name falls back to the current key when one is selected.
            String filename = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentKey != null
                    && currentKey.length() > 0) {
                filename = currentKey;
            }

            // With ONLY_IF_CHANGED set, the save runs only when changes are newer than the last
            // save; without it, the save always runs.
            boolean ifchanged = intent.getBooleanExtra("com.example.djsaranghae.treasure.extra.ONLY_IF_CHANGED",
                    false);

            if (!ifchanged || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.example.djsaranghae.treasure.AudioCache.action.LOAD_CACHE")) {

            // An empty name falls back to the current key, the same way as for SAVE_CACHE.
            String filename = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentKey != null
                    && currentKey.length() > 0) {
                filename = currentKey;
            }
            startLoader(filename);

        } else if (action.equals("com.example.djsaranghae.treasure.AudioCache.action.SET_ITEM")) {

            // nothing

        } else if (action.equals("com.example.djsaranghae.treasure.AudioCache.action.DOWNLOAD")) {

            String key = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.djsaranghae.treasure.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra("com.example.djsaranghae.treasure.extra.AUTOPLAY",
                    false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.example.djsaranghae.treasure.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.example.djsaranghae.treasure.AudioCache.action.DELETE")) {

            String filename = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FROM_URI");
            deleteCache(filename);

        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * Handles both ordinary loads, which select the loaded map as current, and merge-and-delete
     * loads, which fold another file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.djsaranghae.treasure.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(
                            "com.example.djsaranghae.treasure.extra.MERGE_AND_DELETE", false)) {
                        // A merge-and-delete result for the current file, or for a map that is no
                        // longer registered, is ignored.
                        if (!filename.equals(currentKey)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = internalStatusListener;
                                    if (cache != currentCache) {
                                        if (currentCache != null) {
                                            // Current items are merged into the loaded map, and
                                            // that map then replaces the current one.
                                            cache.merge(currentCache);
                                        }
                                    }
                                    currentCache = cache;
                                    // The merged map becomes the entry for currentKey, so the next
                                    // save writes the combined items under the current file. For
                                    // example, mergeAndDelete("a") while "b" is current leaves "b"
                                    // holding the items from both.
                                    registerCache(currentKey, currentCache);
                                }
                                // The merged file lives in the app's private files directory and
                                // is deleted there. The deletion result is not used.
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    CacheFileDeleter deleter = new CacheFileDeleter(
                                            new CacheFileDeleter.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean deleted) {
                                                    // result is ignored
                                                }
                                            });
                                    deleter.execute(path);
                                }
                                // Flagging the file keeps mergeAndDelete from loading it again,
                                // even if the deletion fails.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheRegistry != null) {
                                        cacheRegistry.remove(filename);
                                    }
                                }
                                // Marks the merged map as unsaved, so the next saveIfChanged
                                // writes it.
                                lastChangeTime = System.currentTimeMillis();

                                // broadcast
                                broadcastLoaded(filename);

                            }
                        }
                    } else {
                        // A plain load for a name that is no longer current is ignored. Selecting
                        // with merge keeps items added while the load was running.
                        if (filename.equals(currentKey)) {
                            selectCache(filename, true);
                            if (filename.equals(pendingKey)) {
                                pendingKey = "";
                            }
                            // The loaded map counts as changed, so the merged items are written at
                            // the next save.
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast
                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }

            } else if ("com.example.djsaranghae.treasure.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.example.djsaranghae.treasure.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {

                String filename = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FILENAME");

                // For merge-and-delete, a missing file is flagged so it is not requested again,
                // and no error is broadcast.
                if (intent.getBooleanExtra(
                        "com.example.djsaranghae.treasure.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

            } else if ("com.example.djsaranghae.treasure.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FILENAME");

                // Merge-and-delete errors are dropped without a flag, so a later mergeAndDelete
                // can try the same file again.
                if (!intent.getBooleanExtra(
                        "com.example.djsaranghae.treasure.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

            }

        }

    }

    /**
     * A result counts as active when its job was tagged with the current map's key. Results for
     * other maps still update the current map when it holds the same key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String cacheFilename =
                    intent.getStringExtra("com.example.djsaranghae.treasure.extra.AUDIO_CACHE_FILENAME");

            boolean active = cacheFilename != null && cacheFilename.equals(currentKey);

            if ("com.example.djsaranghae.treasure.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A DOWNLOADING result adds the key to the pending set, so isPending holds for
                    // it from here on.
                    if (active || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.djsaranghae.treasure.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        // broadcast
                        Intent downloaderIntent = new Intent();
                        downloaderIntent.setAction(
                                "com.example.djsaranghae.treasure.AudioCache.broadcast.DOWNLOADING");
                        downloaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaderIntent.putExtra("com.example.djsaranghae.treasure.extra.FROM_URI", fromUri);
                        downloaderIntent.putExtra("com.example.djsaranghae.treasure.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloaderIntent);
                    }
                }

            }

            // A separate if, not else-if; the action strings are distinct, so at most one branch
            // runs.
            if ("com.example.djsaranghae.treasure.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || currentCache.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.example.djsaranghae.treasure.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.djsaranghae.treasure.extra.AUTOPLAY",
                                false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.example.djsaranghae.treasure.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed, because removal would make isPending
                        // false. Only jobs that were active or pending release a slot. For
                        // example, with activeJobs at 2, two completions leave 1 and then 0; the
                        // last one saves and removes the notification.
                        boolean hasPendingDownload = active || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if (hasPendingDownload) {
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another map file is also handed to AudioCacheUpdater, which
                    // records it in that file. Every extra of the downloader result is copied,
                    // including the autoplay ones, before name, key and path are set.
                    if (!active) {
                        String path = intent.getStringExtra("com.example.djsaranghae.treasure.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updater = new Intent("com.example.djsaranghae.treasure.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.example.djsaranghae.treasure.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updater.putExtra("com.example.djsaranghae.treasure.extra.KEY", fromUri);
                            updater.putExtra("com.example.djsaranghae.treasure.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }

            } else if ("com.example.djsaranghae.treasure.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Progress only refreshes the notification; the map is not changed.
                String key = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (active || currentCache.hasItem(key)) {
                        long loadedBytes =
                                intent.getLongExtra("com.example.djsaranghae.treasure.extra.PROGRESS_BYTES", 0);
                        long totalBytes =
                                intent.getLongExtra("com.example.djsaranghae.treasure.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.djsaranghae.treasure.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // Shows only the last path segment, after '/' or else '\'. For
                            // example, "/d/x/song.mp3" gives "song.mp3", and a path with neither
                            // separator is shown whole.
                            int offset = path.lastIndexOf('/');
                            if (offset < 0) {
                                offset = path.lastIndexOf('\\');
                            }
                            if (offset >= 0) {
                                filename = path.substring(offset + 1);
                            } else {
                                filename = path;
                            }
                        }
                        Notification note = getNotificationBuilder().setContentText(filename)
                                .setProgress((int) totalBytes, (int) loadedBytes, false).build();
                        notificationManager.notify(NOTIFY_ID, note);
                    }
                }

            } else if ("com.example.djsaranghae.treasure.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // The status is always set to CANCELLED, but a job slot is released only for
                // active or pending keys, as in the DOWNLOADED branch.
                String fromUri = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (active || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.example.djsaranghae.treasure.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.djsaranghae.treasure.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage =
                                intent.getStringExtra("com.example.djsaranghae.treasure.extra.ERROR_MESSAGE");

                        // A non-empty message is broadcast together with the key. Otherwise the
                        // generic error is sent with an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.djsaranghae.treasure.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.djsaranghae.treasure.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.djsaranghae.treasure.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);

                        } else {
                            broadcastError();
                        }

                        if (active || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            }

        }

    }

    /**
     * Handles the updater's results for downloads that finished under a map that was not current.
     * Only keys still pending here release a job slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.djsaranghae.treasure.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.example.djsaranghae.treasure.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.djsaranghae.treasure.extra.PATH");
                    if (intent.getBooleanExtra("com.example.djsaranghae.treasure.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.example.djsaranghae.treasure.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key is removed and its slot released after the broadcast; a key
                    // that is not pending is only broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // broadcast
                        broadcastDownloaded(key, path);
                        activeJobs--;
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.example.djsaranghae.treasure.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // Cancel and error results send no broadcast of their own; they only release the
                // slot of a pending key.
                String key = intent.getStringExtra("com.example.djsaranghae.treasure.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeJobs--;
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.example.djsaranghae.treasure.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.example.djsaranghae.treasure.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeJobs--;
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }

        }

    }

}
