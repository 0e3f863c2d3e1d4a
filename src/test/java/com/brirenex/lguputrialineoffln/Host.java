/*
 * Stands in for Android's service lifecycle under Robolectric. Tests and Start hand start intents
 * to deliver or start, and Host keeps one ServiceController per service class, starts each with a
 * rising start id and records the last id given to each class. run alternates idling every live
 * looper with delivering the services the app itself asked to start, then destroys a service once
 * it has stopped itself with its latest id. The constructor clears static state left by earlier
 * tests, and close must be called at the end to drop receivers, services and downloaded files.
 */
package com.brirenex.lguputrialineoffln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part for the app's services, as Robolectric leaves it out: a started service runs, one
 * instance per class, an IntentService handles its intents on its worker, and a service that has
 * stopped itself with its last start id is destroyed. Used by the tests and by Start.
 */
class Host {

  final Application app = RuntimeEnvironment.getApplication();

  /**
   * Keyed by class name, in creation order; an entry stays until its service stops itself or close
   * runs.
   */
  private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  /**
   * The most recent start id handed to each service class, compared in run with the id the service
   * stopped itself with.
   */
  private final Map<String, Integer> lastStartIds = new LinkedHashMap<>();
  private final List<BroadcastReceiver> receivers = new ArrayList<>();
  /**
   * One counter shared by all services, so start ids only grow, starting at 1.
   */
  private int startId;

  Host() {
    // Static state that outlives a test: the broadcast manager singleton and the registered maps.
    setStatic(LocalBroadcastManager.class, "mInstance");
    setStatic(AudioCacheService.class, "cacheMaps");
    // The current playlist is static as well; clearing it keeps one test's playlist from showing
    // up in the next.
    Audioplayer_1593587506_4f7cb31131_PlaylistManager.setCurrentPlaylist(null);
    // AsyncTasks run inline when executed rather than on a pool, so their work is done by the time
    // the loopers go idle.
    ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
  }

  /** The running instance of a service, created first if there is none. */
  <T extends Service> T service(Class<T> serviceClass) {
    // Only creates the service: no onStartCommand is called, so it gets no start id.
    return serviceClass.cast(controller(serviceClass, new Intent(app, serviceClass)).get());
  }

  /** Delivers a start intent to its service, without running anything it starts in turn. */
  Service deliver(Intent intent) {
    try {
      // The service class comes from the intent's explicit component, so an intent without one
      // fails here.
      Class<? extends Service> serviceClass =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      ServiceController<? extends Service> controller = controller(serviceClass, intent);

      // onStartCommand runs on this thread. For an IntentService, the intent is only queued to its
      // worker, which idle later runs.
      controller.withIntent(intent).startCommand(0, ++startId);
      lastStartIds.put(serviceClass.getName(), startId);
      return controller.get();
    }
    catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(intent.toString(), e);
    }
  }

  /** Delivers the intent, then runs every service started from there until the app is quiet. */
  Service start(Intent intent) {
    Service service = deliver(intent);
    run();
    return service;
  }

  /** Runs the services already asked to start, and those they start, until the app is quiet. */
  void run() {
    // Each pass idles all loopers, then takes one start request the app recorded through
    // startService and delivers it. The loop ends when a pass finds none.
    for (Intent next; ; deliver(next)) {
      idle();
      next = shadowOf(app).getNextStartedService();

      if (next == null) {
        break;
      }
    }

    for (String name : new ArrayList<>(services.keySet())) {
      ShadowService shadow = shadowOf(services.get(name).get());

      // As with stopSelf(int) on Android, a service that stopped itself with an older id still has
      // a later start pending and stays alive. For example, with ids 3 and 4 delivered,
      // stopSelf(3) keeps it, while stopSelf(4) destroys it.
      if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(name)) {
        services.remove(name).destroy();
      }
    }
  }

  /** Idles the workers' loopers and the main one until none has work left. */
  void idle() {
    boolean quiet;

    do {
      // Idling one looper can post work to another, so passes repeat until one finds every looper
      // idle.
      quiet = true;

      for (Looper looper : ShadowLooper.getAllLoopers()) {
        // Loopers whose threads have ended are skipped, as are those already idle.
        if (looper != Looper.getMainLooper() && looper.getThread().isAlive() &&
            !shadowOf(looper).isIdle()) {
          shadowOf(looper).idle();
          quiet = false;
        }
      }

      if (!shadowOf(Looper.getMainLooper()).isIdle()) {
        shadowOf(Looper.getMainLooper()).idle();
        quiet = false;
      }
    }
    while (!quiet);
  }

  /** Collects the local broadcasts of these actions as they arrive. */
  List<Intent> listen(String... actions) {
    return listen(new ArrayList<Intent>(), actions);
  }

  /**
   * Adds to the given list, so several calls can share one list, as Start does.
   */
  List<Intent> listen(final List<Intent> received, String... actions) {
    IntentFilter filter = new IntentFilter();

    for (String action : actions) {
      filter.addAction(action);
    }

    // An intent matches only if the filter holds all of its categories, so adding DEFAULT lets
    // broadcasts that carry it through, as well as those with no category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    };
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    receivers.add(receiver);
    return received;
  }

  /** Destroys the running services and drops what the run left behind. */
  void close() {
    for (BroadcastReceiver receiver : receivers) {
      LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    for (ServiceController<? extends Service> controller : services.values()) {
      controller.destroy();
    }

    services.clear();
    // Idling after destroy lets work the services posted while stopping finish before their files
    // are removed.
    idle();
    File[] downloads = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();

    // listFiles gives null when the directory does not exist, which the loop condition covers.
    for (int i = 0; downloads != null && i < downloads.length; i++) {
      downloads[i].delete();
    }
  }

  private ServiceController<? extends Service> controller(Class<? extends Service> serviceClass,
      Intent intent) {
    ServiceController<? extends Service> controller = services.get(serviceClass.getName());

    if (controller == null) {
      // A service is created with the first intent it sees, and later intents reuse it.
      controller = Robolectric.buildService(serviceClass, intent).create();
      services.put(serviceClass.getName(), controller);
    }

    return controller;
  }

  private static void setStatic(Class<?> owner, String field) {
    try {
      Field f = owner.getDeclaredField(field);
      f.setAccessible(true);
      // Sets the static field to null; a missing field becomes an IllegalStateException.
      f.set(null, null);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
