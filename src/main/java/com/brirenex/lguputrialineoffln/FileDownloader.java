/*
 * Runs one HTTP download per intent on the IntentService worker thread and reports it with local
 * broadcasts. DOWNLOADING comes first, then PROGRESS after each chunk. It ends with DOWNLOADED,
 * ERROR with ERROR_MESSAGE, or CANCELLED when the service was destroyed meanwhile. onHandleIntent
 * checks the target, has download fill the part file, renames it, and always deletes the part
 * file; the destroyed flag set by onDestroy is polled between chunks.
 */
package com.brirenex.lguputrialineoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH. The body goes to a ".part" file beside TO_PATH that takes its
 * name only when complete, so no partial file stays behind. Every broadcast carries the extras it
 * was started with (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...).
 */
public class FileDownloader extends IntentService {

  private volatile boolean destroyed;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fromUri = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.FROM_URI");
    File file = new File(intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.TO_PATH"));
    File partFile = new File(file.getPath() + ".part");
    // The success broadcast is built first and replaced only on IOException, so finishing without
    // a throw sends DOWNLOADED.
    Intent result = broadcast("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.DOWNLOADED", intent);

    send(broadcast("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.DOWNLOADING", intent));

    try {
      // Without OVERWRITE, an existing target is an error and is left untouched, and no request is
      // made.
      if (file.exists() && !intent.getBooleanExtra("com.brirenex.lguputrialineoffln.extra.OVERWRITE", false)) {
        throw new IOException(file + " already exists");
      }

      // A cancelled download returns false and so throws here too, but the CANCELLED broadcast
      // below then replaces the resulting ERROR.
      if (!download(fromUri, partFile, intent) || !partFile.renameTo(file)) {
        throw new IOException("Unable to write " + file);
      }
    }
    catch (IOException e) {
      result = broadcast("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.ERROR", intent)
          .putExtra("com.brirenex.lguputrialineoffln.extra.ERROR_MESSAGE", e.getMessage());
    }
    finally {
      // After a successful rename the part file no longer exists, so this only clears what a
      // failure or cancel left behind.
      partFile.delete();
    }

    send(destroyed ? broadcast("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.CANCELLED", intent) : result);
  }

  // Writes the body of fromUri to toFile; false when the service was stopped first.
  private boolean download(String fromUri, File toFile, Intent intent) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

    try {
      String accept = intent.getStringExtra("com.brirenex.lguputrialineoffln.extra.ACCEPT_HEADER");

      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }

      int code = connection.getResponseCode();

      // Any status outside 200 to 299, for example 404, fails the download before the body is
      // read.
      if (code < 200 || code > 299) {
        throw new IOException(fromUri + ": HTTP " + code);
      }

      String contentType = connection.getContentType();
      // Only the media type is compared, lowercased: "Audio/MPEG; charset=x" becomes "audio/mpeg".
      // A missing header gives the empty string, which is rejected only if the list holds it.
      String mimeType = contentType == null ? "" :
          contentType.split(";")[0].trim().toLowerCase(Locale.US);
      ArrayList<String> unacceptable =
          intent.getStringArrayListExtra("com.brirenex.lguputrialineoffln.extra.UNACCEPTABLE_MIME_TYPES");

      if (unacceptable != null && unacceptable.contains(mimeType)) {
        throw new IOException(fromUri + ": unacceptable type " + mimeType);
      }

      // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is 0 in that case.
      long totalBytes = Math.max(0, connection.getContentLength());
      long progressBytes = 0;
      byte[] buffer = new byte[65536];
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(toFile);

      try {
        // A blocking read returns at least one byte or -1, so the loop ends only at end of stream
        // or on cancellation.
        for (int count; (count = in.read(buffer)) > 0; ) {
          if (destroyed) {
            return false;
          }

          out.write(buffer, 0, count);
          progressBytes += count;
          // One PROGRESS broadcast per chunk of up to 64 KiB, carrying the running and total byte
          // counts as longs.
          send(broadcast("com.brirenex.lguputrialineoffln.FileDownloader.broadcast.PROGRESS", intent)
              .putExtra("com.brirenex.lguputrialineoffln.extra.PROGRESS_BYTES", progressBytes)
              .putExtra("com.brirenex.lguputrialineoffln.extra.TOTAL_BYTES", totalBytes));
        }
      }
      finally {
        out.close();
        in.close();
      }

      return true;
    }
    finally {
      connection.disconnect();
    }
  }

  private static Intent broadcast(String action, Intent received) {
    return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(received);
  }

  private void send(Intent broadcast) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }
}
