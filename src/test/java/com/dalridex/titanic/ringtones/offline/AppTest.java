/*
 * Robolectric tests that launch the main activity through the package's launcher intent. They
 * check the track list, the playlist file saved on first start and loaded on the next, the details
 * dialog built from a track's tags, and the handling of stream playlist files and unreadable
 * tracks. They also check that the list adapter is released on destroy and that the content
 * provider serves bundled assets. launch() runs the services the activity starts, so the list is
 * filled before a test reads it. The @Before step clears the in-memory playlist, so each launch
 * must load or build one.
 */
package com.dalridex.titanic.ringtones.offline;

import static com.dalridex.titanic.ringtones.offline.TestSupport.runStartedServices;
import static com.dalridex.titanic.ringtones.offline.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Base URI of the asset content provider; appending an asset's file name gives its content
     * URI.
     */
    private static final String ASSETS = "content://com.dalridex.titanic.ringtones.offline.FileAssetProvider/";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noPlaylistInMemory() {
        // Clearing the playlist the manager keeps in memory makes each launch read the saved file
        // or build a new one.
        Audio321506_PlaylistManager.setPlaylist(null);
    }

    static ActivityController<Audio321506> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio321506> controller = Robolectric.buildActivity(Audio321506.class, launcher).setup();
        // setup() only creates, starts and resumes the activity; the services it started run here,
        // so their results are in place on return.
        runStartedServices();
        return controller;
    }

    static List<String> listedTitles(Audio321506 activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        // The RecyclerView makes no child views until it is measured and laid out; only rows that
        // fit in 480 by 800 pixels are read, and each row is expected to be a TextView.
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static String shownDialogMessage() throws Exception {
        // Waits past the please-wait ProgressDialog until the latest dialog is a showing
        // AlertDialog, whose message is then returned.
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndALaterStartLoadsIt() throws Exception {
        assertEquals(Arrays.asList("Ringtone One", "Ringtone Two"), listedTitles(launch().get()));
        // No saved playlist exists on the first start, so the list is built and then written to
        // the files directory.
        assertTrue(new File(app.getFilesDir(), Audio321506.PLAYLIST_FILENAME).exists());

        // Clearing memory again makes the second launch read that file, which leaves the status
        // FRESH.
        Audio321506_PlaylistManager.setPlaylist(null);
        ActivityController<Audio321506> later = launch();
        assertEquals(PlaylistStatus.FRESH, Audio321506_PlaylistManager.getStatus(app));
        assertEquals(Arrays.asList("Ringtone One", "Ringtone Two"), listedTitles(later.get()));
    }

    @Test
    public void tappingATrackShowsItsTagsAfterAPleaseWaitDialog() throws Exception {
        Uri asset = Uri.parse(ASSETS + "ringtone_one.mp3");
        // The shadow retriever returns only metadata registered for the exact data source, so each
        // tag is keyed by the asset's content URI.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, asset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, asset), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, asset), MediaMetadataRetriever.METADATA_KEY_GENRE, "Soundtrack");
        Audio321506 activity = launch().get();
        listedTitles(activity);

        ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(0).performClick();
        // Dialog 3 is up right after the click, before the tags have been read.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        // The details text is filled from the title, the three tags, an empty field and the
        // asset's file name.
        assertEquals(app.getString(R.string.track_details, "Ringtone One", "Placeholder Artist", "Placeholder Tones", "Soundtrack", "", "ringtone_one.mp3"),
                shownDialogMessage());
        // Robolectric's removeDialog drops the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void streamsShowTitleAndPathAndUnreadableTracksToastAnError() throws Exception {
        Audio321506 activity = launch().get();
        File folder = Files.createTempDirectory("tracks").toFile();
        File stream = new File(folder, "radio.m3u");
        // An m3u stream file gets no tags, so the dialog shows blank tag fields and its file URI
        // as the path.
        Files.write(stream.toPath(), "#EXTM3U\nhttp://127.0.0.1:9/live\n".getBytes());
        activity.showTrackInfo(new AudioItem("Radio", "file://" + stream, "", "stream"));
        assertEquals(app.getString(R.string.track_details, "Radio", "", "", "", "", "file://" + stream), shownDialogMessage());

        // A stream file that doesn't exist toasts an error, records a report naming the file, and
        // leaves no dialog 3 behind.
        activity.showTrackInfo(new AudioItem("Gone", "file://" + folder + "/gone.m3u", "", "stream"));
        waitUntil(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.reportMessage.contains("gone.m3u"));
        assertNull(shadowOf(activity).getDialogById(3));

        File empty = new File(folder, "empty.pls");
        Files.write(empty.toPath(), "[playlist]\nNumberOfEntries=0\n".getBytes());
        // Resetting the toasts lets the wait below see only the toast for the empty pls file,
        // whose zero entries produce the No entries message.
        ShadowToast.reset();
        activity.showTrackInfo(new AudioItem("Empty", "file://" + empty, "", "stream"));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No entries in file://" + empty, activity.reportMessage);
    }

    @Test
    public void closingTheScreenDropsTheListsAdapter() throws Exception {
        ActivityController<Audio321506> controller = launch();
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Destroying the activity detaches the adapter from the list.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void assetProviderServesAssetsByContentUri() throws Exception {
        Uri uri = Uri.parse(ASSETS + "ringtone_two.mp3");
        // The provider must return the asset's bytes unchanged.
        try (InputStream served = app.getContentResolver().openInputStream(uri); InputStream asset = app.getAssets().open("ringtone_two.mp3")) {
            assertArrayEquals(asset.readAllBytes(), served.readAllBytes());
        }
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("ringtone_two.mp3", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The expected size is read from the asset file on disk, relative to the module
            // directory the tests run from.
            assertEquals(new File("src/main/assets/ringtone_two.mp3").length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("audio/mpeg", cursor.getString(cursor.getColumnIndex(MediaColumns.MIME_TYPE)));
        }

        assertEquals("audio/mpeg", app.getContentResolver().getType(uri));

        // For an asset that doesn't exist, the query's cursor has no SIZE column, and opening the
        // asset throws FileNotFoundException with the unable_to_open_file text.
        Uri missing = Uri.parse(ASSETS + "missing.mp3");
        try (Cursor cursor = app.getContentResolver().query(missing, null, null, null, null)) {
            assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
        }
        try {
            app.getContentResolver().openInputStream(missing);
            fail();
        } catch (FileNotFoundException e) {
            assertEquals(app.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }
}
