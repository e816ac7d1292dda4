package com.soltarix.vgz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title, current track, cache time, file name, cache policy and tracks. It is
 * kept as JSON among the app's private files.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final int currentTrack;
    public final long cacheTime;
    public final String fileName;
    public final int cachePolicy;
    public final List<Track> tracks;

    /**
     * One track of a playlist.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String title, int currentTrack, long cacheTime, String fileName,
                     int cachePolicy, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.currentTrack = currentTrack;
        this.cacheTime = cacheTime;
        this.fileName = fileName;
        this.cachePolicy = cachePolicy;
        // The list is copied and wrapped, so later changes to the passed list, such as the
        // expander's, never reach this playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Makes the playlist that the loader read; the context and flags add nothing to it.
     */
    Playlist(PlaylistLoader loader, Context context, byte flags) {
        // This needs a loader whose playlist is set: one that completed a load, or one built with
        // a playlist.
        this(loader.playlist.id, loader.playlist.title, loader.playlist.currentTrack,
                loader.playlist.cacheTime, loader.playlist.fileName, loader.playlist.cachePolicy,
                loader.playlist.tracks);
    }

    /**
     * Reads and writes playlists among the app's private files.
     */
    public static class PlaylistLoader {
        /**
         * SAVED is set by save. FAILED is set only for a missing file or a JSON error.
         */
        public enum LoadState { PENDING, RUNNING, LOADED, SAVED, CANCELLED, FAILED }

        // Set from the main thread to cancel a load running on a worker thread
        public volatile LoadState state = LoadState.PENDING;
        // When the loaded file was last written
        public long loadTime;
        // The playlist read or to be written
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the playlist file, unless the load is cancelled first or while it reads the tracks.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException           when it can't be read as a playlist
         */
        public void load(Context context, String fileName) throws IOException {
            // A load cancelled before it starts returns quietly, leaving the state and playlist as
            // they were.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            File file = context.getFileStreamPath(fileName);
            // A directory counts as missing too.
            if (!file.isFile()) {
                state = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // The whole file is read at once, and its length is cast to int.
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                JSONArray array = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // A cancel here returns without an exception and keeps the earlier playlist
                    // and loadTime, so callers must check isCancelled.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = array.getJSONObject(i);
                    // A missing key reads as null.
                    tracks.add(new Track(track.optString("file", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                // A value that was null when saved has no key
                playlist = new Playlist(json.optString("id", null), json.optString("title", null),
                        json.optInt("currentTrack"), json.optLong("cacheTime"),
                        json.optString("fileName", null), json.optInt("cachePolicy"), tracks);
            } catch (JSONException e) {
                // Only a JSON error sets FAILED. An IOException from the read passes out with the
                // state still RUNNING.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            // This is the file's modification time, not the time it was read; PlaylistManager
            // measures the age from it.
            loadTime = file.lastModified();
            // A cancel after the read keeps CANCELLED even though the playlist is already set.
            if (!isCancelled()) {
                state = LoadState.LOADED;
            }
        }

        /**
         * Writes the playlist to the file.
         *
         * @throws IOException when it can't be written
         */
        public void save(Context context, String fileName) throws IOException {
            // save checks for no cancel and overwrites any earlier state.
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    // put with a null value leaves the key out.
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("id", playlist.id)
                        .put("title", playlist.title).put("currentTrack", playlist.currentTrack)
                        .put("cacheTime", playlist.cacheTime).put("fileName", playlist.fileName)
                        .put("cachePolicy", playlist.cachePolicy).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            state = LoadState.SAVED;
        }
    }

    /**
     * Makes a playlist with a track for each entry of the given arrays.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

        // Set from the main thread to cancel an expansion running on a worker thread
        public volatile ExpandState state = ExpandState.PENDING;
        public int currentTrack;
        public long cacheTime;
        public String fileName;
        public int cachePolicy;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds one track per entry of the arrays, stopping if the expansion is cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // A cancel before expand keeps CANCELLED and adds no tracks.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            // files sets the count. The other arrays must be at least as long, or indexing throws.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Tracks accumulate across calls to expand.
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        /**
         * Returns the expanded playlist.
         */
        public Playlist build() {
            // After a cancel, this holds only the tracks added so far.
            return new Playlist(id, title, currentTrack, cacheTime, fileName, cachePolicy, tracks);
        }
    }
}
