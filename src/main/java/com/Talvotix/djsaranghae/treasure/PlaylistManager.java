/*
 * Runs playlist load, expand and save requests as a background IntentService, one intent at a time
 * on its worker thread, and reports each outcome to the app through local broadcasts. Every step
 * records a PlaylistStatus in a field and also commits it to private SharedPreferences, so the
 * static readStatus helpers can report progress without binding to the service. A load puts its
 * result in the static currentPlaylist. Later expand and save requests read that playlist, and an
 * expand replaces it with the expanded one and can chain a save. Cancel intents are handled in
 * onStartCommand, which flags the in-flight storage or expander while the worker thread is still
 * busy.
 */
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

public class PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file whose PREFS_KEY_STATUS entry holds the last status name
	 * written by saveStatus. getPrefsName exposes it with a trailing dot.
	 */
	private static final String PREFS_NAME =
		"com.example.djsaranghae.treasure.Audioplayer_1602358743_d28154c5d5.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Action strings route intents in onHandleIntent. ACTION_CANCEL is acted on in onStartCommand
	 * instead, because that runs while an earlier intent may still be in progress.
	 */
	private static final String ACTION_LOAD =
		"com.example.djsaranghae.treasure.Audioplayer_1602358743_d28154c5d5.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.example.djsaranghae.treasure.Audioplayer_1602358743_d28154c5d5.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.example.djsaranghae.treasure.Audioplayer_1602358743_d28154c5d5.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.example.djsaranghae.treasure.Audioplayer_1602358743_d28154c5d5.PlaylistManager.action.CANCEL";

	/**
	 * Used both as an incoming request extra and as an extra in the outgoing saved, loaded,
	 * not-loaded and error broadcasts.
	 */
	private static final String EXTRA_FILENAME =
		"com.example.djsaranghae.treasure.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MS =
		"com.example.djsaranghae.treasure.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.example.djsaranghae.treasure.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.example.djsaranghae.treasure.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.example.djsaranghae.treasure.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.example.djsaranghae.treasure.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only for expand requests; it chains savePlaylist with EXTRA_FILENAME once expansion
	 * succeeds.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.example.djsaranghae.treasure.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast event action constants
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.example.djsaranghae.treasure.Audioplayer_1602358743_d28154c5d5.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.example.djsaranghae.treasure.Audioplayer_1602358743_d28154c5d5.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.example.djsaranghae.treasure.Audioplayer_1602358743_d28154c5d5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * NOT_LOADED is sent when a load ends without cancellation but yields no playlist. ERROR is
	 * sent for bad input, cancellation and save failures.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.example.djsaranghae.treasure.Audioplayer_1602358743_d28154c5d5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =
		"com.example.djsaranghae.treasure.Audioplayer_1602358743_d28154c5d5.PlaylistManager.broadcast.ERROR";

	// Broadcast event extra constants
    public static final String EXTRA_STATUS =
		"com.example.djsaranghae.treasure.PlaylistManager.extra.STATUS";
    /**
     * Public so receivers can read these two extras: the status name and the playlist id carried
     * in the broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID =
		"com.example.djsaranghae.treasure.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so a loaded playlist outlives this service instance, which stops itself once its
	 * queue is empty. Expand and save requests depend on a prior load or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Once set, it stays true for the life of this instance.
	 */
	private volatile boolean		cancelled;
	/**
	 * Mirrors the value last written by setStatus. broadcastError and the not-loaded broadcast
	 * copy its name, and onDestroy checks it.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager		broadcastManager;
	/**
	 * The in-flight storage and expander are kept in fields so that onStartCommand and onDestroy
	 * can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistStorage	storage;
	private volatile Playlist.PlaylistExpander	expander;

	public PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super("Audioplayer_1602358743_d28154c5d5_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 disables the age check in loadPlaylist. An intent lacking this extra gets
		// the one-day default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);	// no age limit
		return intent;
	}

	/**
	 * Reads the status stored in the Preferences of the PlaylistManager.
	 * @param context		the context from which to retrieve the Preferences
	 * @return				the status that was read from Preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when the key was never written. A stored string that is not an enum
		// constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Gets the PlaylistManager's name prefix, which is PREFS_NAME followed by a dot.
	 * @return				PREFS_NAME followed by a dot
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * Sets the static Playlist object currentPlaylist to a new value
	 * @param playlist	the new value, which may be null
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the status from the static PlaylistManager's Preferences file, and ascertains whether the
	 * playlist is currently expanding.
	 * 
	 * @param context		the context from which to retrieve a reference to PlaylistManager's Preferences
	 * 
	 * @return				true if the status contained in the Preferences file is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads from disk, so the answer reflects the last committed status, possibly written by
		// an earlier service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether the PlaylistManager is loading or expanding
	 * 
	 * @param context		the context from which to read the PlaylistManager's prefs file
	 * @return				true if the status on disk is any of those stating that the playlist is
	 * 						loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether the PlaylistManager is saving or expanding
	 * 
	 * @param context		the context from which to read the PlaylistManager's prefs file
	 * @return				true if the status on disk is any of those stating that the playlist is
	 * 						saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loads a playlist from storage.
	 * 
	 * @param playlistFilename		the filename of the playlist on disk or storage
	 * @param maxAgeMillis			the playlist is treated as stale if its age exceeds this;
	 * 								0 or less disables the check
	 * @return						the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		// Returns null on cancellation, storage failure, staleness or an exception. Only the
		// success path notifies AudioService.
		Playlist playlist = null;
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				// The time is taken before load(), so the age is measured from when the request
				// started, not including load time.
				long now = System.currentTimeMillis();
				storage.load(this, playlistFilename);
				// On cancellation or failure the status stays LOADING as set by the caller, and
				// null is returned.
				if (storage.isCancelled() || storage.isFailed()) {
					// do nothing
				} else {
					long age = now - storage.timestamp;
					// Example: maxAge 86,400,000 and a file timestamp 86,400,001 ms before now
					// gives STALE. A timestamp in the future (age < 0) is also treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist inputPlaylist, String outputFilename) {
		// A null playlist, or a null or empty filename, is rejected without touching storage. The
		// error broadcast then carries no filename when it is null.
		if (inputPlaylist == null
			|| outputFilename == null
			|| "".equals(outputFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
		} else {
			// While the status is SAVING, onDestroy leaves this storage uncancelled, so a running
			// save is allowed to complete.
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(inputPlaylist);
			if (storage != null) {
				try {
					storage.save(this, outputFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(outputFilename);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(outputFilename, null);
				}
			}
		}
	}
	/**
	 * The field is set before prefs are written, because broadcastError reads this field to fill
	 * EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);

	}
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit() writes synchronously, so the status is on disk before the next step
				// runs on this worker thread.
				editor.commit();
			}
		}
	}
	/**
	 * Callers set the status first, since the broadcast reports whatever the status field holds at
	 * send time.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Lifecycle methods --------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so broadcastManager is ready for every
		// broadcast the handler sends.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Storage is cancelled only outside a save. The expander is cancelled whenever it is
		// pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning())
					storage.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before validation, so readStatus callers see the load as
				// started even if it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the caller omits the extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS,
					DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Any of three cancel signals counts. The expander may be left over from an
					// earlier expand in this instance.
					if (cancelled || (storage != null && storage.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
						// when storage failed.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on currentPlaylist. With no playlist loaded, it ends in
				// ERROR_EXPANDING with neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Callers must supply all four array resource IDs. The default 0 is not a
					// valid resource, and getStringArray throws Resources.NotFoundException for
					// it.
					int expandedFilesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int expandedTitlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int expandedDescriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int expandedTrackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename still reads the extra,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding =
						("".equals(filename))
							? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
					Playlist expandedPlaylist = null;
					// A cancel received before building starts ends this intent here, with no
					// expander created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(
										expandedFilesResId);
									String[] titles = res.getStringArray(
										expandedTitlesResId);
									String[] descr = res.getStringArray(
										expandedDescriptionsResId);
									String[] types = res.getStringArray(
										expandedTrackTypesResId);
									// The playlist's lastPlayed, lastUpdated, position and
									// settings are copied onto the expander before expand() builds
									// the new playlist.
									expander.lastPlayed = playlist.lastPlayed;
									expander.lastUpdated = playlist.lastUpdated;
									expander.position = playlist.position;
									expander.settings = playlist.settings;
									expandedPlaylist = expander
										.addTracks(files, titles, descr,
											types).expand();
								}
							}
						}
					}
					// Checked after expand(), so a cancel that arrived during expansion wins over a
					// built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// The order is: EXPANDED status, then AudioService notification, then
						// currentPlaylist swap and broadcast, then an optional save. A chained
						// save changes the final status to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist records
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, before it is queued. This lets a
		// cancel reach the storage or expander the worker is using right now.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null)
					storage.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which also cancels pending or running work.
				stopSelf();
			}
		}
		// The super call queues every intent, cancel included, for the worker thread. That is why
		// the ACTION_CANCEL branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
