/*
 * A static check of the active network through the system ConnectivityManager, using a context set
 * from outside.
 */
package com.brirenex.lguputrialineoffln;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context in onCreate; before that it reports offline.
 */
public class ConnectivityChecker {

  private static Context context;

  static void setContext(Context applicationContext) {
    context = applicationContext;
  }

  public static boolean isOnline() {
    if (context == null) {
      return false;
    }

    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing ConnectivityManager and no active network both count as offline.
    NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();

    // A network that exists but is still connecting reports false.
    return network != null && network.isConnected();
  }
}
