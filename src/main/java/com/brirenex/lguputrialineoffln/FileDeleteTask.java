/*
 * Runs file deletions on an AsyncTask and passes one combined result to an optional listener.
 */
package com.brirenex.lguputrialineoffln;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; the listener hears on the main thread whether every
 * one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface FileDeleteListener {
    void onResult(boolean success);
  }

  private final FileDeleteListener listener;

  public FileDeleteTask(FileDeleteListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;

    for (String path : paths) {
      File file = new File(path);
      // A file that is already missing counts as deleted; one failure makes the whole result
      // false, but the remaining paths are still tried.
      success &= file.delete() || !file.exists();
    }

    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (listener != null) {
      listener.onResult(success);
    }
  }
}
