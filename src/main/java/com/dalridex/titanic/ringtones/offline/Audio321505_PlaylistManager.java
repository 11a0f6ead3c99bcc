/*
 * Background IntentService with three jobs: it loads a saved playlist from a file after checking
 * the file's age, expands the in-memory playlist with tracks taken from four string-array
 * resources, and saves a playlist to a file, reporting each outcome as a broadcast. LOAD, EXPAND
 * and SAVE requests run one at a time on the worker thread in onHandleIntent, while CANCEL is
 * acted on at once in onStartCommand on the main thread, which sets a flag and cancels whichever
 * FileTask or Expander is in progress. Every status change goes both to a volatile field and to
 * private SharedPreferences, so getStatus and its helpers let other components poll progress with
 * only a Context. The playlist itself is shared through the static currentPlaylist, which LOAD and
 * EXPAND replace on success and SAVE reads.
 */
package com.dalridex.titanic.ringtones.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio321505_PlaylistManager extends IntentService {

    /**
     * Preferences file and key holding the last status as its enum name; setStatus writes them and
     * getStatus reads them.
     */
    private static final String STATUS_PREFS_NAME = "com.dalridex.titanic.ringtones.offline.Audio321505.PlaylistManager";
    private static final String STATUS_PREFS_KEY_STATUS = "STATUS";

    /**
     * Actions accepted in requests; onHandleIntent ignores any other action.
     */
    public static final String ACTION_LOAD = "com.dalridex.titanic.ringtones.offline.Audio321505.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dalridex.titanic.ringtones.offline.Audio321505.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dalridex.titanic.ringtones.offline.Audio321505.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dalridex.titanic.ringtones.offline.Audio321505.PlaylistManager.action.CANCEL";

    /**
     * FILENAME is used both in requests and in broadcasts; STATUS and PLAYLIST_ID are only put on
     * outgoing broadcasts, the four RES_ID extras and SAVE_AFTER_EXPANDING are only read by
     * EXPAND, and MAX_AGE_MILLISECS only by LOAD.
     */
    public static final String EXTRA_FILENAME = "com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Each broadcast is sent with CATEGORY_DEFAULT and no package set, so any receiver whose
     * filter matches the action gets it.
     */
    public static final String BROADCAST_ERROR = "com.dalridex.titanic.ringtones.offline.Audio321505.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dalridex.titanic.ringtones.offline.Audio321505.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalridex.titanic.ringtones.offline.Audio321505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalridex.titanic.ringtones.offline.Audio321505.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dalridex.titanic.ringtones.offline.Audio321505.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static, so the playlist lives on in the process after the service instance stops; it is
     * written by successful LOAD and EXPAND requests and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy and onStartCommand read or write these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    /**
     * The FileTask and Expander of the current or latest operation, kept so a cancel request or
     * onDestroy can reach them; each load or save replaces playlistStorage and each expand
     * replaces playlistExpander.
     */
    private volatile Playlist.FileTask playlistStorage;
    private volatile Playlist.Expander playlistExpander;

    public Audio321505_PlaylistManager() {
        super("Audio321505_PlaylistManager");
    } // IntentService constructor

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any Context
     * without a reference to the service; it returns UNKNOWN when nothing has been stored yet, and
     * valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(STATUS_PREFS_KEY_STATUS)) {
            String s = statusPrefs.getString(STATUS_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(s);
        }

        return retVal;

    } // method getStatus

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    } // method isExpanding

    /**
     * EXPANDING counts as loading too, so this stays true through both steps.
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    } // method isLoading

    /**
     * EXPANDING is included because an expand with SAVE_AFTER_EXPANDING goes on to save on the
     * same thread.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    } // method isSavingOrExpanding

    @Override
    public void onCreate() {

        super.onCreate();

    } // method onCreate -----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {

        // Make sure background threads don't keep running.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isStarted() || playlistStorage.isRunning())) {
            // Skipped while status is SAVING, so a save under way is not cut short; otherwise the
            // load task's state is set to CANCELLED.
            playlistStorage.state = Playlist.FileTask.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();

    } // method onDestroy ---------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * LOAD, EXPAND and SAVE each set a starting status first, so getStatus callers can see the
     * work has begun before any broadcast arrives.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // This occurs on a separate "worker" thread

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The age limit defaults to 86400000 ms, one day; loadPlaylist treats zero or a
                // negative value as no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty name fails at once with ERROR_LOADING; for a null name the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {

                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);

                    // Any cancel wins over the result, even a playlist that loaded, and
                    // currentPlaylist is then left unchanged; a cancelled expander left over from
                    // an earlier EXPAND on this instance also counts.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null) {

                        // Load success
                        if (p != null) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success, so a failed load keeps the previous
                            // playlist; the status stays FRESH as loadPlaylist left it.
                            currentPlaylist = p;
                            doneIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(doneIntent);
                        }

                    } // loaded OK
                    else {
                        // Not loaded -- missing, out of date or unreadable
                        Intent didntLoadIntent = new Intent();
                        didntLoadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        didntLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers the reason: NOT_FOUND, STALE, ERROR_LOADING,
                        // or FRESH when the file was current but load returned null.
                        didntLoadIntent.putExtra(EXTRA_STATUS, status.name());
                        didntLoadIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(didntLoadIntent);
                    } // didn't load

                } // valid filename

            } // action LOAD
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever playlist is current, normally one set by an earlier LOAD or by
                // setCurrentPlaylist; if there is none, the request ends with ERROR_EXPANDING and
                // a broadcast with no extras.
                Playlist playlist = currentPlaylist;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } // without a playlist, can't do anything
                else {

                    String expandedId = playlist.id;
                    // All four ids must be supplied; a missing one defaults to 0, for which
                    // getStringArray throws Resources.NotFoundException, and that exception is not
                    // caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving is then attempted and rejected
                    // by savePlaylist with ERROR_SAVING after the expand broadcast has already
                    // gone out.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    // A cancel that arrived before expansion started returns without building
                    // anything, leaving the status at CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();

                        if  (resources != null)
                        {
                            // Stored in the field before building, so onStartCommand or onDestroy
                            // can cancel it while it builds.
                            playlistExpander = new Playlist.Expander(playlist.id, playlist.title);

                            if (playlistExpander != null) {

                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                // Copy the base playlist's settings into the expander.
                                playlistExpander.version = playlist.version;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;

                                // The four arrays are passed in files, titles, descriptions, types
                                // order; if build returns null, the request ends with
                                // ERROR_EXPANDING below.
                                expanded = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();

                            } // expanderInstantiated OK

                        } // resources OK

                    } // non-null playlist

                    // Cancellation is checked before success, so a build that finished after
                    // cancel() still reports CANCELLED_EXPANDING and currentPlaylist keeps the
                    // base playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedId);
                    } // expanding cancelled
                    else if (expanded != null)  // expanding succeeded
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the base one before any save, so this
                            // save and any later SAVE write the expanded version.
                            currentPlaylist = expanded;
                            doneIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(doneIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // Runs on this same worker thread, moving the status from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } // successfully expanded playlist
                    else // error processing playlist
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedId);
                    }

                } // non-null base playlist

            } // action EXPAND
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever is current; a null playlist or a null or empty filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } // action SAVE
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand(). No action needed here.
            } // action CANCEL

        } // non-null intent


    } // method onHandleIntent ------------------------------------------------------------------------------------------------------------------------------------


    /**
     * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
     * which is how CANCEL can reach work already running; the CANCEL intent is still queued
     * afterwards and does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The flag is read by LOAD and EXPAND between their steps; setting the task state
                // and calling the expander's cancel() are aimed at work already under way.
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.FileTask.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Leads to onDestroy, which repeats the cancels for a task or expander still
                // started or running, except for the task while a save is in progress.
                stopSelf();
            } // action CANCEL
        } // non-null intent

        return super.onStartCommand(intent, flags, startId);

    } // method onStartCommand -----------------------------------------------------------------------------------------------------------------------


    /**
     * Opens the file through a new FileTask and reads its timestamp, then returns the playlist
     * only if the file is within maxAgeMillisecs. Every other outcome returns null with the reason
     * left in status, except a cancel, where the status is left for the caller to set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist retVal = null;

        playlistStorage = new Playlist.FileTask();

        if (playlistStorage != null) {
            try {
                long now = System.currentTimeMillis(); // number of milliseconds between Coordinated Universal Time (UTC) (formerly Greenwich Mean Time (GMT)) and midnight January 1, 1970 UTC
                playlistStorage.open(Audio321505_PlaylistManager.this, filename);

                if (playlistStorage.isCancelled() || playlistStorage.isFailed()) {
                    ; // leave retVal null
                    if (playlistStorage.isFailed()) { // the caller records a cancel
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } // cancelled or failed
                else {

                    // No exception. i.e. a playlist with name like this one does exist.

                    long age = now - playlistStorage.timestamp;

                    // Example: with a limit of 86400000 and a file saved 90000000 ms ago, age
                    // exceeds the limit, giving STALE; a negative age, meaning a timestamp in the
                    // future, is treated as stale as well.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {

                        setStatus(PlaylistStatus.STALE);
                    } // expired
                    else {
                        retVal = playlistStorage.load(Audio321505_PlaylistManager.this);

                        // FRESH is set even if load returns null; the caller then sends
                        // PLAYLIST_NOT_LOADED with status FRESH.
                        setStatus(PlaylistStatus.FRESH);
                    } // not expired
                }

            } // handled
            catch (FileNotFoundException e) {
                // No saved playlist with this name.
                setStatus(PlaylistStatus.NOT_FOUND);
            } // handled
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // handled
        } // playlistStorage successfully instantiated

        return retVal;

    } // method loadPlaylist

    /**
     * Writes the playlist through a new FileTask built from it and broadcasts PLAYLIST_SAVED with
     * the filename on success; a null playlist, a null or empty filename, or an IOException ends
     * in ERROR_SAVING and BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            // Set again here because EXPAND reaches this method with the status at EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStorage points a later cancel at this save, though onDestroy
            // leaves it running while the status is SAVING.
            playlistStorage = new Playlist.FileTask(playlist);

            if (playlistStorage != null) {
                try {
                    playlistStorage.save(Audio321505_PlaylistManager.this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(saveIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            } // playlistStorage has been successfully initialized
        } // playlist isn't null
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    } // method savePlaylist

    /**
     * commit() writes synchronously, so the new status is stored before the broadcast that
     * follows, and a receiver calling getStatus sees it.
     */
    private void setStatus(PlaylistStatus s) {

        status = s;
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

        if (statusPrefs != null) {
            SharedPreferences.Editor prefsEditor = statusPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREFS_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }

    } // method setStatus

    /**
     * Takes the status from the field, so setStatus must be called first, as every caller here
     * does; a null filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errIntent);

    } // method broadcastError


} // class Audio321505_PlaylistManager
