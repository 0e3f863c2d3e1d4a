/*
 * Robolectric tests of AudioCacheService and AudioCacheMap. The tests drive them through Host's
 * bind, start, deliver, listen, idle and run calls. Each test sets up state around one URI, then
 * checks the broadcasts received, the item read back, the foreground state and the next started
 * service. tearDown closes the host.
 */
package com.brirenex.lguputrialineoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  private static final String URI = "http://127.0.0.1:1/a.mp3";

  private final Host host = new Host();

  @After
  public void tearDown() {
    host.close();
  }

  @SuppressWarnings("unchecked")
  private AudioCacheService bind() {
    AudioCacheService service = host.service(AudioCacheService.class);
    // onBind is expected to return a ServiceBinder whose getService is the service itself, which
    // is how a bound client reaches it.
    return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
  }

  private Intent intent(String action) {
    // The action name is appended to the AudioCache action prefix, and every request names the one
    // URI as FROM_URI.
    return new Intent("com.brirenex.lguputrialineoffln.AudioCache.action." + action, null, host.app,
        AudioCacheService.class).putExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI", URI);
  }

  // A downloaded item whose file exists.
  private File downloaded(AudioCacheService service) throws Exception {
    File file = File.createTempFile("cached", ".mp3");
    service.setItemStatus(URI, CacheItem.CacheStatus.DOWNLOADED);
    service.setItemPinned(URI, true);
    // A DOWNLOADED, pinned item whose path is an existing temp file is where the delete and
    // download tests start.
    service.currentCache.setPath(URI, file.getPath());
    return file;
  }

  @Test
  public void boundClientSetsAndReadsAnItemAndEachStatusChangeIsBroadcast() {
    List<Intent> changes = host.listen("com.brirenex.lguputrialineoffln.AudioCache.broadcast.STATUS_CHANGE");
    AudioCacheService service = bind();

    service.setItemStatus(URI, CacheItem.CacheStatus.QUEUED);
    service.setItemPinned(URI, true);
    host.idle();

    assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem(URI).status);
    assertTrue(service.getCacheItem(URI).pinned);
    // setItemPinned changes the item without a STATUS_CHANGE, so only one broadcast is expected,
    // with STATUS as the enum name and FILE as the key.
    assertEquals(1, changes.size());
    assertEquals("QUEUED", changes.get(0).getStringExtra("com.brirenex.lguputrialineoffln.extra.STATUS"));
    assertEquals(URI, changes.get(0).getStringExtra("com.brirenex.lguputrialineoffln.extra.FILE"));
  }

  private void offline() {
    ConnectivityManager manager =
        (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, ConnectivityChecker.isOnline reports false.
    shadowOf(manager).setActiveNetworkInfo(null);
  }

  @Test
  public void deleteRemovesTheFileAndMakesTheItemReadyAgainEvenOffline() throws Exception {
    List<Intent> deleted = host.listen("com.brirenex.lguputrialineoffln.AudioCache.broadcast.DELETED");
    // The item is made while online, and going offline afterwards shows that DELETE does not
    // depend on the network.
    File file = downloaded(bind());
    offline();

    AudioCacheService service = (AudioCacheService) host.start(intent("DELETE"));

    assertFalse(file.exists());
    assertEquals(1, deleted.size());
    assertEquals(file.getPath(), deleted.get(0).getStringExtra("com.brirenex.lguputrialineoffln.extra.TO_PATH"));
    assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(URI).status);
    assertFalse(service.getCacheItem(URI).pinned);
  }

  @Test
  public void downloadOfACachedItemAnswersAlreadyInCacheAndLeavesTheForeground() throws Exception {
    List<Intent> already = host.listen("com.brirenex.lguputrialineoffln.AudioCache.broadcast.ALREADY_IN_CACHE");
    File file = downloaded(bind());

    // DOWNLOAD of an item already downloaded is expected to answer ALREADY_IN_CACHE with its path,
    // start no other service and end with the foreground stopped.
    AudioCacheService service = (AudioCacheService) host.deliver(intent("DOWNLOAD"));
    host.idle();

    assertEquals(1, already.size());
    assertEquals(file.getPath(), already.get(0).getStringExtra("com.brirenex.lguputrialineoffln.extra.TO_PATH"));
    assertTrue(shadowOf(service).isForegroundStopped());
    assertNull(shadowOf(host.app).getNextStartedService());
    file.delete();
  }

  @Test
  public void downloadWhileOfflineStartsNoDownload() {
    offline();

    AudioCacheService service = (AudioCacheService) host.deliver(intent("DOWNLOAD"));

    // Offline, DOWNLOAD is expected to start nothing and add no item, and still end with the
    // foreground stopped.
    assertNull(shadowOf(host.app).getNextStartedService());
    assertFalse(service.isInCache(URI));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aFullMapEvictsItsLowestPriorityUnpinnedItemAndDeletesItsFile() throws Exception {
    final List<String> reports = new ArrayList<>();
    // Size 3: pinned, high(5) and low(1) fill the map; adding new makes four, the unpinned
    // candidates are high and low, and low has the lower priority, so it is evicted and its file
    // deleted.
    AudioCacheMap map = new AudioCacheMap(3, new AudioCacheMap.CacheDeleteListener() {
      @Override
      public void onDeleted(String key, String cacheFileName, boolean success) {
        reports.add(key + " " + cacheFileName + " " + success);
      }
    });
    File low = File.createTempFile("low", ".mp3");

    map.setPinned("pinned", true);
    map.setPriority("high", 5);
    map.setPath("low", low.getPath());
    map.setPriority("low", 1);
    map.setStatus("new", CacheItem.CacheStatus.QUEUED);
    // The file delete and the listener call are asynchronous, so pending work runs before the
    // assertions.
    host.idle();

    assertFalse(map.isInCache("low"));
    assertFalse(low.exists());
    assertTrue(map.isInCache("pinned") && map.isInCache("high") && map.isInCache("new"));
    assertEquals("[low " + low.getPath() + " true]", reports.toString());
  }

  @Test
  public void aLoadAskedForDuringASaveStartsWhenTheSaveEnds() {
    List<Intent> loads = host.listen("com.brirenex.lguputrialineoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    Intent save = intent("SAVE_CACHE").putExtra("com.brirenex.lguputrialineoffln.extra.FILENAME", "a.cache");
    Intent load = intent("LOAD_CACHE").putExtra("com.brirenex.lguputrialineoffln.extra.FILENAME", "b.cache");

    // The load is asked for while the save is under way, so only the saver is expected to start,
    // with nothing after it.
    host.deliver(save);
    host.deliver(load);

    assertEquals(AudioCacheSaver.class.getName(),
        shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    assertNull(shadowOf(host.app).getNextStartedService());

    // Running the saver by hand finishes the save, after which the held load should start; b.cache
    // does not exist, so the loader reports FILE_NOT_FOUND with that name.
    host.deliver(new Intent(host.app, AudioCacheSaver.class).putExtras(save));
    host.run();

    assertTrue(host.app.getFileStreamPath("a.cache").exists());
    assertEquals(1, loads.size());
    assertEquals("b.cache", loads.get(0).getStringExtra("com.brirenex.lguputrialineoffln.extra.FILENAME"));
  }
}
