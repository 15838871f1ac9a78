package com.Talvotix.djsaranghae.treasure;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current Playlist one request at a time on its
 * worker thread. Progress goes to SharedPreferences, and results go out as local broadcasts.
 */
public class Audioplayer_1602358746_814e598c6a_PlaylistManager extends IntentService {

    /**
     * ###############################
     * Actions for incoming Intents.
     * Action names contain ".action."
     * ###############################
     */

    /** Instruct the Service to load a Playlist from a file on storage */
    private static final String ACTION_LOAD = "com.Sample.djsaranghae.treasure.Audioplayer_1602358746_814e598c6a.PlaylistManager.action.LOAD";

    /** Instruct the Service to expand the current Playlist and optionally save the result */
    private static final String ACTION_EXPAND = "com.Sample.djsaranghae.treasure.Audioplayer_1602358746_814e598c6a.PlaylistManager.action.EXPAND";

    /** Instruct the Service to save the current Playlist to a file on storage */
    private static final String ACTION_SAVE = "com.Sample.djsaranghae.treasure.Audioplayer_1602358746_814e598c6a.PlaylistManager.action.SAVE";

    /** Attempt to cancel a load, expand or save operation in progress. */
    private static final String ACTION_CANCEL = "com.Sample.djsaranghae.treasure.Audioplayer_1602358746_814e598c6a.PlaylistManager.action.CANCEL";

    /**
     * ###############################
     * Actions for outgoing broadcast Intents.
     * Action names contain ".broadcast."
     * ###############################
     */
    /**
     * The Playlist has been successfully loaded.  The Intent contains
     * the loaded Playlist's ID.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * The Playlist has been successfully expanded.
     * The Intent contains the expanded Playlist's ID.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The Playlist has successfully been saved to a file.
     * The Intent contains the name of the file.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** There was an error loading, saving, expanding or cancelling */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** Tried to load Playlist from storage but it was not loaded */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * ###############################
     * Intent extras for incoming and outgoing Intents
     * ###############################
     */

    /** The name of the file where the Playlist is or will be saved */
    private static final String EXTRA_FILENAME = "com.Sample.djsaranghae.treasure.PlaylistManager.extra.FILENAME";

    /** The maximum age in milliseconds of a Playlist loaded from storage */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Sample.djsaranghae.treasure.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The current PlaylistStatus
     * @see PlaylistStatus
     */
    private static final String EXTRA_STATUS = "com.Sample.djsaranghae.treasure.PlaylistManager.extra.STATUS";

    /**
     * ###############################
     * Extras for incoming Intents -- Expanding a Playlist
     * ###############################
     */

    /** Save the expanded Playlist */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Sample.djsaranghae.treasure.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The Playlist's ID */
    private static final String EXTRA_PLAYLIST_ID = "com.Sample.djsaranghae.treasure.PlaylistManager.extra.PLAYLIST_ID";

    /** The resource ID of the list of resources to expand the Playlist from. Should be of type string-array */
    private static final String EXTRA_FILES_RES_ID = "com.Sample.djsaranghae.treasure.PlaylistManager.extra.FILES_RES_ID";

    /** The resource ID of the list of captions/titles to expand the Playlist from. Should be of type string-array */
    private static final String EXTRA_TITLES_RES_ID = "com.Sample.djsaranghae.treasure.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The resource ID of the list of descriptions to expand the Playlist from.
     * Should be of type string-array
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Sample.djsaranghae.treasure.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource ID of the list of track types to expand the Playlist from.
     * Should be of type string-array.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Sample.djsaranghae.treasure.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The current status of the PlaylistManager.
     * Stored in SharedPreferences so different components can read this independently.
     */
    static final String SHARED_PREFS_KEY_PLAYLIST_STATUS = "STATUS";

    /** For storing and retrieving SharedPreferences */
    static final String SHARED_PREFS_KEY_PLAYLIST_MANAGER = "com.Sample.djsaranghae.treasure.Audioplayer_1602358746_814e598c6a.PlaylistManager";

