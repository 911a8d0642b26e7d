/*
 * Holds a playlist's fields and track list, and moves them in and out of two forms. PlaylistStore
 * writes a playlist to the app's private file as one JSON object with a save timestamp and parses
 * it back. Its volatile state can be set to CANCELLED by another thread to cut a track loop short.
 * PlaylistExpander is itself a Playlist: it collects tracks from four parallel arrays, and build
 * copies everything into a new plain Playlist.
 */
package com.evneria.AlfarizkiDev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist and its tracks. PlaylistStore keeps one in a private file of the app; PlaylistExpander
 * builds one from track arrays.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String author;
    public String source;
    public String artwork;
    public String category;
    public boolean shuffle;
    public boolean repeat;
    public int currentTrack;
    public long currentPosition;
    /**
     * The list object is fixed; only its contents change.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Saves a playlist with its save time as JSON and loads it back. Its state goes from PENDING to
     * RUNNING to DONE or FAILED; CANCELLED, set from another thread, stops a load.
     */
    public static class PlaylistStore {

        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set from another thread is seen by the track loop in load.
         */
        public volatile FileState state = FileState.PENDING;
        public long timestamp;
        /**
         * Set by the constructor or by a finished load; createPlaylist returns it, null until one
         * of them sets it.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file is a FileNotFoundException, content that is not a saved playlist an
         * IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            state = FileState.RUNNING;
            // done stays false on any exception, so finish in finally marks the state FAILED.
            boolean done = false;
            try (InputStream in = context.openFileInput(fileName)) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                // The \A delimiter reads the whole file as one token; an empty file gives an empty
                // string, which JSONObject rejects.
                JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                Playlist loaded = new Playlist();
                // timestamp and tracks are required and throw when missing; every other field is
                // optional, defaulting to null, false or 0.
                timestamp = json.getLong("timestamp");
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.source = json.optString("source", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                loaded.shuffle = json.optBoolean("shuffle");
                loaded.repeat = json.optBoolean("repeat");
                loaded.currentTrack = json.optInt("currentTrack");
                loaded.currentPosition = json.optLong("currentPosition");
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops adding tracks, but the load still completes. Example: a cancel
                // after 3 of 10 tracks leaves a playlist of 3 tracks with the state CANCELLED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // Replaced only after a full parse, so a failed load keeps the earlier playlist.
                playlist = loaded;
                done = true;
            } catch (JSONException e) {
                // Only parse errors are wrapped; a missing file's FileNotFoundException passes
                // through as is.
                throw new IOException(e);
            } finally {
                finish(done);
            }
        }

        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist, from the constructor or a load.
         */
        public void save(Context context, String fileName) throws IOException {
            state = FileState.RUNNING;
            boolean done = false;
            try {
                // The timestamp is updated before writing, even if the write then fails.
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                // org.json drops a key put with a null value, so null fields are left out and
                // load's optString fallback turns them back into null.
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("source", playlist.source)
                        .put("artwork", playlist.artwork)
                        .put("category", playlist.category)
                        .put("shuffle", playlist.shuffle)
                        .put("repeat", playlist.repeat)
                        .put("currentTrack", playlist.currentTrack)
                        .put("currentPosition", playlist.currentPosition)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier content of the file.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(done);
            }
        }

        /**
         * A cancel set meanwhile stays.
         */
        private void finish(boolean done) {
            // Example: a cancel during a load that then completes leaves CANCELLED, not DONE.
            if (state != FileState.CANCELLED) {
                state = done ? FileState.DONE : FileState.FAILED;
            }
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }
    }

    /**
     * Collects the playlist's fields, set by the caller, and its tracks, then builds it. cancel(),
     * from another thread, stops adding tracks.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * Kept apart from any store's state; cancel sets it from another thread.
         */
        private volatile PlaylistStore.FileState state = PlaylistStore.FileState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel set earlier is not overwritten. The loop runs over files, so titles,
            // descriptions and trackTypes need at least as many entries.
            if (!isCancelled()) {
                state = PlaylistStore.FileState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Copies the fields and the track list into a new plain Playlist, so later addTracks calls
         * on this expander do not change it; the AudioItem objects are shared.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.source = source;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.currentTrack = currentTrack;
            playlist.currentPosition = currentPosition;
            playlist.tracks.addAll(tracks);
            // DONE even without a prior addTracks, unless cancelled.
            if (!isCancelled()) {
                state = PlaylistStore.FileState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistStore.FileState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStore.FileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.FileState.CANCELLED;
        }
    }
}
