/*
 * Parameterized Robolectric tests run one set of cases against two playlist manager IntentServices
 * whose static helpers have different names. call() reaches those helpers by reflection, using the
 * names in each parameter row. intent() builds actions and extras under the manager's prefix, and
 * send() runs a full service life cycle on the test thread and returns the last broadcast.
 * status() reads the stored PlaylistStatus, and tests set or clear the in-memory playlist through
 * the row's setter.
 */
package com.dalridex.titanic.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Both playlist managers, driven by their intents; their static helpers differ only in name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys share one prefix across both managers, unlike action and broadcast names, which
     * include the manager's name.
     */
    private static final String EXTRA = "com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row holds the test display name, the manager class, the playlist setter, the
        // playlist getter and the helper that reports loading.
        return Arrays.asList(new Object[][] {
                { "Audio321506", Audio321506_PlaylistManager.class, "setPlaylist", "getPlaylist", "isLoadingOrExpanding" },
                { "Audio321505", Audio321505_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist", "isLoading" } });
    }

    private final String name;
    private final Class<? extends IntentService> manager;
    private final String setter;
    private final String getter;
    private final String loadingHelper;

    public PlaylistManagersTest(String name, Class<? extends IntentService> manager, String setter, String getter, String loadingHelper) {
        this.name = name;
        this.manager = manager;
        this.setter = setter;
        this.getter = getter;
        this.loadingHelper = loadingHelper;
    }

    private Object call(String method, Class<?> type, Object argument) throws Exception {
        // A null type means a method with no parameters; setAccessible allows non-public helpers,
        // and the null target works because they are static.
        Method m = type == null ? manager.getDeclaredMethod(method) : manager.getDeclaredMethod(method, type);
        m.setAccessible(true);
        return type == null ? m.invoke(null) : m.invoke(null, argument);
    }

    private Intent intent(String action, Object... extras) {
        Intent intent = new Intent("com.dalridex.titanic.ringtones.offline." + name + ".PlaylistManager.action." + action);
        // Extras come as key, value pairs, so (FILENAME, a, MAX_AGE_MILLISECS, 5L) gives a String
        // extra and a long extra.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            // The value's class picks the putExtra overload, so a long stays a long; anything not
            // Integer, Long or Boolean is cast to String.
            if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Long) intent.putExtra(key, (Long) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else intent.putExtra(key, (String) value);
        }
        return intent;
    }

    /** Sends the intent as Android would and returns the last broadcast it caused. */
    private Intent send(Intent intent) {
        // create, handleIntent and destroy run in order on the test thread, so the broadcasts
        // exist on return.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        return lastBroadcast();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Broadcasts build up across the test, so the newest is the last entry.
        return sent.get(sent.size() - 1);
    }

    private String broadcast(String result) {
        return "com.dalridex.titanic.ringtones.offline." + name + ".PlaylistManager.broadcast." + result;
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("getStatus", ContextWrapper.class, RuntimeEnvironment.getApplication());
    }

    private Intent expand(String filename) {
        // Expansion reads the four parallel resource arrays and then saves to the given filename.
        return intent("EXPAND", "FILES_RES_ID", R.array.audio321506_files, "TITLES_RES_ID", R.array.audio321506_titles,
                "DESCRIPTIONS_RES_ID", R.array.audio321506_descriptions, "TRACK_TYPES_RES_ID", R.array.audio321506_track_types,
                "FILENAME", filename, "SAVE_AFTER_EXPANDING", true);
    }

    private void setBasePlaylist() throws Exception {
        Playlist base = new Playlist("base", "Base");
        // Author and version are set so the load round trip can check that they are kept.
        base.author = "Author";
        base.version = "3";
        call(setter, Playlist.class, base);
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() throws Exception {
        setBasePlaylist();
        // Expanding broadcasts PLAYLIST_EXPANDED first and PLAYLIST_SAVED last, leaving the status
        // SAVED.
        send(expand("tracks.playlist"));
        assertEquals("base", TestSupport.broadcasts(broadcast("PLAYLIST_EXPANDED")).get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(broadcast("PLAYLIST_SAVED"), lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the playlist forces LOAD to read the file; a successful load leaves the status
        // FRESH.
        call(setter, Playlist.class, null);
        assertEquals(broadcast("PLAYLIST_LOADED"), send(intent("LOAD", "FILENAME", "tracks.playlist")).getAction());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = (Playlist) call(getter, null, null);
        assertEquals("Base", loaded.title);
        assertEquals("Author", loaded.author);
        assertEquals("3", loaded.version);
        assertEquals(2, loaded.tracks.size());
        AudioItem second = loaded.tracks.get(1);
        assertEquals(Arrays.asList("Ringtone Two", "ringtone_two.mp3", "A one-second chord", "audio"),
                Arrays.asList(second.title, second.path, second.description, second.type));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        setBasePlaylist();
        send(intent("SAVE", "FILENAME", "old.playlist"));
        // Sleeping 20 ms and then loading with a 5 ms maximum age makes the saved file stale,
        // which yields NOT_LOADED with STATUS STALE.
        Thread.sleep(20);
        Intent stale = send(intent("LOAD", "FILENAME", "old.playlist", "MAX_AGE_MILLISECS", 5L));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        Intent missing = send(intent("LOAD", "FILENAME", "missing.playlist"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // An empty filename is an ERROR with ERROR_LOADING, not a NOT_LOADED like a missing file.
        Intent unnamed = send(intent("LOAD", "FILENAME", ""));
        assertEquals(broadcast("ERROR"), unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAFilename() throws Exception {
        call(setter, Playlist.class, null);
        // With no playlist in memory, both expanding and saving fail.
        assertEquals("ERROR_EXPANDING", send(expand("x.playlist")).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", send(intent("SAVE", "FILENAME", "x.playlist")).getStringExtra(EXTRA + "STATUS"));

        setBasePlaylist();
        // SAVE without a FILENAME extra fails even with a playlist present.
        Intent unnamed = send(intent("SAVE"));
        assertEquals(broadcast("ERROR"), unnamed.getAction());
        assertEquals("ERROR_SAVING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        setBasePlaylist();
        send(intent("SAVE", "FILENAME", "c.playlist"));

        IntentServiceController<? extends IntentService> loading = Robolectric.buildIntentService(manager, intent("LOAD", "FILENAME", "c.playlist")).create();
        // CANCEL reaches onStartCommand before handleIntent runs the queued LOAD, so that load
        // stops and reports CANCELLED_LOADING.
        loading.get().onStartCommand(intent("CANCEL"), 0, 1);
        loading.handleIntent();
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        IntentServiceController<? extends IntentService> expanding = Robolectric.buildIntentService(manager, expand("c.playlist")).create();
        expanding.get().onStartCommand(intent("CANCEL"), 0, 1);
        expanding.handleIntent();
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        // The tasks themselves stop once cancelled from another thread.
        Playlist.FileTask task = new Playlist.FileTask();
        // open starts the task; once its state is CANCELLED, load returns null.
        task.open(RuntimeEnvironment.getApplication(), "c.playlist");
        assertTrue(task.isStarted());
        task.state = Playlist.FileTask.State.CANCELLED;
        assertNull(task.load(RuntimeEnvironment.getApplication()));

        Playlist.Expander expander = new Playlist.Expander("id", "title");
        // An expander cancelled before build returns null, however many tracks were added.
        expander.cancel();
        assertNull(expander.addTracks(new String[] { "a" }, new String[] { "A" }, new String[] { "" }, new String[] { "" }).build());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() throws Exception {
        // With no status stored, the helpers report UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        ContextWrapper context = RuntimeEnvironment.getApplication();
        for (PlaylistStatus stored : new PlaylistStatus[] { PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED }) {
            // Writes the status name under STATUS in the manager's preferences; commit is
            // synchronous, so the helpers read it at once.
            context.getSharedPreferences("com.dalridex.titanic.ringtones.offline." + name + ".PlaylistManager", 0).edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, status());
            // EXPANDING counts as both loading and saving, LOADING only as loading, SAVING only as
            // saving, and SAVED as neither.
            assertEquals(stored == PlaylistStatus.EXPANDING, call("isExpanding", ContextWrapper.class, context));
            assertEquals(stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING, call(loadingHelper, ContextWrapper.class, context));
            assertEquals(stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING, call("isSavingOrExpanding", ContextWrapper.class, context));
        }
        // The loop ends with SAVED stored, so isExpanding is false.
        assertFalse((Boolean) call("isExpanding", ContextWrapper.class, context));
    }
}
