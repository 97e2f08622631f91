package com.evvolix.relacion.aslam;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks, kept as four lists of one length (a track's file,
 * title, description and type stand at the same index).
 */
public class Playlist {
    String id;
    String title;
    String description;
    String imageUrl;
    String author;
    String website;
    String tags;
    List<String> files = new ArrayList<>();
    List<String> titles = new ArrayList<>();
    List<String> descriptions = new ArrayList<>();
    List<String> trackTypes = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The only place tracks are added, keeping the four lists the same length.
     */
    private void addTrack(String file, String title, String description, String trackType) {
        files.add(file);
        titles.add(title);
        descriptions.add(description);
        trackTypes.add(trackType);
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // Decoded once at the end, so a multi-byte character split across two buffers stays whole.
        return bytes.toString("UTF-8");
    }

    /**
     * Reads and writes a playlist in the app's file of the given name, in a plain JSON form.
     * Create it empty to load, or with the playlist to save.
     */
    static class PlaylistFile {
        enum LoadState { PENDING, LOADING, SAVING, LOADED, SAVED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load or save.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * The modification time of the file loaded, in milliseconds.
         */
        long lastModified;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return state == LoadState.LOADING;
        }

        boolean isSaving() {
            return state == LoadState.SAVING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Moves to the next state unless the work was cancelled, which stays.
         */
        private synchronized boolean moveTo(LoadState next) {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Throws FileNotFoundException for a missing file, and IOException for one that can't be
         * read or parsed; either leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // Cancelled before starting: returns quietly, with no exception and the state left
            // CANCELLED.
            if (!moveTo(LoadState.LOADING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                Playlist read = fromJson(new JSONObject(readText(in)));
                // Cancelled while reading: the parsed playlist is dropped and lastModified is not
                // set.
                if (moveTo(LoadState.LOADED)) {
                    playlist = read;
                    lastModified = context.getFileStreamPath(filename).lastModified();
                }
            } catch (IOException | JSONException e) {
                moveTo(LoadState.FAILED);
                // JSON errors are wrapped, so callers handle a single exception type.
                // FileNotFoundException passes through as it is.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            if (!moveTo(LoadState.SAVING)) {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // UTF-8, matching readText on load.
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                moveTo(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Reached only after a full write. If cancelled meanwhile, the file is written but the
            // state stays CANCELLED.
            moveTo(LoadState.SAVED);
        }

        /**
         * The playlist that was loaded, or given to save.
         */
        Playlist toPlaylist(Context context) {
            // Null from the empty constructor until a load reaches LOADED.
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            // Needs all four track lists to be at least as long as files.
            for (int i = 0; i < playlist.files.size(); i++) {
                tracks.put(new JSONObject()
                        .put("file", playlist.files.get(i))
                        .put("title", playlist.titles.get(i))
                        .put("description", playlist.descriptions.get(i))
                        .put("trackType", playlist.trackTypes.get(i)));
            }
            // Putting a null value leaves the key out, and fromJson reads an absent key back as
            // null. A null author therefore survives a save and a load.
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("imageUrl", playlist.imageUrl)
                    .put("author", playlist.author)
                    .put("website", playlist.website)
                    .put("tags", playlist.tags)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.author = json.optString("author", null);
            playlist.website = json.optString("website", null);
            playlist.tags = json.optString("tags", null);
            // The tracks array is required; without it the load fails.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // optString with no default gives "" for an absent key. A track field missing from
                // the file, or saved as null, therefore loads as empty.
                playlist.addTrack(track.optString("file"), track.optString("title"),
                        track.optString("description"), track.optString("trackType"));
            }
            return playlist;
        }
    }

    /**
     * Builds a new playlist from the metadata and tracks it is seeded with, and the tracks added
     * to it. The seed lists are copied, not changed.
     */
    static class PlaylistExpander {
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        private volatile State state = State.PENDING;
        private final Playlist added;
        String description;
        String imageUrl;
        String author;
        String website;
        String tags;
        List<String> filesList = new ArrayList<>();
        List<String> titlesList = new ArrayList<>();
        List<String> descriptionsList = new ArrayList<>();
        List<String> trackTypesList = new ArrayList<>();

        PlaylistExpander(String id, String title) {
            // Holds only the tracks from addTracks, along with the id and title.
            added = new Playlist(id, title);
        }

        private synchronized boolean moveTo(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Appends a track for each entry of files; a missing title, description or type is
         * empty. Stops when cancelled from another thread.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Can run again after finishing; each call appends more tracks.
            if (!moveTo(State.RUNNING)) {
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel stops within one track. Tracks already
                // added stay.
                if (isCancelled()) {
                    return this;
                }
                added.addTrack(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i));
            }
            moveTo(State.FINISHED);
            return this;
        }

        private static String entry(String[] values, int i) {
            // With 3 files and 2 titles, the third track gets the title "".
            return values != null && i < values.length && values[i] != null ? values[i] : "";
        }

        Playlist build() {
            Playlist playlist = new Playlist(added.id, added.title);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.website = website;
            playlist.tags = tags;
            // Seed tracks come first, then the added ones. With 2 seed files and 3 added, files 0
            // and 1 are the seed. Each seed list must match filesList in length.
            playlist.files.addAll(filesList);
            playlist.files.addAll(added.files);
            playlist.titles.addAll(titlesList);
            playlist.titles.addAll(added.titles);
            playlist.descriptions.addAll(descriptionsList);
            playlist.descriptions.addAll(added.descriptions);
            playlist.trackTypes.addAll(trackTypesList);
            playlist.trackTypes.addAll(added.trackTypes);
            return playlist;
        }

        /**
         * Synchronized with moveTo, so a cancel is never overwritten by a state change already
         * under way.
         */
        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isFinished() {
            return state == State.FINISHED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
