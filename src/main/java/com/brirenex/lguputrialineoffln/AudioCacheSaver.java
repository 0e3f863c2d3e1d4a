/*
 * Writes the map that AudioCacheService has registered under FILENAME to the file of that name,
 * working as a foreground service on the IntentService worker thread. It broadcasts SAVED. It
 * broadcasts ERROR when no map is registered or the write fails, and CANCELLED once the service is
 * destroyed. Each broadcast carries the request's extras, and the service then leaves the
 * foreground.
 */
package com.brirenex.lguputrialineoffln;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file of the app's files dir. It is started with
 * startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

  private static final int NOTIFICATION_ID = 2;

  private volatile boolean destroyed;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  // The notification of a cache worker in the foreground, on the channel AudioCacheService creates.
  static Notification getForegroundNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setShowWhen(false)
        .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Entering the foreground on each start command, before the intent is queued, meets the prompt
    // startForeground call that startForegroundService requires.
    startForeground(NOTIFICATION_ID, getForegroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FILENAME");
    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
    String result = "com.brirenex.lguputrialineoffln.AudioCacheSaver.broadcast.ERROR";

    if (cacheMap != null) {
      try {
        cacheMap.writeTo(getFileStreamPath(fileName));
        result = "com.brirenex.lguputrialineoffln.AudioCacheSaver.broadcast.SAVED";
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    Intent broadcast = new Intent(destroyed ?
        "com.brirenex.lguputrialineoffln.AudioCacheSaver.broadcast.CANCELLED" : result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    // Removes the notification; the next queued intent enters the foreground again through
    // onStartCommand.
    stopForeground(true);
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }
}
