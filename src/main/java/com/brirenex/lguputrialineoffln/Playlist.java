/*
 * Models a playlist as fixed fields and a copied track list, built three ways: from a loaded
 * Store, by Store.load parsing an app file, or by Expander from parallel resource arrays. Store
 * and Expander each keep a volatile state that another thread may set to CANCELLED. Their loops
 * check it between steps and leave it CANCELLED rather than DONE. Store.save writes the JSON shape
 * that load reads back, with a fresh timestamp.
 */
package com.brirenex.lguputrialineoffln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Una playlist: i suoi dati e le sue tracce. Su file e' un oggetto JSON con i campi della playlist,
 * il momento del salvataggio ("timestamp") e le tracce ("tracks").
 */
public class Playlist {

    final String id;
    final String name;
    final String folder;
    final String language;
    final String category;
    final int version;
    final List<Track> tracks;

    static class Track {

        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String name, String folder, String language, String category,
                     int version, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.language = language;
        this.category = category;
        this.version = version;
        // The list is copied, so later changes to the caller's list, such as an Expander adding
        // tracks, do not reach this playlist.
        this.tracks = new ArrayList<>(tracks);
    }

    /**
     * La playlist letta da uno Store caricato.
     */
    Playlist(Store store, Context context) {
        this(store.playlist.id, store.playlist.name, store.playlist.folder, store.playlist.language,
                store.playlist.category, store.playlist.version, store.playlist.tracks);
    }

    /**
     * Legge e scrive una playlist nei file dell'app. Un caricamento si ferma quando un altro thread
     * porta state a CANCELLED.
     */
    static class Store {

        enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Written by the working thread and by whoever cancels; Store has no cancel method, so
         * cancelling means setting this field directly.
         */
        volatile State state = State.PENDING;

        // Il momento in cui il file e' stato salvato.
        long timestamp;

        private Playlist playlist;

        Store() {
        }

        Store(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException and other I/O errors IOException; a file that
         * is not a playlist leaves state FAILED.
         */
        void load(Context context, String fileName) throws IOException {
            // openFileInput runs before the cancel check, so a missing file throws
            // FileNotFoundException even on a cancelled store.
            Scanner scanner = new Scanner(context.openFileInput(fileName), "UTF-8").useDelimiter("\\A");

            try {
                // A store cancelled before starting stays CANCELLED, with playlist and timestamp
                // unchanged.
                if (isCancelled()) {
                    return;
                }

                state = State.RUNNING;
                String text = scanner.hasNext() ? scanner.next() : "";

                // Scanner hides read errors, so the saved one is rethrown here; state then stays
                // RUNNING.
                if (scanner.ioException() != null) {
                    throw scanner.ioException();
                }

                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    // Cancelling in mid-parse returns before playlist or timestamp are assigned.
                    if (isCancelled()) {
                        return;
                    }

                    JSONObject track = array.getJSONObject(i);
                    // Only file is required: a track without it fails the whole load as FAILED,
                    // while the other fields default to empty strings.
                    tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }

                // A missing timestamp also ends as FAILED, after all tracks have been parsed.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.optString("id"), json.optString("name"),
                        json.optString("folder"), json.optString("language"),
                        json.optString("category"), json.optInt("version"), tracks);

                // A cancel that arrives after parsing still wins: playlist is set, but state stays
                // CANCELLED.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException e) {
                state = State.FAILED;
            } finally {
                scanner.close();
            }
        }

        /**
         * Scrive la playlist nel file, con il momento del salvataggio.
         */
        void save(Context context, String fileName) throws IOException {
            // save never checks for cancellation; the save time goes into the file, so the next
            // load reads it back as timestamp.
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();

            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            try {
                JSONArray tracks = new JSONArray();

                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }

                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("language", playlist.language)
                        .put("category", playlist.category).put("version", playlist.version)
                        .put("tracks", tracks);

                out.write(json.toString().getBytes("UTF-8"));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Costruisce una playlist con una traccia per voce dei quattro array di risorse. L'espansione si
     * ferma tra una traccia e l'altra quando viene annullata.
     */
    static class Expander {

        enum State { PENDING, RUNNING, DONE, CANCELLED }

        volatile State state = State.PENDING;

        final String id;
        final String name;
        String folder;
        String language;
        String category;
        int version;

        private final List<Track> tracks = new ArrayList<>();

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are parallel: entry i of each forms track i, so titles, descriptions and
         * trackTypes must be at least as long as files, or an ArrayIndexOutOfBoundsException
         * follows.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }

            state = State.RUNNING;

            // Tracks accumulate across calls, so a second expand appends to the first; a cancel
            // stops the loop before the next track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }

            if (!isCancelled()) {
                state = State.DONE;
            }

            return this;
        }

        /**
         * Works in any state; a cancelled expander yields a playlist of the tracks added so far.
         */
        Playlist build() {
            return new Playlist(id, name, folder, language, category, version, tracks);
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