    /** The Playlist currently loaded in memory */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand() and onDestroy() read it on the main thread while
     * onHandleIntent() replaces it on the worker thread. A new instance is made for every load and
     * save, so a cancel always hits the latest one.
     */
    private volatile Playlist.PlaylistStorage storage;

    /**
     * Volatile for the same reason as storage. Each expand request makes a new instance.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** A flag indicating whether this IntentService has been cancelled or not */
    private volatile boolean cancelled;

    /** For sending broadcast Intents */
    private LocalBroadcastManager broadcastManager;

    /** Keep track of status so we know when to not cancel SAVING */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audioplayer_1602358746_814e598c6a_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1602358746_814e598c6a" + "_PlaylistManager");
    }

    /**
     * ###############################
     * Methods for marshalling Intents to send to this class.
     * ###############################
     */

    /** Create an Intent to load the specified file as a Playlist, with no age limit */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602358746_814e598c6a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 turns the age check off. Without this extra, onHandleIntent() falls back
        // to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /** Attempt to load the specified file as a Playlist */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Replaced before loading so a CANCEL arriving during load() flags this instance.
        storage = new Playlist.PlaylistStorage();
        Playlist playlist = null;

        if (storage != null) {
            try {
                // Taken before load() so the time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                storage.load(this, filename);

                // On a cancelled or failed load the playlist stays null and the status set by the
                // caller is left unchanged.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // A maxAge of 0 or less disables the check. A negative age means the stored
                    // timestamp is ahead of the clock and is also treated as stale. Example: with
                    // maxAge 86400000 and a timestamp 90000000 ms old, the result is STALE.
                    long age = now - storage.timestamp;

                    // Stale and too old so can't be a valid playlist
                    if (maxAge > 0 &&
                            (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);

                        // Discard playlist here and return
                        return playlist;
                    } else {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent() makes this playlist
                        // current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Don't print out a stack trace; this should be normal
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so its catch has to stay
                // above this one.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Get the current status from Shared Preferences.
     * Status cannot be kept in memory because different Activities may access
     * this class at the same time.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(SHARED_PREFS_KEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_PLAYLIST_STATUS)) {
            // The stored text must be a PlaylistStatus constant name; valueOf() throws
            // IllegalArgumentException for any other value.
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * A static method so the BROADCAST_* constants can call it during class initialisation, e.g.
     * prefix + "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.Sample.djsaranghae.treasure.Audioplayer_1602358746_814e598c6a.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Static, so every service instance and every caller shares this one playlist.
        Audioplayer_1602358746_814e598c6a_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Save the given Playlist's list of Tracks to the specified file.
     * The Playlist in memory is not changed.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // While status is SAVING, onDestroy() leaves this storage uncancelled so the write can
            // finish.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here keeps the error path below from also running.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Keep the new status in memory and store it in the shared preferences. */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds onDestroy() and the broadcast extras. The preference lets other
        // components read the status without this instance.
        status = newStatus;
        putStatus(SHARED_PREFS_KEY_PLAYLIST_STATUS, newStatus);
    }

    /**
     * ###############################
     * Methods for broadcasting Intents for the above Actions.
     * ###############################
     */

    /** Send broadcast announcing the Playlist has been written to a file */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        // broadcastManager is only set in onCreate(), so broadcasts must not be sent before it
        // runs.
        broadcastManager.sendBroadcast(intent);
    }

    /** Put a status value under the given key into the app's PlaylistManager shared preferences */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_KEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so readStatus() elsewhere sees the new value once
                // setStatus() returns.
                editor.commit();
            }
        }
    }

    /**
     * Send a broadcast announcing there was an error.
     *
     * @param filename The filename where there was an error or null.
     * @param playlistId The Playlist ID causing an error or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Callers set the status first, so this extra names the failure, e.g. ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ###############################
     * Static methods
     * Useful for all components to use for querying the current Playlist and status.
     * ###############################
     */

    /**
     * Get the currently loaded Playlist.
     * Can return null if no Playlist is loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Return true if this IntentService is currently expanding a Playlist */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // If current status indicates the Playlist is being expanded...
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /** Return true if this IntentService is currently loading or expanding a Playlist. */
    static boolean isLoading(ContextWrapper contextWrapper) {
        // If current status indicates the Playlist is being loaded or expanded...
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /** Return true if this IntentService is currently saving a Playlist to a file */
    static boolean isSaving(ContextWrapper context) {
        // If current status indicates the Playlist is being saved...
        PlaylistStatus status = readStatus(context);
        // Expansion counts as saving because it can end with a save.
        return status == PlaylistStatus.SAVING ||
                // ...or may be saved at the end of a playlist expansion...
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * ###############################
     * Lifecycle callbacks
     * ###############################
     */

    @Override
    public void onCreate() {
        super.onCreate();

        // Create a LocalBroadcastManager for the Service to send Intents
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel storage work still in progress, unless the Playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            // Save work is exempt so a file being written is allowed to complete.
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
            }
        }

        // Expansion is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call stopSelf().
     *
     * @param intent The value passed to
     *      {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before the filename is checked so isLoading() reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The one-day default applies only when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);      // Expire records older than 1 day

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation takes priority over any loaded result, and a cancelled expander
                    // also counts.
                    if (cancelled ||
                            (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Send broadcast indicating Playlist has been loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set current playlist before sending broadcast so receivers get the right one
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                    } else {
                        // Broadcast an Intent to notify listeners the
                        // Playlist was not loaded from storage.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, e.g. STALE or
                        // NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // If there was an error, broadcast a message
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Reached when the filename is null or empty.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // All Expanded Playlists are based off the current Playlist
                Playlist sourcePlaylist = currentPlaylist;

                // Expansion always starts from a loaded playlist; without one there is nothing to
                // expand.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String sourcePlaylistId = null;

                Playlist expandedPlaylist = null;

                String filename = null;
                boolean saveAfterExpanding = false;

                // Load the id of the current playlist so we can notify the caller if we fail
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                }

                // Read the string-array resource ids contained in the Intent
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each resource extra must hold a valid string-array ID. The default 0 is not one,
                // and getStringArray() throws Resources.NotFoundException for it.
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // A null filename passes the empty-string test below; savePlaylist() then rejects
                // it with ERROR_SAVING.
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Validate the filename because we may need to save it later
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }

                // Set by onStartCommand() when a CANCEL arrived, before this Intent was handled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (sourcePlaylist != null) ? sourcePlaylist.id : null);
                    return;

                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // A new expander per request, so onStartCommand() and onDestroy() cancel
                        // the current one.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                        if (expander != null) {

                            // Get the Resource arrays of different types
                            String files[] = resources.getStringArray(filesResourceId);
                            String titles[] = resources.getStringArray(titlesResourceId);
                            String descriptions[] = resources.getStringArray(descriptionsResourceId);
                            String trackTypes[] = resources.getStringArray(trackTypesResourceId);

                            // Copy the source Playlist's state into the expander
                            expander.lastPlayed = sourcePlaylist.lastPlayed;
                            expander.lastUpdated = sourcePlaylist.lastUpdated;
                            expander.position = sourcePlaylist.position;
                            expander.settings = sourcePlaylist.settings;

                            // Fire off the expansion and keep the result in memory
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .expand();
                        }
                    }
                }

                // Checked after expand() because a CANCEL can arrive on the main thread while
                // expansion runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);

                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set current playlist before sending broadcast so receivers get the right one
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs after the EXPANDED broadcast, so the status moves EXPANDED,
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // onStartCommand() has already set the cancel flags and stopped
                // this Service, so there's nothing to do here
            }
        }
    }

    /**
     * Flag an in-progress operation for cancellation before the Intents are handled in line.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the Intent is queued, so a CANCEL takes effect at
        // once rather than after queued work.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Cancel storage and expansion
                cancelled = true;

                if (storage != null) {
                    // Unlike onDestroy(), this cancels storage even while a save is running.
                    storage.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy(), which cancels any pending or running
                // work.
                stopSelf();
            }
        }

        // The base call queues the Intent for onHandleIntent(), which does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
