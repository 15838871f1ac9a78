package com.Talvotix.djsaranghae.treasure;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the state of its playback. PlaylistStorage keeps it in a file of the
 * app's files dir; PlaylistExpander makes a new one from string-array resources.
 */
public class Playlist {

    public final String id;
    public final String name;
    public long lastPlayed;
    public long lastUpdated;
    /** Index of the track being played. */
    public int position;
    public String settings;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The state of a load, save or expansion, which another thread may cancel.
     */
    abstract static class CancellableWork {

        public volatile PlaylistStorage.CancelState cancelState = PlaylistStorage.CancelState.PENDING;

        /** Moves PENDING to RUNNING; false when the work has been cancelled. */
        final synchronized boolean start() {
            if (cancelState == PlaylistStorage.CancelState.CANCELLED) {
                return false;
            }
            cancelState = PlaylistStorage.CancelState.RUNNING;
            return true;
        }

        /** Moves RUNNING to FINISHED; a cancel that came meanwhile stays. */
        final synchronized void finish() {
            if (cancelState == PlaylistStorage.CancelState.RUNNING) {
                cancelState = PlaylistStorage.CancelState.FINISHED;
            }
        }

        public final boolean isCancelled() {
            return cancelState == PlaylistStorage.CancelState.CANCELLED;
        }

        public final boolean isPending() {
            return cancelState == PlaylistStorage.CancelState.PENDING;
        }

        public final boolean isRunning() {
            return cancelState == PlaylistStorage.CancelState.RUNNING;
        }
    }

    /**
     * Reads and writes a Playlist as JSON in a file of the app's files dir, with the time it was
     * saved. A load or save that is cancelled before it runs does nothing.
     */
    public static class PlaylistStorage extends CancellableWork {

        public enum CancelState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved as filename. A missing file throws FileNotFoundException, a
         * file that is not a playlist IOException.
         */
        public final void load(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) >= 0) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                loaded.lastPlayed = json.getLong("lastPlayed");
                loaded.lastUpdated = json.getLong("lastUpdated");
                loaded.position = json.getInt("position");
                loaded.settings = json.optString("settings", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("path"),
                            track.optString("title", null));
                    item.description = track.optString("description", null);
                    item.type = track.optString("type", null);
                    item.duration = track.getInt("duration");
                    loaded.tracks.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                finish();
            } catch (JSONException e) {
                cancelState = CancelState.FAILED;
                throw new IOException(filename + " is not a playlist", e);
            } catch (IOException e) {
                cancelState = CancelState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist given to the constructor to filename, stamped with the time now. */
        public final void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("path", item.path)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type)
                            .put("duration", item.duration));
                }
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("lastPlayed", playlist.lastPlayed)
                        .put("lastUpdated", playlist.lastUpdated)
                        .put("position", playlist.position)
                        .put("settings", playlist.settings)
                        .put("tracks", tracks);
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish();
            } catch (JSONException e) {
                cancelState = CancelState.FAILED;
                throw new IOException("Cannot write playlist " + playlist.id, e);
            } catch (IOException e) {
                cancelState = CancelState.FAILED;
                throw e;
            }
        }

        /** The playlist that load read, or null before that. */
        public final Playlist toPlaylist(Context context) {
            return playlist;
        }

        public final boolean isFailed() {
            return cancelState == CancelState.FAILED;
        }
    }

    /**
     * Makes a new Playlist with the id, name and playback state of another from string arrays of
     * files, titles, descriptions and track types. Can be cancelled from another thread.
     */
    public static class PlaylistExpander extends CancellableWork {

        private final String id;
        private final String name;
        public long lastPlayed;
        public long lastUpdated;
        public int position;
        public String settings;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One track a file; a title, description or type that its array lacks is left null.
         */
        public final PlaylistExpander addTracks(String[] files, String[] titles,
                                                String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                AudioItem item = new AudioItem(files[i], i < titles.length ? titles[i] : null);
                item.description = i < descriptions.length ? descriptions[i] : null;
                item.type = i < types.length ? types[i] : null;
                tracks.add(item);
            }
            return this;
        }

        /** The new playlist, or null when cancelled. */
        public final Playlist expand() {
            if (!start()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.lastPlayed = lastPlayed;
            playlist.lastUpdated = lastUpdated;
            playlist.position = position;
            playlist.settings = settings;
            playlist.tracks.addAll(tracks);
            finish();
            return isCancelled() ? null : playlist;
        }

        public final synchronized void cancel() {
            cancelState = PlaylistStorage.CancelState.CANCELLED;
        }
    }
}
