/*
 * Runs as an Android service that owns the current audio cache map and drives helper services that
 * load, save, download and update it. Requests come in as onStartCommand actions or as direct
 * calls from bound clients. Each helper reports back by local broadcast to one of four inner
 * receivers registered in onCreate, which update state and send AudioCache broadcasts of their
 * own. The state they share is currentCache, the static name-to-map registry, the save, load and
 * queue names that keep saves and loads one at a time, and a download counter with a pending set
 * that holds the foreground notification up. Changes stamp lastChangeTime, and the map is saved
 * only when it changed since the last successful save: when the last download finishes, on
 * destroy, or on request.
 */
package com.brirenex.lguputrialineoffln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through onBind and call the AudioCacheApi methods directly,
 * while started clients send action intents that onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

  // The map for the current cache:
  AudioCacheMap currentCache;

  /**
   * Static, so a map registered here can be looked up by file name through getCacheMap from
   * anywhere in the process. It stays null until the first registerCacheMap call with a non-empty
   * name, so every reader checks it for null.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Raised by showForegroundNotification and lowered by onDownloadFinished. When it drops to zero
   * or below, it is reset to 0, the map is saved if changed, and the foreground notification is
   * removed.
   */
  private int activeDownloads = 0;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * URIs handed to FileDownloader whose end has not yet been handled. It is null while empty,
   * because removePendingDownload drops the set when its last entry goes. downloadFile uses it to
   * skip repeat requests, and the receivers use it to decide whether an end event should lower
   * activeDownloads.
   */
  private Set<String> pendingDownloads;

  /**
   * Empty until setCurrentFile runs. It is the default target for SAVE_CACHE and LOAD_CACHE, and
   * it is sent as AUDIO_CACHE_FILENAME on each download request.
   */
  String currentFileName = "";

  /**
   * Name of the load in flight. loadFile will not start a second load of the same name, and loader
   * replies for any other name are ignored. onCreate sets it to empty when it registers the loader
   * receiver.
   */
  private String loadingFileName;
  /**
   * Name of the save in flight. While it is non-empty, loadFile queues instead of loading, and
   * startSaveService refuses a second save of the same name.
   */
  private String saveFileName;
  /**
   * Only the latest name asked for during a save is kept. The saver receiver starts it once the
   * save ends by SAVED, CANCELLED or ERROR.
   */
  private String queuedFileName = "";

  /**
   * hasUnsavedChanges compares these two stamps. For example, a change at 1000 after a save at 900
   * counts as unsaved; a SAVED reply at 1200 then clears it.
   */
  private long lastSaveTime;
  private long lastChangeTime;

  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Handles AudioCacheLoader replies in two modes chosen by the MERGE_AND_DELETE extra. A merge
   * folds the loaded map into the current one and discards its file. A plain load takes effect
   * only if its name is still currentFileName.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.brirenex.lguputrialineoffln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FILENAME");

        // A LOADED reply without a name cannot be matched to any request, so it is ignored.
        if (fileName != null && fileName.length() > 0) {

          boolean merge =
              intent.getBooleanExtra("com.brirenex.lguputrialineoffln.extra.MERGE_AND_DELETE", false);

          if (merge) {
            // mergeCache returns false when the name is the current file or no map is registered
            // under it. In that case nothing changes and no LOADED is broadcast.
            if (mergeCache(fileName)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          }
          else {
            // A reply for a file that is no longer current is dropped; only loadingFileName is
            // cleared, and only if it matches.
            if (fileName.equals(currentFileName)) {
              // With merge set, the map the loader registered under this name takes over the
              // current map's entries through transferFrom and becomes currentCache. If no map is
              // registered, setCurrentFile makes an empty one and calls loadFile. That call starts
              // nothing while loadingFileName still holds this name, because it is cleared only
              // afterwards.
              setCurrentFile(fileName, true);

              if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
              }

              // Stamping a change makes the next saveIfChanged write the adopted map back.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
              loadingFileName = "";
            }
            else if (fileName.equals(loadingFileName)) {
              loadingFileName = "";
            }
          }
        }
      }
      else if ("com.brirenex.lguputrialineoffln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FILENAME");

        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      }
      else if ("com.brirenex.lguputrialineoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FILENAME");
        boolean merge =
            intent.getBooleanExtra("com.brirenex.lguputrialineoffln.extra.MERGE_AND_DELETE", false);

        if (merge) {
          markNotFound(AudioCacheService.this, fileName);
        }
        else if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
      else if ("com.brirenex.lguputrialineoffln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FILENAME");
        boolean merge =
            intent.getBooleanExtra("com.brirenex.lguputrialineoffln.extra.MERGE_AND_DELETE", false);

        if (!merge && fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Each of the three outcomes ends the save named by saveFileName and then starts any load that
   * was queued while it ran. Replies for other names are ignored.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.brirenex.lguputrialineoffln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FILENAME");

        if (fileName != null && fileName.equals(saveFileName)) {
          // Only a successful save moves lastSaveTime, so after CANCELLED or ERROR
          // hasUnsavedChanges still reports the changes.
          lastSaveTime = System.currentTimeMillis();

          broadcastSaved(fileName);
          // saveFileName must be cleared before loadFile runs; otherwise loadFile would see a save
          // still running and just queue the name again.
          saveFileName = "";

          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            // Cleared here too, because loadFile leaves queuedFileName untouched when the name
            // equals loadingFileName and no load starts.
            queuedFileName = "";
          }
        }
      }
      else if ("com.brirenex.lguputrialineoffln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FILENAME");

        if (fileName != null && fileName.equals(saveFileName)) {
          broadcastCancelled(fileName);
          saveFileName = "";

          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }
      else if ("com.brirenex.lguputrialineoffln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FILENAME");

        if (fileName != null && fileName.equals(saveFileName)) {
          broadcastError();
          saveFileName = "";

          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }

  /**
   * Turns FileDownloader events into cache status, notification progress and AudioCache
   * broadcasts. isCurrent is true when the download was requested under the file name that is
   * current now. Events for another cache file still touch the current map when it already has the
   * URI downloaded. Each intent carries one action, so only one of the separate if blocks runs.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isCurrent = false;
      String fileName = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.AUDIO_CACHE_FILENAME");

      if (fileName != null && fileName.equals(currentFileName)) {
        isCurrent = true;
      }

      if ("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI");

        // Events for a non-current file whose URI the current map does not have as downloaded are
        // ignored. Adding a URI that is already pending leaves the set unchanged.
        if (fromUri != null && fromUri.length() > 0 &&
            (isCurrent || currentCache.isDownloaded(fromUri))) {
          String toPath =
              intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.TO_PATH");

          currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
          addPendingDownload(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }

      if ("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || currentCache.isDownloaded(fromUri)) {
            String toPath = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.TO_PATH");

            // A finished download is pinned and marked DOWNLOADED in the current map.
            currentCache.setPinned(fromUri, true);
            currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.brirenex.lguputrialineoffln.extra.AUTOPLAY", false);

            // The PendingIntent passed to downloadFile is fired once the file has arrived. If its
            // owner cancelled it, CanceledException is ignored and handling continues.
            if (autoplay) {
              PendingIntent autoplayIntent =
                  intent.getParcelableExtra("com.brirenex.lguputrialineoffln.extra.AUTOPLAY_INTENT");

              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                  // Ignore PendingIntent cancelled
                }
              }
            }

            // Worked out before removePendingDownload, because after that isPendingDownload is
            // false for this URI. For example, a non-current download still in the set gives true
            // and lowers activeDownloads; the same event with the URI absent leaves the counter
            // alone.
            boolean shouldDecrement = isCurrent || isPendingDownload(fromUri);

            removePendingDownload(fromUri);
            broadcastDownloaded(fromUri, toPath);

            if (shouldDecrement) {
              onDownloadFinished();
            }
          }

          // Runs for every non-current file, whether or not the block above ran.
          // requestSetDownloaded drops the request if the file name, URI or path is null or empty.
          if (!isCurrent) {
            String toPath = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.TO_PATH");
            requestSetDownloaded(fileName, fromUri, toPath, intent);
          }
        }
      }

      if ("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String toPath = null;
        String cacheFileName = "";
        String fromUri = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 &&
            (isCurrent || currentCache.isDownloaded(fromUri))) {

          // Both counts default to 0 when absent and are narrowed to int for setProgress.
          long progressBytes = intent.getLongExtra("com.brirenex.lguputrialineoffln.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.brirenex.lguputrialineoffln.extra.TOTAL_BYTES", 0);

          toPath = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.TO_PATH");

          if (toPath != null) {
            // Only the last path segment is shown, so '/x/cache/a.mp3' is shown as 'a.mp3'. With
            // no path, the text is empty.
            cacheFileName = getBaseName(toPath);
          }

          // Reuses the shared builder, so title, icon and flags carry over and only the text and
          // progress change.
          Notification notification = getNotificationBuilder()
              .setContentText(cacheFileName)
              .setProgress((int) totalBytes, (int) progressBytes, false)
              .build();

          // Uses the same ID that startForeground used, so the foreground notification is updated
          // in place rather than a second one being added.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }

      // Status is set only for URIs the current map cares about. activeDownloads is lowered for a
      // URI that is current or still pending, so a cancelled download of another file still
      // releases its count.
      if ("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 &&
            (isCurrent || currentCache.isDownloaded(fromUri))) {

          currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

          if (isCurrent || isPendingDownload(fromUri)) {
            removePendingDownload(fromUri);
            onDownloadFinished();
          }
        }
        else if (isPendingDownload(fromUri)) {
          // A download for a cache file no longer current still ends here.
          removePendingDownload(fromUri);
          onDownloadFinished();
        }
      }

      // A downloader message travels as the FILE extra of the AudioCache ERROR broadcast, while
      // broadcastError sends an empty FILE. After that, the count is released the same way as for
      // CANCELLED.
      if ("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 &&
            (isCurrent || currentCache.isDownloaded(fromUri))) {

          currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

          String errorMessage =
              intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.ERROR_MESSAGE");

          if (errorMessage != null && errorMessage.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.brirenex.lguputrialineoffln.AudioCache.broadcast.ERROR");

            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

            errorIntent.putExtra("com.brirenex.lguputrialineoffln.extra.FILE", errorMessage);

            localBroadcastManager.sendBroadcast(errorIntent);
          }
          else {
            broadcastError();
          }

          if (isCurrent || isPendingDownload(fromUri)) {
            removePendingDownload(fromUri);
            onDownloadFinished();
          }
        }
        else if (isPendingDownload(fromUri)) {
          removePendingDownload(fromUri);
          onDownloadFinished();
        }
      }
    }
  }

  /**
   * Ends downloads handed to AudioCacheUpdater by requestSetDownloaded, identified by the KEY
   * extra. SAVED fires the autoplay intent and always broadcasts DOWNLOADED. Each outcome lowers
   * activeDownloads only if the URI is still pending, so a URI that FileDownloaderReceiver already
   * released is not counted twice.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.brirenex.lguputrialineoffln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

        String uri = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.KEY");

        if (uri != null && uri.length() > 0) {

          String toPath = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.brirenex.lguputrialineoffln.extra.AUTOPLAY", false);

          if (autoplay) {
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.brirenex.lguputrialineoffln.extra.AUTOPLAY_INTENT");

            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException e) {
                // Ignore PendingIntent cancelled
              }
            }
          }

          if (isPendingDownload(uri)) {
            removePendingDownload(uri);
            broadcastDownloaded(uri, toPath);
            onDownloadFinished();
          }
          else {
            broadcastDownloaded(uri, toPath);
          }
        }
      }
      else if ("com.brirenex.lguputrialineoffln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.KEY");

        if (uri != null && uri.length() > 0) {
          if (isPendingDownload(uri)) {
            removePendingDownload(uri);
            onDownloadFinished();
          }
        }
      }
      else if ("com.brirenex.lguputrialineoffln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.KEY");

        if (uri != null && uri.length() > 0) {
          if (isPendingDownload(uri)) {
            removePendingDownload(uri);
            onDownloadFinished();
          }
        }
      }
    }
  }

  /**
   * Given to each AudioCacheMap this service creates or adopts. It turns each deletion result into
   * a DELETED broadcast, or into a per-file ERROR with a localized message naming the file.
   */
  private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
    @Override
    public final void onDeleted(String key, String cacheFileName, boolean success) {
      if (success) {
        broadcastDeleted(key, cacheFileName);
      }
      else {
        broadcastErrorForFile(key, getString(R.string.unable_to_delete_file, cacheFileName));
      }
    }
  };

  /**
   * When non-null, it is called after the STATUS_CHANGE broadcast for each change that reaches
   * internalStatusListener.
   */
  private AudioCacheApi.CacheStatusListener statusListener;

  /**
   * Set as statusListener on the current map. Each change it reports stamps lastChangeTime, which
   * is what makes hasUnsavedChanges true.
   */
  private AudioCacheApi.CacheStatusListener internalStatusListener = new AudioCacheApi.CacheStatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatus(key, status);

      if (statusListener != null) {
        statusListener.onStatusChanged(key, status);
      }
    }
  };

  /**
   * The status goes out as the enum constant's name so it can travel as a string extra. This and
   * the other broadcast helpers use LocalBroadcastManager, so delivery stays inside this process.
   */
  private void broadcastStatus(String fromUri, CacheItem.CacheStatus status) {
    Intent intent = new Intent();
    intent.setAction(
        "com.brirenex.lguputrialineoffln.AudioCache.broadcast.STATUS_CHANGE");

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.brirenex.lguputrialineoffln.extra.STATUS", status.name());
    intent.putExtra("com.brirenex.lguputrialineoffln.extra.FILE", fromUri);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The empty FILE extra and the missing ERROR_MESSAGE set this apart from broadcastErrorForFile.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(
        "com.brirenex.lguputrialineoffln.AudioCache.broadcast.ERROR");

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.brirenex.lguputrialineoffln.extra.FILE", "");

    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorForFile(String uri, String message) {
    Intent intent = new Intent();
    intent.setAction(
        "com.brirenex.lguputrialineoffln.AudioCache.broadcast.ERROR");

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.brirenex.lguputrialineoffln.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.brirenex.lguputrialineoffln.extra.FILE", uri);

    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.brirenex.lguputrialineoffln.AudioCache.broadcast.CANCELLED");

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.brirenex.lguputrialineoffln.extra.FILENAME", fileName);

    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(
        "com.brirenex.lguputrialineoffln.AudioCache.broadcast.SAVED");

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.brirenex.lguputrialineoffln.extra.FILENAME", fileName);

    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction(
        "com.brirenex.lguputrialineoffln.AudioCache.broadcast.LOADED");

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.brirenex.lguputrialineoffln.extra.FILENAME", fileName);

    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(
        "com.brirenex.lguputrialineoffln.AudioCache.broadcast.DOWNLOADED");

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI", fromUri);
    intent.putExtra("com.brirenex.lguputrialineoffln.extra.TO_PATH", toPath);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * A separate action from DOWNLOADED, so listeners can tell a cache hit from a fresh download.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(
        "com.brirenex.lguputrialineoffln.AudioCache.broadcast.ALREADY_IN_CACHE");

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI", fromUri);
    intent.putExtra("com.brirenex.lguputrialineoffln.extra.TO_PATH", toPath);

    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(
        "com.brirenex.lguputrialineoffln.AudioCache.broadcast.DOWNLOADING");

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI", fromUri);
    intent.putExtra("com.brirenex.lguputrialineoffln.extra.TO_PATH", toPath);

    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(
        "com.brirenex.lguputrialineoffln.AudioCache.broadcast.DELETED");

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI", fromUri);
    intent.putExtra("com.brirenex.lguputrialineoffln.extra.TO_PATH", toPath);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
   * them may run before onCreate.
   */
  LocalBroadcastManager localBroadcastManager;

  public AudioCacheService() {
    // Gives currentCache a map from construction on. Its statusListener is attached in onCreate.
    currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
  }

  /**
   * Each call counts one active download before entering the foreground, so each call needs a
   * matching onDownloadFinished. A repeat startForeground with the same ID replaces the shown
   * notification.
   */
  private void showForegroundNotification(Notification notification) {
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Hands a download that finished for a non-current cache file to AudioCacheUpdater as a
   * SET_DOWNLOADED action, naming the cache file, the URI as KEY, and the path.
   */
  private void requestSetDownloaded(String cacheFileName, String uriString, String path, Intent receivedIntent) {
    // Make sure we got complete data
    if (cacheFileName == null || cacheFileName.isEmpty() ||
        uriString == null || uriString.isEmpty() ||
        path == null || path.isEmpty()) {
      return;
    }

    Intent setDownloadedIntent =
        new Intent("com.brirenex.lguputrialineoffln.AudioCacheUpdater.action.SET_DOWNLOADED", null,
            getApplicationContext(), AudioCacheUpdater.class);

    // Copy all extras from the received intent, so we can be sure the autoplay related data will be copied too.
    if (receivedIntent != null) {
      // Copied first, so the three explicit extras below replace any same-named keys from the
      // received intent.
      setDownloadedIntent.putExtras(receivedIntent.getExtras());
    }

    setDownloadedIntent.putExtra("com.brirenex.lguputrialineoffln.extra.AUDIO_CACHE_FILENAME", cacheFileName);
    setDownloadedIntent.putExtra("com.brirenex.lguputrialineoffln.extra.KEY", uriString);
    setDownloadedIntent.putExtra("com.brirenex.lguputrialineoffln.extra.PATH", path);
    // ContextCompat uses startForegroundService on API 26 and above and startService below it.
    ContextCompat.startForegroundService(this, setDownloadedIntent);
  }

  /**
   * Register a cache map for the given file name, or remove it when the map is null.
   */
  public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
    // Null or empty names are ignored, a null map removes the name, and registering a name again
    // replaces its earlier map.
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }

      if (cacheMap != null) {
        cacheMaps.put(fileName, cacheMap);
      }
      else {
        cacheMaps.remove(fileName);
      }
    }
  }

  private static void markNotFound(Context context, String fileName) {
    if (fileName == null || fileName.length() <= 0) {
      return;
    }

    SharedPreferences sharedPreferences =
        context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();

      if (editor != null) {
        // The flag is stored under 'notfound_' followed by the name, so 'a.map' becomes
        // 'notfound_a.map'. apply() writes it in the background.
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
      }
    }
  }

  private void startSaveService(String fileName, AudioCacheMap cacheMap) {
    // AudioCacheSaver gets only the name in FILENAME, so the map is registered first to make it
    // findable through getCacheMap. Starting a save of a different name while one runs replaces
    // saveFileName, and replies for the earlier save are then ignored.
    if (fileName != null && fileName.length() > 0 && cacheMap != null &&
        !fileName.equals(saveFileName)) {

      Intent saveIntent = new Intent(this, AudioCacheSaver.class);

      registerCacheMap(fileName, cacheMap);
      saveIntent.putExtra("com.brirenex.lguputrialineoffln.extra.FILENAME", fileName);
      saveFileName = fileName;

      ContextCompat.startForegroundService(this, saveIntent);
    }
  }

  /**
   * Return the cache map that is registered to the given file name.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    AudioCacheMap cacheMap = null;

    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
      cacheMap = cacheMaps.get(fileName);
    }

    return cacheMap;
  }

  /**
   * Load (merge) the given file with the current list.
   */
  private boolean mergeCache(String fileName) {
    // Adopts the map registered under fileName as currentCache after copying the current map's
    // entries into it. It then discards the source: its file is deleted in the background, the
    // name is flagged not found, and the name is unregistered. Merging the current file into
    // itself is refused.
    boolean success = false;

    if (fileName != null && fileName.length() > 0) {

      if (!fileName.equals(currentFileName)) {

        AudioCacheMap cacheMap = getCacheMap(fileName);

        if (cacheMap != null) {
          cacheMap.deleteCallback = deleteCallback;
          cacheMap.statusListener = internalStatusListener;

          if (cacheMap != currentCache) {
            if (currentCache != null) {
              cacheMap.transferFrom(currentCache);
            }
          }

          currentCache = cacheMap;
          // Re-registered under the current name, so a later save finds the merged map;
          // registerCacheMap ignores an empty currentFileName.
          registerCacheMap(currentFileName, currentCache);

          // getFileStreamPath resolves the name inside the app's private files directory.
          File file = getFileStreamPath(fileName);

          String absolutePath = file.getAbsolutePath();

          if (file.exists()) {
            // The delete result is ignored, so the merge reports success whether or not the file
            // is removed.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
              @Override
              public final void onResult(boolean result) {
                // Result is ignored
              }
            });
            task.execute(absolutePath);
          }

          // Mark as not found
          markNotFound(this, fileName);

          // cacheMaps is non-null here, because getCacheMap just found a map in it.
          cacheMaps.remove(fileName);

          success = true;
        }
      }
    }

    return success;
  }

  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSaveService(currentFileName, currentCache);
    }
  }

  private boolean hasUnsavedChanges() {
    // Strictly greater, so a change stamped in the same millisecond as the last save counts as
    // saved.
    return lastChangeTime > lastSaveTime;
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    // Built once and reused. The 'audio_cache' ID matches the channel that onCreate creates on API
    // 26 and above. Text and progress set by one caller remain until the next caller changes them.
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }

    return notificationBuilder;
  }

  private void removePendingDownload(String fromUri) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(fromUri);

      if (pendingDownloads.isEmpty()) {
        // Dropping the empty set means addPendingDownload creates a fresh ArraySet next time.
        pendingDownloads = null;
      }
    }
  }

  private void onDownloadFinished() {
    // Clamping at 0 means an extra finish event cannot leave the count below zero. For example, at
    // 1 a finish brings it to 0, saves if changed, and removes the notification with
    // stopForeground(true); at 2 it only drops to 1.
    --activeDownloads;

    if (activeDownloads <= 0) {
      activeDownloads = 0;

      saveIfChanged();

      stopForeground(true);
    }
  }

  static String getBaseName(String filePath) {
    // Splits at the last '/', and falls back to '\\' only when there is no '/'. 'a/b/c.mp3' gives
    // 'c.mp3', 'C:\\x\\d.mp3' gives 'd.mp3', 'e.mp3' stays 'e.mp3', 'dir/' gives '' and null gives
    // ''.
    String basename = "";

    if (filePath != null) {
      // Extract file name from the path
      int lastSlash = filePath.lastIndexOf('/');

      if (lastSlash < 0) {
        lastSlash = filePath.lastIndexOf('\\');
      }

      if (lastSlash >= 0) {
        basename = filePath.substring(lastSlash + 1);
      }
      else {
        basename = filePath;
      }
    }

    return basename;
  }

  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }

    pendingDownloads.add(fromUri);
  }

  final void saveCache(String theFileName) {
    // Always writes the current map, under whatever name is given; startSaveService ignores a null
    // or empty name.
    startSaveService(theFileName, currentCache);
  }

  final void loadFile(String newFileName) {
    // A null or empty name does nothing. A name already loading does nothing. Otherwise
    // AudioCacheLoader is started and loadingFileName is set so its reply is recognized.
    if (newFileName != null && newFileName.length() > 0) {
      if (saveFileName != null && saveFileName.length() > 0) {
        // A load asked for while a save runs is started when the save ends.
        queuedFileName = newFileName;
      }
      else if (!newFileName.equals(loadingFileName)) {
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        loadIntent.putExtra("com.brirenex.lguputrialineoffln.extra.FILENAME", newFileName);
        loadingFileName = newFileName;
        startService(loadIntent);

        // Once the queued name has started loading, it must not be started again when the running
        // save ends.
        if (newFileName.equals(queuedFileName)) {
          queuedFileName = "";
        }
      }
    }
  }

  // Tell us whether the given URI is currently being downloaded
  final boolean isPendingDownload(String fromUri) {
    boolean pending = false;

    if (pendingDownloads != null) {
      if (fromUri != null) {
        pending = pendingDownloads.contains(fromUri);
      }
    }

    return pending;
  }

  // Start downloading the bytes of the given URI
  public final boolean queueDownload(String fromUri) {
    // Same as downloadFile with the cache check on, no autoplay and no callback intent.
    return downloadFile(fromUri, false, false, null);
  }

  public final boolean downloadFile(String fromUri, boolean ignoreCache, boolean autoplay,
      PendingIntent onDownloadedIntent) {
    // Returns before the counter is raised, so a repeat request does not add a second count.
    if (isPendingDownload(fromUri)) {
      return true;
    }

    // The foreground is entered before anything else is checked, so every later return except a
    // started download calls onDownloadFinished itself. The result is true for a pending URI, a
    // cache hit, or a started request; it is false for no map, an empty URI, or no connection.
    Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();
    showForegroundNotification(notification);

    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      if (!ignoreCache) {
        // ignoreCache skips this shortcut. An entry whose file is gone from disk also falls
        // through to a new download.
        if (currentCache.isInCache(fromUri)) {
          String path = currentCache.getPath(fromUri);

          if (new File(path).exists()) {
            currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
            broadcastAlreadyInCache(fromUri, path);
            onDownloadFinished();
            return true;
          }
        }
      }

      if (ConnectivityChecker.isOnline()) {
        currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

        File cacheDirFile = new File(currentCache.getDirectory());

        // Creates the map's directory before FileDownloader writes into it; the result of mkdirs
        // is not checked.
        cacheDirFile.mkdirs();

        // The item's path is switched to the temporary path, and TO_PATH is read back from the map
        // after that.
        String tempPath = currentCache.getTempPath(fromUri);
        currentCache.setPath(fromUri, tempPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);

        downloadIntent.putExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.brirenex.lguputrialineoffln.extra.TO_PATH",
            currentCache.getPath(fromUri));

        downloadIntent.putExtra("com.brirenex.lguputrialineoffln.extra.ACCEPT_HEADER", "audio/*");

        downloadIntent.putExtra("com.brirenex.lguputrialineoffln.extra.AUTOPLAY", autoplay);
        // Tags the request with the current file, so FileDownloaderReceiver can tell later whether
        // the cache was switched in the meantime.
        downloadIntent.putExtra("com.brirenex.lguputrialineoffln.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.brirenex.lguputrialineoffln.extra.TIMESTAMP", System.currentTimeMillis());

        if (onDownloadedIntent != null) {
          downloadIntent.putExtra("com.brirenex.lguputrialineoffln.extra.AUTOPLAY_INTENT",
              onDownloadedIntent);
        }

        downloadIntent.putExtra("com.brirenex.lguputrialineoffln.extra.OVERWRITE", false);

        // Don't download any HTML
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.brirenex.lguputrialineoffln.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptable);

        startService(downloadIntent);
        // Marked pending after the request is sent, so from now on a repeat downloadFile for this
        // URI returns early.
        addPendingDownload(fromUri);
        return true;
      }
    }

    onDownloadFinished();
    return false;
  }

  // Returns the directory of the current cache
  public final String getCacheDirectory() {
    String directory = "";

    if (currentCache != null) {
      directory = currentCache.getDirectory();
    }

    return directory;
  }

  final void setCurrentFile(String newFileName, boolean merge) {
    // A registered map is adopted, first taking over the current map's entries when merge is set.
    // Otherwise an empty map is registered under the name and a load is requested. currentFileName
    // is set last, and the loader receiver adopts a plain LOADED reply only when its name equals
    // currentFileName, which leads back here with merge true.
    AudioCacheMap cacheMap = getCacheMap(newFileName);

    if (cacheMap == null) {
      currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
      currentCache.statusListener = internalStatusListener;
      registerCacheMap(newFileName, currentCache);
      loadFile(newFileName);
    }
    else {
      cacheMap.deleteCallback = deleteCallback;
      cacheMap.statusListener = internalStatusListener;

      if (merge && currentCache != null && cacheMap != currentCache) {
        cacheMap.transferFrom(currentCache);
      }

      currentCache = cacheMap;
    }

    currentFileName = newFileName;
  }

  // Delete the cached file of this URI
  public final boolean deleteCachedFile(String fromUri) {
    // Returns true whenever the URI is in the current map, even if the path is empty or the
    // deletion later fails. The outcome arrives later as a DELETED or per-file ERROR broadcast, or
    // with no broadcast when the file is already gone.
    boolean queued = false;

    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      if (currentCache.isInCache(fromUri)) {

        String path = currentCache.getPath(fromUri);

        if (path != null && path.length() > 0) {
          if (new File(path).exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
              @Override
              public final void onResult(boolean success) {
                // The item stays in the map, unpinned and READY, and only the file on disk is
                // removed.
                if (success) {
                  // Unpin it and mark it ready again
                  currentCache.setPinned(fromUri, false);
                  currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                  broadcastDeleted(fromUri, path);
                }
                else {
                  broadcastErrorForFile(fromUri, getString(R.string.unable_to_delete_file, path));
                }
              }
            });

            deleteTask.execute(path);
          }
          else {
            // File doesn't exist, just unpin it
            currentCache.setPinned(fromUri, false);
            currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
          }
        }

        queued = true;
      }
    }

    return queued;
  }

  public final CacheItem getCacheItem(String fromUri) {
    // currentCache is null only after onDestroy, and then an empty item is returned.
    if (currentCache != null) {
      return currentCache.getItem(fromUri);
    }

    return CacheItem.empty();
  }

  public final boolean isDownloaded(String fromUri) {
    // This and the accessors below return false, an empty string, or do nothing once onDestroy has
    // cleared currentCache.
    if (currentCache != null) {
      return currentCache.isDownloaded(fromUri);
    }

    return false;
  }

  public final boolean isInCache(String key) {
    if (currentCache != null) {
      return currentCache.isInCache(key);
    }

    return false;
  }

  public final String getCachePath(String key) {
    if (currentCache != null) {
      return currentCache.getPath(key);
    }

    return "";
  }

  public final String getCacheFileName(String key) {
    if (currentCache != null) {
      return currentCache.getFileName(key);
    }

    return "";
  }

  public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
    if (currentCache != null) {
      currentCache.setStatus(fromUri, status);
    }
  }

  public final void setItemProgress(String fromUri, int newProgress, CacheItem.CacheStatus status) {
    if (currentCache != null) {
      currentCache.setProgress(fromUri, newProgress, status);
    }
  }

  public final void setItemPinned(String fromUri, boolean pinned) {
    if (currentCache != null) {
      currentCache.setPinned(fromUri, pinned);
    }
  }

  public final void setItemPriority(String fromUri, int priority) {
    if (currentCache != null) {
      currentCache.setPriority(fromUri, priority);
    }
  }

  @Override
  public IBinder onBind(final Intent theIntent) {
    // A new ServiceBinder wraps this instance on each bind.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // For local broadcasts
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Set here, before any downloadFile call can reach ConnectivityChecker.isOnline.
    ConnectivityChecker.setContext(getApplicationContext());
    notificationManager = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from API 26. IMPORTANCE_LOW keeps the progress silent, and
    // VISIBILITY_SECRET hides it on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
          new NotificationChannel("audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);

      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);

      notificationManager.createNotificationChannel(channel);
    }

    // The constructor already made a map; this only replaces one that is null or the shared EMPTY
    // map.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    }

    // Attached here, so changes stamp lastChangeTime from the start.
    currentCache.statusListener = internalStatusListener;

    // The null checks keep each receiver from being registered twice.
    if (downloaderReceiver == null) {
      IntentFilter downloadFilter =
          new IntentFilter("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.DOWNLOADED");

      downloadFilter.addAction("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.DOWNLOADING");
      downloadFilter.addAction("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.PROGRESS");
      downloadFilter.addAction("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.CANCELLED");
      downloadFilter.addAction("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.ERROR");
      downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
    }

    if (saverReceiver == null) {
      IntentFilter saverFilter =
          new IntentFilter("com.brirenex.lguputrialineoffln.AudioCacheSaver.broadcast.SAVED");

      saverFilter.addAction("com.brirenex.lguputrialineoffln.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.brirenex.lguputrialineoffln.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
      // The fields start null. Setting them to empty here matches onDestroy, which resets them the
      // same way.
      saveFileName = "";
    }

    if (loaderReceiver == null) {
      IntentFilter loaderFilter =
          new IntentFilter("com.brirenex.lguputrialineoffln.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.brirenex.lguputrialineoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.brirenex.lguputrialineoffln.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.brirenex.lguputrialineoffln.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
      loadingFileName = "";
    }

    if (updaterReceiver == null) {
      IntentFilter updaterFilter =
          new IntentFilter("com.brirenex.lguputrialineoffln.AudioCacheUpdater.broadcast.SAVED");

      updaterFilter.addAction("com.brirenex.lguputrialineoffln.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.brirenex.lguputrialineoffln.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are removed before saveIfChanged, so this instance does not handle the reply to a
    // save it starts here.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saveFileName = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Must run before currentCache is cleared, because the save registers and writes that map.
    saveIfChanged();

    if (currentCache != null) {
      // Detached, so a map still held in the static registry no longer calls into this destroyed
      // service.
      currentCache.statusListener = null;
      currentCache.deleteCallback = null;
    }

    currentCache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(final Intent theIntent, int flags, int startId) {
    String action = theIntent.getAction();
    // START_NOT_STICKY means the system does not recreate the service after killing it unless
    // start intents are pending. START and SET_ITEM do nothing beyond starting the service.
    int command = Service.START_NOT_STICKY;

    if (action.equals("com.brirenex.lguputrialineoffln.AudioCache.action.START")) {
      // Nothing to do
    }
    else if (action.equals("com.brirenex.lguputrialineoffln.AudioCache.action.SAVE_CACHE")) {
      String targetFileName= theIntent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FILENAME");

      // A missing FILENAME falls back to currentFileName. If both are empty, startSaveService
      // receives an empty or null name and does nothing.
      if (targetFileName == null || targetFileName.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          targetFileName = currentFileName;
        }
      }

      boolean onlyIfChanged =
          theIntent.getBooleanExtra("com.brirenex.lguputrialineoffln.extra.ONLY_IF_CHANGED", false);

      // With ONLY_IF_CHANGED, a change stamped at 500 after a save at 400 is saved, while one at
      // 300 is not.
      if (!onlyIfChanged || hasUnsavedChanges()) {
        saveCache(targetFileName);
      }
    }
    else if (action.equals("com.brirenex.lguputrialineoffln.AudioCache.action.LOAD_CACHE")) {
      String targetFileName = theIntent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FILENAME");

      if (targetFileName == null || targetFileName.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          targetFileName = currentFileName;
        }
      }

      loadFile(targetFileName);
    }
    else if (action.equals("com.brirenex.lguputrialineoffln.AudioCache.action.SET_ITEM")) {
      // Nothing to do
    }
    else if (action.equals("com.brirenex.lguputrialineoffln.AudioCache.action.DOWNLOAD")) {
      String fromUri = theIntent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI");

      // OVERWRITE becomes downloadFile's ignoreCache, so true forces a fresh download even when
      // the file is cached.
      boolean overwrite =
          theIntent.getBooleanExtra("com.brirenex.lguputrialineoffln.extra.OVERWRITE", false);

      boolean autoplay =
          theIntent.getBooleanExtra("com.brirenex.lguputrialineoffln.extra.AUTOPLAY", false);

      PendingIntent onDownloadedIntent =
          theIntent.getParcelableExtra("com.brirenex.lguputrialineoffln.extra.AUTOPLAY_INTENT");

      downloadFile(fromUri, overwrite, autoplay, onDownloadedIntent);
    }
    else if (action.equals("com.brirenex.lguputrialineoffln.AudioCache.action.DELETE")) {
      String fromUri = theIntent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI");

      deleteCachedFile(fromUri);
    }

    return command;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind for later binds.
    return true;
  }

  static int getDefaultCacheSize() {
    // The same capacity is passed to each AudioCacheMap created here.
    return 1024; // Default to 1K
  }
}
