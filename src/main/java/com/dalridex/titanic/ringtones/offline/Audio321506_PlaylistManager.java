/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread, while CANCEL is acted on at once in onStartCommand on the main thread.
 * Progress is recorded as a PlaylistStatus, both in the volatile status field and in private
 * SharedPreferences, so the static helpers can report it to other components. The playlist lives
 * in the static currentPlaylist: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so
 * EXPAND needs a prior LOAD or setPlaylist. Results go out as CATEGORY_DEFAULT broadcasts: a
 * success action per operation, PLAYLIST_NOT_LOADED, or a shared ERROR action.
 */
package com.dalridex.titanic.ringtones.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio321506_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and outlives a destroyed service for as long as
     * the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written; the STATUS extra of outgoing broadcasts is read
     * from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns this while onStartCommand and onDestroy read it
     * on the main thread to cancel it.
     */
    private volatile Playlist.FileTask fileTask;
    private volatile Playlist.Expander expander;
    /**
     * Set on CANCEL and never cleared in this class, so once set it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    public Audio321506_PlaylistManager() {
        super("Audio321506_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name. The preferences name
     * must match the one writeStatus uses.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusName);
        }
        else {
            return PlaylistStatus.UNKNOWN;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is handled here because onStartCommand runs immediately on the main thread,
            // while onHandleIntent would only see it after the current job finishes.
            if ("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (fileTask != null) {
                    // Sets the task's state directly; onHandleIntent and loadPlaylist notice it
                    // through isCancelled once the running call returns.
                    fileTask.state = Playlist.FileTask.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests the service to stop, which leads to onDestroy cancelling whatever is
                // still running.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // A task running while the status is SAVING is left alone, so destroying the service does
        // not mark a save cancelled.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isStarted() || fileTask.isRunning())) {
            fileTask.state = Playlist.FileTask.State.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.action.LOAD".equals(action)) {
                // LOAD ACTION
                writeStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.FILENAME");
                // Default age limit is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loadPlaylist returns, so a cancel that arrived during loading
                // discards the result even when a playlist was read.
                if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
                    writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcastIntent.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Carries the status loadPlaylist last wrote, such as NOT_FOUND or STALE, so
                    // receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND ACTION
                writeStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared playlist, so a setPlaylist call elsewhere cannot change
                // the source halfway through expanding.
                final Playlist unexpandedPlaylist = currentPlaylist;
                String unexpandedPlaylistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;

                if (unexpandedPlaylist == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                unexpandedPlaylistId = unexpandedPlaylist.id;
                // All four IDs must name string-array resources: Resources.getStringArray throws
                // Resources.NotFoundException for an ID that does not resolve, such as the 0
                // default.
                filesResId = intent.getIntExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so the flag can be true;
                // savePlaylist then rejects the null name and records ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // A failed expansion leaves expandedPlaylist null and falls through to the checks below
                if (cancelled) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so a CANCEL or onDestroy can reach it while
                        // addTracks and build run.
                        expander = new Playlist.Expander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (expander != null) {
                            String filementry[] = resources.getStringArray(filesResId);
                            String titleentry[] = resources.getStringArray(titlesResId);
                            String descriptionentry[] = resources.getStringArray(descriptionsResId);
                            String trackTypeentry[] = resources.getStringArray(trackTypesResId);

                            // Copies the source playlist's metadata so the expanded playlist keeps
                            // it alongside the new tracks.
                            expander.description = unexpandedPlaylist.description;
                            expander.author = unexpandedPlaylist.author;
                            expander.category = unexpandedPlaylist.category;
                            expander.version = unexpandedPlaylist.version;
                            expandedPlaylist = expander.addTracks(filementry, titleentry, descriptionentry, trackTypeentry).build();
                        }
                    }
                }

                // Catches a cancel that happened while tracks were being added or built.
                if (expander != null && expander.isCancelled()) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }


                if (expandedPlaylist != null) {
                    writeStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before sendBroadcast, so a receiver that calls getPlaylist on
                        // PLAYLIST_EXPANDED gets the expanded playlist.
                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // Runs in the same worker call after the EXPANDED broadcast; savePlaylist
                        // then overwrites EXPANDED with SAVING and SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }

                }
                else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }
            }
            else if ("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE ACTION
                writeStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds; a null playlist or filename ends as
                // ERROR_SAVING with an ERROR broadcast.
                savePlaylist(Audio321506_PlaylistManager.getPlaylist(), filename);
            }
            else if ("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL ACTION ... Handled in 'onStartCommand'
            }
        }

    }

    /**
     * Reads the persisted status, so this reflects the last value written, even one left over from
     * an earlier run of the process.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Kept in the field so cancel requests from the main thread can mark the open task.
        if ((fileTask = new Playlist.FileTask()) == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // Taken before opening, so the age is measured from when this load started.
            long currentTimeMillis = System.currentTimeMillis();
            fileTask.open(this, filename);

            if (fileTask.isCancelled() || fileTask.isFailed()) {
                // The caller records a cancel.
                if (fileTask.isFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms old
            // exceeds it and yields STALE with no playlist. A timestamp in the future gives a
            // negative age and is also STALE; a limit of zero or less turns the check off.
            long loadAgeMillisecs = currentTimeMillis - fileTask.timestamp;
            if (maxAgeMillisecs > 0 && (loadAgeMillisecs < 0 || loadAgeMillisecs > maxAgeMillisecs)) {
                writeStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = fileTask.load(this);

            writeStatus(PlaylistStatus.FRESH);
        }
        catch (FileNotFoundException e) {
            writeStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Written again because EXPAND also calls this; onDestroy relies on SAVING to leave the
        // save task running.
        writeStatus(PlaylistStatus.SAVING);

        // Replaces any task left from loading, so later cancels and the onDestroy check apply to
        // the save.
        if ((fileTask = new Playlist.FileTask(playlist)) == null) {
            return;
        }
        try {
            fileTask.save(this, filename);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Written before the broadcast goes out, so a receiver that calls getStatus already
            // sees SAVED.
            writeStatus(PlaylistStatus.SAVED);

            broadcastIntent.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.FILENAME", filename);

            sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first so broadcasts carry the new value, then commit writes the preference
     * synchronously, making the value visible to getStatus as soon as this returns.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    /**
     * The STATUS extra comes from the field, so callers write the error status first; filename and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }


}
