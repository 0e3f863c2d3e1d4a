/*
 * Handles only SET_DOWNLOADED. It takes the live map registered under AUDIO_CACHE_FILENAME, or
 * else reads that file into a fresh map. It then sets the key's path, pin and status and writes
 * the whole map back to the file. The outcome goes out as SAVED, ERROR or CANCELLED with the
 * request's extras, and the foreground notification is then removed.
 */
package com.brirenex.lguputrialineoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map registered under
 * AUDIO_CACHE_FILENAME, or else that file, gets KEY downloaded at PATH and pinned, and the file is
 * written. Like the saver it works in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

  private static final int NOTIFICATION_ID = 3;

  private volatile boolean destroyed;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(NOTIFICATION_ID, AudioCacheSaver.getForegroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is dropped without a broadcast.
    if (!"com.brirenex.lguputrialineoffln.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }

    String cacheFileName = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.KEY");
    File file = getFileStreamPath(cacheFileName);
    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
    String result = "com.brirenex.lguputrialineoffln.AudioCacheUpdater.broadcast.SAVED";

    try {
      // A fresh map is not registered, so the change reaches only the file; a missing file throws
      // FileNotFoundException and ends as ERROR.
      if (cacheMap == null) {
        cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cacheMap.readFrom(file);
      }

      cacheMap.setPath(key, intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.PATH"));
      // Pinning keeps the item safe from eviction by later adds; setStatus comes last, so a
      // registered map's status listener fires after the path and pin are already set.
      cacheMap.setPinned(key, true);
      cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
      cacheMap.writeTo(file);
    }
    catch (IOException e) {
      result = "com.brirenex.lguputrialineoffln.AudioCacheUpdater.broadcast.ERROR";
    }

    // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as received.
    Intent broadcast = new Intent(destroyed ?
        "com.brirenex.lguputrialineoffln.AudioCacheUpdater.broadcast.CANCELLED" : result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    stopForeground(true);
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }
}
