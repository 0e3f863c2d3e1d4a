/*
 * Drives the cache services end to end through start intents: each test queues DOWNLOAD,
 * LOAD_CACHE, SAVE_CACHE or loader intents on a Host, lets Host run the services and their workers
 * until quiet, then checks three things: the items the service reports, the cache files read back
 * from app storage, and the local broadcasts collected. A local HTTP server answers every request
 * with its own path as the body, so a stored file's bytes show which URL it came from. Because
 * deliver queues intents without running them, a test can change the current cache file between a
 * download's request and its completion.
 */
package com.brirenex.lguputrialineoffln;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * The four worker services, started through AudioCacheService as the app does, against an HTTP
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheWorkersTest {

  private final Host host = new Host();
  private HttpServer server;
  private String base;
  private AudioCacheService service;
  /**
   * Collects ERROR broadcasts for the whole test; it is registered in setUp before any service
   * starts, so none is missed.
   */
  private List<Intent> errors;

  @Before
  public void setUp() throws IOException {
    // Port 0 lets the system pick a free port, and base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        // The body is the request path itself, so "/one.mp3" answers with the 8 bytes of that
        // string. Paths ending ".html" get an HTML content type and paths starting "/missing" get
        // a 404, which the error tests rely on.
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type",
            path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    errors = host.listen("com.brirenex.lguputrialineoffln.AudioCache.broadcast.ERROR");
    service = host.service(AudioCacheService.class);
  }

  @After
  public void tearDown() {
    host.close();
    server.stop(0);
  }

  private Intent download(String uri) {
    return new Intent("com.brirenex.lguputrialineoffln.AudioCache.action.DOWNLOAD", null, host.app,
        AudioCacheService.class).putExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI", uri);
  }

  /**
   * Reads a cache file from app storage into a new map, apart from any map the service holds, so
   * assertions check what was written to disk.
   */
  private AudioCacheMap read(String fileName) throws IOException {
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.readFrom(host.app.getFileStreamPath(fileName));
    return map;
  }

  @Test
  public void twoDownloadsAreStoredPinnedAndTheCacheIsSavedOnceBothAreDone() throws Exception {
    List<Intent> downloaded = host.listen("com.brirenex.lguputrialineoffln.AudioCache.broadcast.DOWNLOADED");
    List<Intent> saved = host.listen("com.brirenex.lguputrialineoffln.AudioCache.broadcast.SAVED");
    PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"),
        PendingIntent.FLAG_IMMUTABLE);
    service.setCurrentFile("current.cache", false);
    // setCurrentFile starts work that only host.run carries out, so the current file is in place
    // before any download is queued.
    host.run();

    // Both downloads are delivered before anything runs, so they are in flight together. The
    // single SAVED broadcast checked below then shows the cache is saved once after both end, not
    // after each.
    host.deliver(download(base + "/one.mp3")
        .putExtra("com.brirenex.lguputrialineoffln.extra.AUTOPLAY", true)
        .putExtra("com.brirenex.lguputrialineoffln.extra.AUTOPLAY_INTENT", autoplay));
    host.deliver(download(base + "/two.mp3"));
    host.run();

    assertEquals(2, downloaded.size());
    for (String name : new String[] {"/one.mp3", "/two.mp3"}) {
      CacheItem item = service.getCacheItem(base + name);
      // Each stored file holds exactly its URL's path, as the server echoes it.
      assertArrayEquals(name.getBytes("UTF-8"), Files.readAllBytes(new File(item.path).toPath()));
      assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
      assertTrue(item.pinned);
      assertTrue(read("current.cache").isDownloaded(base + name));
    }
    assertEquals(1, saved.size());
    // The first app-wide broadcast is the autoplay PendingIntent being sent; local broadcasts do
    // not go through the context and are not in this list.
    assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void anHtmlAnswerOrA404IsAnErrorAndLeavesNoFile() {
    // host.start runs each download to its end before the next one is delivered.
    host.start(download(base + "/page.html"));
    host.start(download(base + "/missing.mp3"));

    assertEquals(2, errors.size());
    for (String name : new String[] {"/page.html", "/missing.mp3"}) {
      CacheItem item = service.getCacheItem(base + name);
      assertEquals(CacheItem.CacheStatus.ERROR, item.status);
      // Neither the final file nor its ".part" companion may remain after a failure.
      assertFalse(new File(item.path).exists() || new File(item.path + ".part").exists());
    }
  }

  @Test
  public void aSavedCacheFileGivesItsItemsBackWhenItIsCurrentAgain() {
    service.setCurrentFile("saved.cache", false);
    host.run();
    // Priority 7 is the marker that must survive the save and the later reload.
    service.setItemPriority("key", 7);
    host.start(new Intent("com.brirenex.lguputrialineoffln.AudioCache.action.SAVE_CACHE", null,
        host.app, AudioCacheService.class));

    // With null registered for saved.cache, the service has no map in memory for it, so the 7
    // checked below has to come from the saved file.
    AudioCacheService.registerCacheMap("saved.cache", null);
    service.setCurrentFile("other.cache", false);
    service.setCurrentFile("saved.cache", false);
    host.run();

    assertEquals(7, service.getCacheItem("key").priority);
  }

  @Test
  public void aFileThatIsNotCurrentCanBeLoadedAgain() throws Exception {
    List<Intent> loaded = host.listen("com.brirenex.lguputrialineoffln.AudioCacheLoader.broadcast.LOADED");
    Intent load = new Intent("com.brirenex.lguputrialineoffln.AudioCache.action.LOAD_CACHE", null,
        host.app, AudioCacheService.class).putExtra("com.brirenex.lguputrialineoffln.extra.FILENAME", "other.cache");
    // An empty map is written so that the file exists. Loading it twice must broadcast LOADED both
    // times, even though it never becomes current.
    new AudioCacheMap(10, null).writeTo(host.app.getFileStreamPath("other.cache"));

    host.start(load);
    host.start(load);

    assertEquals(2, loaded.size());
  }

  @Test
  public void aDownloadForACacheFileNoLongerCurrentIsWrittenIntoThatFile() throws Exception {
    // Both downloads are queued while left.cache is current, and the current file changes before
    // either runs. The stored one must go into left.cache, not into now.cache.
    service.setCurrentFile("left.cache", false);
    host.deliver(download(base + "/late.mp3"));
    host.deliver(download(base + "/missing.mp3"));
    service.setCurrentFile("now.cache", false);
    host.run();

    AudioCacheMap left = read("left.cache");
    assertTrue(left.isDownloaded(base + "/late.mp3"));
    assertTrue(left.getItem(base + "/late.mp3").pinned);
    assertTrue(new File(left.getPath(base + "/late.mp3")).exists());
    // isInCache checks the now-current map, which must not gain the late item.
    assertFalse(service.isInCache(base + "/late.mp3"));
    // Both downloads, the stored one and the failed one, have ended.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aMergeLoadFoldsAnotherFileIntoTheCurrentCacheThenDeletesAndMarksIt() throws Exception {
    // second.cache holds only "theirs" at priority 3, while the current main.cache holds "ours" at
    // 1; after the merge both must be present.
    AudioCacheMap second = new AudioCacheMap(10, null);
    second.setPriority("theirs", 3);
    second.writeTo(host.app.getFileStreamPath("second.cache"));
    service.setCurrentFile("main.cache", false);
    service.setItemPriority("ours", 1);

    // Starts the loader service directly rather than through AudioCacheService.
    host.start(new Intent(host.app, AudioCacheLoader.class)
        .putExtra("com.brirenex.lguputrialineoffln.extra.FILENAME", "second.cache")
        .putExtra("com.brirenex.lguputrialineoffln.extra.MERGE_AND_DELETE", true));

    assertEquals(3, service.getCacheItem("theirs").priority);
    assertEquals(1, service.getCacheItem("ours").priority);
    assertFalse(host.app.getFileStreamPath("second.cache").exists());
    // Once the merged file is deleted, its name is recorded in the service's preferences under a
    // "notfound_" key.
    assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
        .getBoolean("notfound_second.cache", false));
  }

  @Test
  public void aMissingFileLoadedAsCurrentIsAnError() {
    // No file named missing.cache is ever written, so loading it as current yields exactly one
    // ERROR broadcast.
    service.setCurrentFile("missing.cache", false);
    host.run();

    assertEquals(1, errors.size());
  }
}
