/*
 * Tests the audio cache service under Robolectric against a local HTTP server that answers every
 * path with the same 100000 bytes, typed audio/mpeg unless the path ends in .html. Each test binds
 * the service, queues downloads or cache commands, runs the started services through ServiceHost
 * and then checks the newest recorded broadcast, the item's status, the files on disk and the
 * download notification. setUp clears the shared static state and makes AsyncTask work run inline,
 * so by the time runStartedServices returns the queued work has finished and its broadcasts are in
 * the list.
 */
package com.evneria.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * last() cuts this prefix off the action, so assertions read as "DOWNLOADED <uri>" or "ERROR
     * <message>".
     */
    private static final String BROADCAST = "com.evneria.appcore.AudioCache.broadcast.";
    private static final String EXTRA = "com.evneria.appcore.extra.";
    /**
     * Only the length of this body is checked: every downloaded file must be exactly 100000 bytes
     * long.
     */
    private static final byte[] BODY = new byte[100000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each request adds "path Accept-header", so a test can see both how often the server was
     * asked and which media type the service asked for.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> received;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Both ServiceHost and the service's cacheRegistry field are static, so they are cleared
        // here to keep caches and recorders from an earlier test out of this one.
        ServiceHost.reset();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // AsyncTasks run on the calling thread instead of a pool, which keeps every step of a test
        // in a fixed order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; url() reads the chosen one back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            // A path ending in .html is served as text/html, the case the first test expects the
            // service to refuse.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder from onBind is a ServiceBinder, so tests call the service object's methods
        // directly instead of sending intents.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // The returned list fills with each broadcast of these six actions; last() always reads
        // its newest entry.
        received = ServiceHost.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Queues the download and then runs the started services, so the download has finished and
     * broadcast when this returns.
     */
    private void download(String uri) throws Exception {
        service.download(uri, false, false, null);
        ServiceHost.runStartedServices();
    }

    private String last(String extra) {
        Intent intent = received.get(received.size() - 1);
        return intent.getAction().substring(BROADCAST.length()) + " " + intent.getStringExtra(EXTRA + extra);
    }

    /**
     * Null when no notification is posted under this id, which is how the tests see that a
     * download's notification was taken down.
     */
    private Notification downloadNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /**
     * Sends the action as a start command carrying the FILENAME extra (flags 0, start id 1), then
     * runs it to the end.
     */
    private void command(String action, String filename) throws Exception {
        controller.withIntent(new Intent("com.evneria.appcore.AudioCache.action." + action)
                .putExtra(EXTRA + "FILENAME", filename)).startCommand(0, 1);
        ServiceHost.runStartedServices();
    }

    /**
     * Reads a saved cache file from the app's private files into a new map, so a test sees what
     * was written to disk rather than what the service holds in memory.
     */
    private static AudioCacheMap readCache(Context context, String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = context.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void downloadsATrackOnceAndRefusesAPage() throws Exception {
        String uri = url("/song.mp3");
        assertTrue(service.download(uri, false, false, null));
        // The notification is already up right after download returns, before any started service
        // has run.
        assertNotNull(downloadNotification());
        ServiceHost.runStartedServices();
        assertEquals("DOWNLOADED " + uri, last("FROM_URI"));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getCacheItem(uri).status);
        assertEquals(BODY.length, new File(service.getCachePath(uri)).length());
        assertEquals("[/song.mp3 audio/*]", requests.toString());
        assertNull(downloadNotification());

        // A second download of the same address answers ALREADY_IN_CACHE with the local path and
        // makes no new request, so the count stays at 1.
        assertTrue(service.download(uri, false, false, null));
        ServiceHost.runStartedServices();
        assertEquals("ALREADY_IN_CACHE " + service.getCachePath(uri), last("TO_PATH"));
        assertEquals(1, requests.size());
        assertNull(downloadNotification());

        // The page arrives as text/html: the service broadcasts an ERROR naming that type, marks
        // the item ERROR and keeps no file.
        String page = url("/page.html");
        download(page);
        assertTrue(last("ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.ItemStatus.ERROR, service.getCacheItem(page).status);
        assertFalse(new File(service.getCachePath(page)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void cancellingADownloadLeavesNoFile() throws Exception {
        String uri = url("/song.mp3");
        service.download(uri, false, false, null);
        // The cancel comes before the queued download runs, so the item ends CANCELLED with no
        // file; the later download shows the cancel does not block the address for good.
        service.cancelDownload(uri);
        ServiceHost.runStartedServices();
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertNull(downloadNotification());

        download(uri);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getCacheItem(uri).status);
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String uri = url("/song.mp3");
        download(uri);
        String path = service.getCachePath(uri);
        // deleteCache returns true at once; the DELETED broadcast carries the path of the removed
        // file.
        assertTrue(service.deleteCache(uri));
        ServiceHost.runStartedServices();
        assertEquals("DELETED " + path, last("TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasCachedFile(uri));
    }

    @Test
    public void savesTheActiveCacheAndLoadsItBack() throws Exception {
        String uri = url("/song.mp3");
        service.selectCache("first.cache");
        ServiceHost.runStartedServices();
        download(uri);
        // With no FILENAME the save and the load act on the active cache, first.cache.
        command("SAVE_CACHE", null);
        assertEquals("SAVED first.cache", last("FILENAME"));
        assertTrue(readCache(app, "first.cache").hasFile(uri));
        command("LOAD_CACHE", null);
        assertEquals("LOADED first.cache", last("FILENAME"));

        service.selectCache("second.cache");
        ServiceHost.runStartedServices();
        assertFalse(service.hasCachedFile(uri));
        // As after a restart, the first cache is known only by its file.
        AudioCacheService.registerCache("first.cache", null);
        // The count is taken so the next assertion can show that the LOAD_CACHE command broadcast
        // nothing.
        int count = received.size();
        command("LOAD_CACHE", "first.cache");
        assertEquals("a load for a cache that is not active is dropped", count, received.size());
        assertFalse(service.hasCachedFile(uri));

        // Making first.cache active again brings the download back with no started service run in
        // between.
        service.selectCache("first.cache");
        assertTrue(service.hasCachedFile(uri));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
        service.selectCache("first.cache");
        ServiceHost.runStartedServices();
        // The change to a.mp3 is made in first.cache; switching to second.cache then writes
        // first.cache out.
        service.setStatus("http://example.com/a.mp3", CacheItem.ItemStatus.READY);
        service.selectCache("second.cache");
        // The pause puts the change to b.mp3 at a later time than the switch, while the save of
        // first.cache is still queued.
        Thread.sleep(5);
        service.setStatus("http://example.com/b.mp3", CacheItem.ItemStatus.READY);
        ServiceHost.runStartedServices();
        assertTrue(readCache(app, "first.cache").contains("http://example.com/a.mp3"));
        // With ONLY_IF_CHANGED the save still writes second.cache, because the change to b.mp3 had
        // not been saved yet.
        controller.withIntent(new Intent("com.evneria.appcore.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
        ServiceHost.runStartedServices();
        assertTrue(readCache(app, "second.cache").contains("http://example.com/b.mp3"));
    }

    @Test
    public void mergesAnotherCacheFileOnce() throws Exception {
        // A cache file written by hand, holding one downloaded track, stands for a cache the
        // service has never held in memory.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFileName("http://example.com/a.mp3", "a.mp3");
        old.setDownloaded("http://example.com/a.mp3", true);
        try (OutputStream out = app.openFileOutput("old.cache", 0)) {
            old.write(out);
        }
        // Loading it merges its entry into the active cache, broadcasts LOADED and deletes the
        // file.
        service.requestLoad("old.cache");
        ServiceHost.runStartedServices();
        assertEquals("LOADED old.cache", last("FILENAME"));
        assertTrue(service.hasCachedFile("http://example.com/a.mp3"));
        assertFalse(app.getFileStreamPath("old.cache").exists());

        // With the file gone, a second request starts no service at all.
        service.requestLoad("old.cache");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForACacheLeftMeanwhileIsWrittenIntoThatCache() throws Exception {
        String uri = url("/song.mp3");
        service.selectCache("first.cache");
        ServiceHost.runStartedServices();
        // The download is queued while first.cache is active and runs only after second.cache was
        // selected, yet it is recorded in first.cache's file and not in the active cache.
        service.download(uri, false, false, null);
        service.selectCache("second.cache");
        ServiceHost.runStartedServices();
        assertEquals("DOWNLOADED " + uri, last("FROM_URI"));
        assertFalse(service.hasCachedFile(uri));
        assertTrue(readCache(app, "first.cache").hasFile(uri));
        assertNull(downloadNotification());
    }

    @Test
    public void pastItsCapacityTheCacheDeletesItsOldestFile() throws Exception {
        // A cache that holds one file, so each new item pushes out the one before it.
        AudioCacheService.registerCache("small.cache", new AudioCacheMap(1, null));
        service.selectCache("small.cache");
        String first = url("/first.mp3");
        download(first);
        String path = service.getCachePath(first);
        // Marking a second item READY evicts the first: DELETED names the first address and its
        // file is gone.
        service.setStatus(url("/second.mp3"), CacheItem.ItemStatus.READY);
        ServiceHost.runStartedServices();
        assertEquals("DELETED " + first, last("FROM_URI"));
        assertFalse(new File(path).exists());

        String third = url("/third.mp3");
        download(third);
        File undeletable = new File(service.getCachePath(third));
        // Swapping the file for a folder with something inside makes File.delete fail on that
        // path, so the eviction caused by the fourth item ends in an ERROR broadcast naming it.
        assertTrue(undeletable.delete() && new File(undeletable, "inside").mkdirs());
        service.setStatus(url("/fourth.mp3"), CacheItem.ItemStatus.READY);
        ServiceHost.runStartedServices();
        assertEquals("ERROR Unable to delete " + undeletable.getPath(), last("ERROR_MESSAGE"));
    }
}
