/*
 * Playlist holds a playlist's fields and its tracks. FileTask stores one in, or reads one from, a
 * binary file with Data streams, and its read order must mirror its write order field for field.
 * Expander builds one from parallel resource arrays. Both track progress with FileTask.State, held
 * in volatile fields, so a cancel set by another thread is seen by the thread doing the work.
 */
package com.dalridex.titanic.ringtones.offline;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, as the playlist managers load, expand and save it.
 */
final class Playlist {

    final String id;
    final String title;
    String description;
    String author;
    String category;
    String version;
    /**
     * The list reference is final but its contents are not; load and build fill it after
     * construction.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Saves a playlist to, or reads one from, an app-private file: the save time in milliseconds,
     * the playlist's fields, then its tracks. Another thread may set state to CANCELLED at any time;
     * no later step overwrites that.
     */
    static final class FileTask {

        /**
         * Normal order: NEW, then STARTED after open, RUNNING, then DONE or FAILED. CANCELLED is
         * final because moveTo never leaves it.
         */
        enum State { NEW, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.NEW;
        /**
         * Valid only after open succeeds.
         */
        long timestamp;

        private final Playlist playlist;
        /**
         * Null until open succeeds; load returns null without it.
         */
        private DataInputStream in;

        FileTask() {
            this(null);
        }

        FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isStarted() {
            return state == State.STARTED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the whole file, so nothing stays open when the caller stops after the timestamp.
         * A missing file throws FileNotFoundException.
         */
        void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            // FileNotFoundException is an IOException, so a missing file also leaves the task
            // FAILED before the exception is rethrown.
            try (InputStream file = context.openFileInput(filename)) {
                in = new DataInputStream(new ByteArrayInputStream(file.readAllBytes()));
                // A file shorter than the eight-byte timestamp throws EOFException and ends
                // FAILED.
                timestamp = in.readLong();
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
            // If the task was cancelled meanwhile, moveTo leaves it CANCELLED.
            moveTo(State.STARTED);
        }

        /**
         * Returns null when the task was cancelled or never opened.
         */
        Playlist load(Context context) throws IOException {
            if (in == null || !moveTo(State.RUNNING)) {
                return null;
            }
            try {
                // The reads follow save's order: id, title, description, author, category,
                // version, the track count, then title, path, description and type for each track,
                // the same order as AudioItem's constructor.
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.description = in.readUTF();
                loaded.author = in.readUTF();
                loaded.category = in.readUTF();
                loaded.version = in.readUTF();
                // With a count of 2, eight more strings are read. A count of zero or less reads no
                // tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    // Cancel is checked before each track, so a read cancelled partway drops the
                    // partial playlist.
                    if (isCancelled()) {
                        return null;
                    }
                    loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // A cancel after the last track still yields null.
                return moveTo(State.DONE) ? loaded : null;
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        void save(Context context, String filename) throws IOException {
            moveTo(State.RUNNING);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // The save time comes first because open reads it before anything else.
                out.writeLong(System.currentTimeMillis());
                for (String field : new String[] { playlist.id, playlist.title, playlist.description, playlist.author, playlist.category, playlist.version }) {
                    // Null fields are written as "", so they load back as "" rather than null.
                    out.writeUTF(field == null ? "" : field);
                }
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes, which leaves the task FAILED.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    for (String field : new String[] { track.title, track.path, track.description, track.type }) {
                        out.writeUTF(field == null ? "" : field);
                    }
                }
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
            moveTo(State.DONE);
        }

        /**
         * The false return tells the caller its step was not recorded because the task was
         * cancelled.
         */
        private boolean moveTo(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }

    /**
     * Builds a playlist from a base playlist's fields and the tracks of four parallel arrays.
     * cancel() may be called from another thread while tracks are added.
     */
    static final class Expander {

        final String id;
        final String title;
        String description;
        String author;
        String category;
        String version;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Starts at STARTED, not NEW, since there is no file to open.
         */
        private volatile FileTask.State state = FileTask.State.STARTED;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The other three arrays must be at least as long as files, or indexing them throws
         * ArrayIndexOutOfBoundsException.
         */
        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = FileTask.State.RUNNING;
            }
            // Cancel is checked before each track, so stopping leaves a partial list that build
            // then refuses.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            // Tracks are copied into the new playlist's own list, so later addTracks calls do not
            // change it.
            playlist.tracks.addAll(tracks);
            state = FileTask.State.DONE;
            return playlist;
        }

        void cancel() {
            // Set unconditionally, even after DONE, and no other method leaves CANCELLED.
            state = FileTask.State.CANCELLED;
        }

        boolean isCancelled() {
            return state == FileTask.State.CANCELLED;
        }

        boolean isStarted() {
            return state == FileTask.State.STARTED;
        }

        boolean isRunning() {
            return state == FileTask.State.RUNNING;
        }
    }
}
