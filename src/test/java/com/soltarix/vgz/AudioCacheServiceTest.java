/*
 * Tests AudioCacheService under Robolectric by driving it with intents through a Host, which
 * starts the services the app asks for, lets their worker threads finish and records every local
 * broadcast. A local HttpServer supplies the downloads. Before each test, setUp starts the server
 * and sends START so one service instance exists; tests then send commands or bind to it, call
 * host.run() until nothing is left to do, and check the broadcast actions, the cache entries and
 * the files on disk. tearDown stops the server and destroys the services.
 */
package com.soltarix.vgz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * host.actions strips this prefix, so tests compare bare result names such as "DOWNLOADED".
     */
    private static final String CACHE = "com.soltarix.vgz.AudioCache.broadcast.";

    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Serves *.mp3 as audio made of the path's bytes, *.html as a page, anything else 404
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes("UTF-8");
            // A .html path answers 200 but as text/html, so the service gets a successful response
            // that is not audio; failedDownloadsEndInError relies on this.
            int code = path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = new Host(false);
        // Host keeps one instance per service class, so every later command through host.start
        // reaches this same service object.
        service = host.start(command("START"));
    }

    @After
    public void tearDown() {
        server.stop(0);
        host.stop();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent command(String action) {
        return new Intent("com.soltarix.vgz.AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    /**
     * Without host.run the service's worker threads and the main thread's queued broadcasts would
     * not have finished when the test checks them.
     */
    private void run(Intent intent) throws Exception {
        host.start(intent);
        host.run();
    }

    @SuppressWarnings("unchecked")
    private CacheController bind() {
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    private List<String> cacheActions() {
        List<String> result = new ArrayList<>(host.actions(CACHE));
        // removeIf drops every STATUS_CHANGE, leaving only outcome broadcasts in the order they
        // were sent.
        result.removeIf("STATUS_CHANGE"::equals);
        return result;
    }

    private void download(String url) throws Exception {
        run(command("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, url));
    }

    @Test
    public void downloadCachesTheFileAndAutoplays() throws Exception {
        String url = url("/music/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        run(command("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));

        // Only one cache-prefixed outcome pair is expected, so the download announces its start
        // and its end once each.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), cacheActions());
        File file = new File(service.getItemPath(url));
        assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
        // The server's body is the request path itself, so the file holding exactly those bytes
        // proves it came from this request.
        assertArrayEquals("/music/song.mp3".getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
        assertTrue(service.isItemCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        // The empty prefix matches every action, so the full action names of the downloader's
        // broadcasts are kept.
        assertTrue(host.actions("").contains("com.soltarix.vgz.FileDownloader.broadcast.PROGRESS"));
        // getBroadcastIntents records broadcasts sent through the application context rather than
        // the local broadcast manager, so the autoplay PendingIntent is the first one there.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        download(url);
        // The first download sent DOWNLOADING and DOWNLOADED, so the repeat's answer is the third
        // action.
        assertEquals("ALREADY_IN_CACHE", cacheActions().get(2));
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // The first URL gets a 404; the second gets a 200 carrying text/html. Each must leave an
        // ERROR status and no file at its path.
        for (String url : new String[] {url("/missing.ogg"), url("/page.html")}) {
            download(url);
            assertEquals("ERROR", cacheActions().get(cacheActions().size() - 1));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(service.isItemCached(url));
            assertFalse(new File(service.getItemPath(url)).exists());
        }
        // The last broadcast belongs to the .html download, whose message names the rejected
        // content type.
        assertTrue(host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE)
                .contains("text/html"));
        // An empty URL is refused by the bound controller, which returns false.
        assertFalse(bind().startDownload("", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = url("/music/gone.mp3");
        download(url);
        File file = new File(service.getItemPath(url));
        assertTrue(file.exists());

        run(command("DELETE").putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        assertEquals("DELETED", cacheActions().get(cacheActions().size() - 1));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void boundClientSetsItemsAndHearsStatusChanges() throws Exception {
        CacheController cache = bind();
        List<String> heard = new ArrayList<>();
        cache.setStatusListener((key, status) -> heard.add(key + " " + status));

        // READY makes isItemReady true; setting QUEUED afterwards makes it false again, and a key
        // never set is not ready.
        cache.setItemStatus("k", CacheItem.Status.READY);
        assertTrue(cache.isItemReady("k"));
        assertFalse(cache.isItemReady("unknown"));
        cache.setItemStatus("k", CacheItem.Status.QUEUED);
        assertFalse(cache.isItemReady("k"));
        cache.setItemStateAt("k", 3, CacheItem.Status.DOWNLOADED);
        cache.setItemFlag("k", true);
        cache.setItemSize("k", 42);
        CacheItem item = cache.getItem("k");
        assertEquals(Arrays.asList(CacheItem.Status.DOWNLOADED, true, 42),
                Arrays.asList(item.states.get(3), cache.isItemCached("k"), item.size));
        // Only the two setItemStatus calls reach the listener; the state, flag and size setters
        // add nothing to it.
        assertEquals(Arrays.asList("k READY", "k QUEUED"), heard);
        host.run();
        // host.actions(CACHE) keeps STATUS_CHANGE here, and exactly two cache broadcasts are
        // expected once the queue drains, matching the two status changes heard.
        assertEquals(2, host.actions(CACHE).size());
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedItemIsDropped() throws Exception {
        String oldUrl = url("/music/old.mp3");
        String stuckUrl = url("/music/stuck.mp3");
        download(oldUrl);
        download(stuckUrl);
        File old = new File(service.getItemPath(oldUrl));
        // A directory with a file in it can't be deleted
        File stuck = new File(service.getItemPath(stuckUrl));
        // The file at stuck's path is replaced by a directory of the same name that holds a file,
        // so deleting that path fails.
        assertTrue(stuck.delete() && new File(stuck, "inside").mkdirs());

        // With capacity C this adds C items, item2 through item(C+1), on top of the two downloads,
        // for C+2 entries in all. The two least recently used, old then stuck, must go.
        for (int i = 2; i <= AudioCacheService.getCacheCapacity() + 1; i++) {
            service.setItemStatus("item" + i, CacheItem.Status.READY);
        }
        host.run();

        List<Intent> drops = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(CACHE + "DELETED") || intent.getAction().equals(CACHE + "ERROR")) {
                drops.add(intent);
            }
        }
        // DELETED and ERROR are collected in broadcast order: one successful drop and one failed
        // drop.
        assertEquals(2, drops.size());
        assertEquals(oldUrl, drops.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(old.exists());
        assertFalse(service.isItemCached(oldUrl));
        // The failed deletion is reported with the directory's path in the error message.
        assertEquals("Unable to delete " + stuck, drops.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // item2 is newer than both downloads, so it survives the evictions.
        assertTrue(service.isItemReady("item2"));
    }

    @Test
    public void savedCacheComesBackAfterSwitching() throws Exception {
        String url = url("/music/kept.mp3");
        download(url);
        String path = service.getItemPath(url);
        run(command("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "kept.cache"));
        assertEquals("SAVED", lastCacheAction());

        AudioCacheService.registerCache("kept.cache", null);
        service.switchCache("kept.cache", false);
        // Right after the switch the item is not cached; the saved entries return only once
        // host.run lets the load finish.
        assertFalse(service.isItemCached(url));
        host.run();
        assertEquals("LOADED", lastCacheAction());
        assertTrue(service.isItemCached(url));
        assertEquals(path, service.getItemPath(url));

        // No file of this name was saved, so the load ends in ERROR.
        service.switchCache("missing.cache", false);
        host.run();
        assertEquals("ERROR", lastCacheAction());
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedAgain() throws Exception {
        host.start(command("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "late.cache"));
        // The short sleep makes the status change come after the first save has begun, which is
        // the case under test.
        Thread.sleep(2);
        service.setItemStatus("late", CacheItem.Status.READY);
        host.run();
        // ONLY_IF_CHANGED still produces a second SAVED, showing that the change made during the
        // first save counts as unsaved.
        run(command("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "late.cache")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertEquals(Arrays.asList("SAVED", "SAVED"), cacheActions());
    }

    @Test
    public void loadDuringASaveRunsAfterIt() throws Exception {
        // No file named queued.cache exists, so this switch ends in ERROR, which is the first
        // action expected.
        service.switchCache("queued.cache", false);
        host.run();
        host.start(command("SAVE_CACHE"));
        host.start(command("LOAD_CACHE"));
        // Only the saver was started; the load waits for it. Taking the saver intent off the queue
        // here means the test starts it itself.
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(host.app).peekNextStartedService());

        host.start(saver);
        host.run();
        // The waiting load runs only after the save, giving SAVED before LOADED.
        assertEquals(Arrays.asList("ERROR", "SAVED", "LOADED"), cacheActions());
    }

    @Test
    public void mergeFoldsAnotherCacheFileIn() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("other-url", "/sdcard/other.mp3");
        other.setFlag("other-url", true);
        File file = host.app.getFileStreamPath("other.cache");
        other.save(file);
        service.switchCache("current.cache", false);
        host.run();
        service.setItemFlag("current-url", true);

        Intent merge = new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.cache")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
        // The loader merges other.cache into the current cache, keeping current-url, adding
        // other-url with its own path, and deleting the merged file.
        run(merge);
        assertEquals("LOADED", lastCacheAction());
        assertTrue(service.isItemCached("other-url"));
        assertTrue(service.isItemCached("current-url"));
        assertEquals("/sdcard/other.mp3", service.getItemPath("other-url"));
        assertFalse(file.exists());

        // The merged file is marked not found, so a file of that name is not merged again
        other.setFlag("again", true);
        other.save(file);
        run(merge);
        // The second merge of the same file name stops with the loader's FILE_NOT_FOUND, so the
        // new entry is absent and the file is left in place.
        assertEquals("com.soltarix.vgz.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                host.broadcasts.get(host.broadcasts.size() - 1).getAction());
        assertFalse(service.isItemCached("again"));
        assertTrue(file.exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = url("/music/elsewhere.mp3");
        service.switchCache("first.cache", false);
        host.run();
        // The download is queued while first.cache is active and runs only during the host.run
        // that follows the switch to second.cache.
        assertTrue(bind().queueDownload(url));
        service.switchCache("second.cache", false);
        host.run();

        assertTrue(cacheActions().contains("DOWNLOADED"));
        // Reading first.cache from disk shows the finished download was recorded in the cache that
        // queued it, not in the current one.
        AudioCacheMap first = AudioCacheMap.load(host.app.getFileStreamPath("first.cache"), 10);
        assertTrue(first.isCached(url));
        assertEquals(new File(service.getCacheDirectory(), "elsewhere.mp3").getPath(), first.getPath(url));
        assertFalse(service.isItemCached(url));
    }

    /**
     * An empty action list makes get(-1) throw, so callers expect at least one cache outcome.
     */
    private String lastCacheAction() {
        List<String> actions = cacheActions();
        return actions.get(actions.size() - 1);
    }
}
