/*
 * Loads one cache file from the app's files dir into a fresh AudioCacheMap on the IntentService
 * worker thread, then hands it to AudioCacheService under the file's name. The outcome goes out as
 * a local broadcast: LOADED, FILE_NOT_FOUND, ERROR or, once the service is being destroyed,
 * CANCELLED. Every extra of the request is copied into that broadcast. A map read after onDestroy
 * is dropped rather than registered.
 */
package com.brirenex.lguputrialineoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files dir into a new map and registers it under the file's name.
 * A merge load treats a file that AudioCacheService has marked not found as missing, so a merged
 * file is never merged twice.
 */
public class AudioCacheLoader extends IntentService {

  /**
   * Set by onDestroy on the main thread and read on the worker thread, so it is volatile.
   */
  private volatile boolean destroyed;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FILENAME");
    boolean merge = intent.getBooleanExtra("com.brirenex.lguputrialineoffln.extra.MERGE_AND_DELETE", false);
    String result = "com.brirenex.lguputrialineoffln.AudioCacheLoader.broadcast.LOADED";

    try {
      // The flag is checked before any file access, so FILE_NOT_FOUND is reported even when the
      // file still exists on disk.
      if (merge && getSharedPreferences("AudioCacheService", MODE_PRIVATE)
          .getBoolean("notfound_" + fileName, false)) {
        throw new FileNotFoundException(fileName);
      }

      AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      cacheMap.readFrom(getFileStreamPath(fileName));

      if (!destroyed) {
        AudioCacheService.registerCacheMap(fileName, cacheMap);
      }
    }
    catch (FileNotFoundException e) {
      result = "com.brirenex.lguputrialineoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    }
    catch (IOException e) {
      result = "com.brirenex.lguputrialineoffln.AudioCacheLoader.broadcast.ERROR";
    }

    // FILENAME and MERGE_AND_DELETE go back as received.
    Intent broadcast = new Intent(destroyed ?
        "com.brirenex.lguputrialineoffln.AudioCacheLoader.broadcast.CANCELLED" : result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }
}
