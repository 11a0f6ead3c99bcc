/*
 * Robolectric tests of AudioCacheService against a local HTTP server. They cover downloading,
 * refused and failed downloads, offline refusal, cancelling, deleting, saving and loading the
 * cache map, and status reporting. The server answers by path: names ending in .html get a
 * text/html type, paths starting with /missing get 404, and /slow paths send part of the body and
 * stall until slowRelease is counted down. bind() reaches the service through its ServiceBinder.
 * The service's work runs when a test calls runStartedServices, idle or waitUntil, and results are
 * checked through its getters and the broadcasts it sends.
 */
package com.dalridex.titanic.ringtones.offline;

import static com.dalridex.titanic.ringtones.offline.TestSupport.EXTRA;
import static com.dalridex.titanic.ringtones.offline.TestSupport.broadcasts;
import static com.dalridex.titanic.ringtones.offline.TestSupport.runStartedServices;
import static com.dalridex.titanic.ringtones.offline.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for intent actions and broadcast actions; a name such as DOWNLOAD is appended.
     */
    private static final String ACTION = "com.dalridex.titanic.ringtones.offline.AudioCache.action.";
    private static final String BROADCAST = "com.dalridex.titanic.ringtones.offline.AudioCache.broadcast.";
    /**
     * Body the server returns for every request; downloaded files are compared against it.
     */
    private static final byte[] TONE = "ID3 placeholder tone bytes".getBytes();

    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes the response chunked, so /slow can keep the body open; other
            // paths send exactly TONE.length bytes.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 0 : TONE.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(TONE);
                if (path.startsWith("/slow")) {
                    // Flushing first lets the client receive part of the file and report
                    // DOWNLOADING while the handler waits.
                    body.flush();
                    slowRelease.await();
                    body.write(TONE);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the interrupted await cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // Releasing the latch first frees any handler still waiting, and stop(0) closes the server
        // without waiting for exchanges to finish.
        slowRelease.countDown();
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind hands back a ServiceBinder, and the same service instance must come out of it.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) created.onBind(new Intent())).getService();
        assertSame(created, service);
        return service;
    }

    private static Intent action(String name, String extra, String value) {
        return new Intent(ACTION + name).putExtra(EXTRA + extra, value);
    }

    @Test
    public void downloadFetchesTheFileOnceAndReportsEachStep() throws Exception {
        AudioCacheService service = bind();
        String uri = base + "tone.mp3";
        // DOWNLOAD through onStartCommand only queues the work, so the status is QUEUED until the
        // started services run; AUTOPLAY must come back on the DOWNLOADED broadcast.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true), 0, 1);
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(uri));

        runStartedServices();
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isDownloaded(uri));
        assertArrayEquals(TONE, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        Intent downloaded = broadcasts(BROADCAST + "DOWNLOADED").get(0);
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getFilePath(uri), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));

        // A second request for a cached URI still returns true, but it only broadcasts
        // ALREADY_IN_CACHE and starts no service.
        assertTrue(service.startDownload(uri, false, false));
        assertEquals(uri, broadcasts(BROADCAST + "ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void offlineRefusedTypeAndHttpErrorsDownloadNothing() throws Exception {
        AudioCacheService service = bind();
        // The .html page is refused for its content type and missing.mp3 fails with 404; neither
        // leaves a file behind.
        for (String uri : Arrays.asList(base + "page.html", base + "missing.mp3")) {
            assertTrue(service.startDownload(uri, false, false));
            runStartedServices();
            assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        // The first ERROR broadcast is the page's, naming its URI and the refused type.
        assertTrue(broadcasts(BROADCAST + "ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(base + "page.html", broadcasts(BROADCAST + "ERROR").get(0).getStringExtra(EXTRA + "FILE"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, startDownload returns false, the status stays NONE and nothing
        // is started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(base + "tone.mp3", false, false));
        assertEquals(CacheItem.Status.NONE, service.getStatus(base + "tone.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownloadButNotAQueuedOne() throws Exception {
        AudioCacheService service = bind();
        String uri = base + "slow.mp3";
        service.startDownload(uri, false, false);
        // Cancelling while the download is only queued sends nothing, so the one started service
        // is the download itself.
        service.cancelDownload(uri);
        Intent download = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());

        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // onHandleIntent blocks on the stalled /slow body, so it runs on its own thread while the
        // test cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        waitUntil(() -> service.getStatus(uri) == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(uri);
        // The cancel request sent for a running download is handed straight to the live
        // downloader, as Android would while onHandleIntent is still busy.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the server unblocks the read, so the downloader can notice the cancel and
        // stop.
        slowRelease.countDown();
        worker.join(10000);
        waitUntil(() -> service.getStatus(uri) == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        // A cancelled download leaves neither the final file nor its temporary file.
        assertFalse(new File(service.getTempPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        AudioCacheService service = bind();
        // Registers an already downloaded file by hand, without any network.
        File file = new File(service.createPath("http://host/a.mp3"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TONE);
        service.setFilePath("http://host/a.mp3", file.getPath());
        service.setDownloaded("http://host/a.mp3", true);

        // DELETE runs off the test thread, so the test waits for DELETED before checking.
        service.onStartCommand(action("DELETE", "FROM_URI", "http://host/a.mp3"), 0, 1);
        waitUntil(() -> !broadcasts(BROADCAST + "DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isDownloaded("http://host/a.mp3"));

        // A folder that still holds a file can't be deleted.
        File folder = new File(service.createPath("http://host/b.mp3"));
        new File(folder, "inside").mkdirs();
        service.setFilePath("http://host/b.mp3", folder.getPath());
        service.setDownloaded("http://host/b.mp3", true);
        // deleteDownload accepts the request; the failure is reported later by an ERROR broadcast,
        // and the item stays downloaded.
        assertTrue(service.deleteDownload("http://host/b.mp3"));
        waitUntil(() -> !broadcasts(BROADCAST + "ERROR").isEmpty());
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                broadcasts(BROADCAST + "ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isDownloaded("http://host/b.mp3"));
    }

    @Test
    public void savedCacheLoadsInAFreshServiceAndRequestCacheSwitchesFiles() throws Exception {
        AudioCacheService first = bind();
        first.setFilePath("http://host/a.mp3", "/cache/a");
        first.setDownloaded("http://host/a.mp3", true);
        first.setStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
        // SAVE_CACHE starts AudioCacheSaver, which runStartedServices then runs; a.dat must come
        // back on SAVED.
        first.onStartCommand(action("SAVE_CACHE", "FILENAME", "a.dat"), 0, 1);
        runStartedServices();
        assertEquals("a.dat", broadcasts(BROADCAST + "SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // A second service instance must get a.mp3's path, flag and status back from a.dat.
        AudioCacheService second = bind();
        second.onStartCommand(action("LOAD_CACHE", "FILENAME", "a.dat"), 0, 1);
        runStartedServices();
        assertEquals("a.dat", broadcasts(BROADCAST + "LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/cache/a", second.getFilePath("http://host/a.mp3"));
        assertTrue(second.isDownloaded("http://host/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getStatus("http://host/a.mp3"));

        // Replies for files nobody is loading or saving are ignored.
        app.sendBroadcast(new Intent("com.dalridex.titanic.ringtones.offline.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", "other.dat")
                .putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap()));
        app.sendBroadcast(new Intent("com.dalridex.titanic.ringtones.offline.AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", "other.dat"));
        // Idling the main looper delivers the two stray broadcasts; the loaded item survives and
        // no second SAVED is sent.
        TestSupport.idle();
        assertTrue(second.hasItem("http://host/a.mp3"));
        assertEquals(1, broadcasts(BROADCAST + "SAVED").size());

        // requestCache runs the saver before the loader; the map loaded from b.dat replaces the
        // current one, so a.mp3 is no longer present.
        second.requestCache("b.dat");
        List<Intent> ran = runStartedServices();
        assertEquals(AudioCacheSaver.class.getName(), ran.get(0).getComponent().getClassName());
        assertEquals(AudioCacheLoader.class.getName(), ran.get(1).getComponent().getClassName());
        assertEquals("b.dat", broadcasts(BROADCAST + "LOADED").get(1).getStringExtra(EXTRA + "FILENAME"));
        assertFalse(second.hasItem("http://host/a.mp3"));
    }

    @Test
    public void boundServiceAnswersCacheCallsAndReportsStatusChanges() {
        AudioCacheService service = bind();
        List<CacheItem.Status> heard = new ArrayList<>();
        // The listener is called synchronously on each status change, before any broadcast is
        // delivered.
        service.setListener((uri, status) -> heard.add(status));

        service.setProgressStatus("http://host/c.mp3", 40, CacheItem.Status.DOWNLOADING);
        service.setStatus("http://host/c.mp3", CacheItem.Status.ERROR);
        // setStatus keeps the progress set earlier by setProgressStatus.
        assertEquals(40, service.getItem("http://host/c.mp3").progress);
        // createPath gives the same path for the same URI, different paths for different URIs, and
        // paths under the cache directory.
        assertEquals(service.createPath("http://host/c.mp3"), service.createPath("http://host/c.mp3"));
        assertFalse(service.createPath("http://host/c.mp3").equals(service.createPath("http://host/d.mp3")));
        assertTrue(service.createPath("http://host/c.mp3").startsWith(service.getCacheDirectory()));

        assertEquals(Arrays.asList(CacheItem.Status.DOWNLOADING, CacheItem.Status.ERROR), heard);
        // STATUS_CHANGE broadcasts arrive only after the looper idles; index 1 is the ERROR change
        // for c.mp3.
        TestSupport.idle();
        List<Intent> changes = broadcasts(BROADCAST + "STATUS_CHANGE");
        assertEquals("ERROR", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/c.mp3", changes.get(1).getStringExtra(EXTRA + "FILE"));
    }
}
