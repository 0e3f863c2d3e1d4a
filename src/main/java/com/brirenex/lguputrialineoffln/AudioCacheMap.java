/*
 * Keeps one cache file's items behind this map's own lock and bounds how many there are through
 * add. Setters create a missing key through item() and so may evict another item; the status
 * setters notify statusListener only after leaving the lock. readFrom and writeTo move the whole
 * map to and from a JSON array of item objects, and transferFrom merges another map in. Evicted
 * files are deleted by a FileDeleteTask, whose outcome reaches deleteCallback.
 */
package com.brirenex.lguputrialineoffln;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Scanner;

/**
 * The items of one cache file, by key (URI), oldest first. It holds at most size items: a new item
 * beyond that evicts an unpinned one, lowest priority first, then oldest, and deletes its file.
 */
public class AudioCacheMap {

  public interface CacheDeleteListener {
    void onDeleted(String key, String cacheFileName, boolean success);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * Both listeners are volatile so they can be replaced from any thread; each use copies the field
   * into a local before its null check.
   */
  volatile CacheDeleteListener deleteCallback;
  volatile AudioCacheApi.CacheStatusListener statusListener;

  private final int size;
  /**
   * Insertion order is the age order: iteration meets the oldest item first.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

  public AudioCacheMap(int size, CacheDeleteListener deleteCallback) {
    this.size = size;
    this.deleteCallback = deleteCallback;
  }

  public void setStatus(String key, CacheItem.CacheStatus status) {
    synchronized (this) {
      item(key).status = status;
    }
    // Called after the synchronized block, so this call never runs the listener while holding this
    // map's lock.
    onStatusChanged(key, status);
  }

  public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
    synchronized (this) {
      CacheItem item = item(key);
      item.progress = progress;
      item.status = status;
    }
    onStatusChanged(key, status);
  }

  public synchronized void setPinned(String key, boolean pinned) {
    item(key).pinned = pinned;
  }

  public synchronized void setPriority(String key, int priority) {
    item(key).priority = priority;
  }

  public synchronized void setPath(String key, String path) {
    item(key).path = path;
  }

  public synchronized boolean isInCache(String key) {
    return items.containsKey(key);
  }

  public synchronized boolean isDownloaded(String key) {
    // An absent key reads as CacheItem.empty(), which is READY, so this returns false rather than
    // throwing.
    return getItem(key).status == CacheItem.CacheStatus.DOWNLOADED;
  }

  public synchronized String getPath(String key) {
    return getItem(key).path;
  }

  public String getFileName(String key) {
    return AudioCacheService.getBaseName(getPath(key));
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  // Maps are made before any Context exists; Android points java.io.tmpdir at the app's cache dir.
  public String getDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
  }

  // A path in getDirectory(), named from the URI, where no file is yet.
  public String getTempPath(String uri) {
    // Every character other than letters, digits, underscore, dot and hyphen becomes an
    // underscore; for example, a base name of "my song.mp3" gives "my_song.mp3".
    String name = AudioCacheService.getBaseName(uri).replaceAll("[^\\w.-]", "_");
    File file = new File(getDirectory(), name);

    // With my_song.mp3 taken, the next tries are 1_my_song.mp3, 2_my_song.mp3 and so on, until a
    // name is free.
    for (int i = 1; file.exists(); i++) {
      file = new File(getDirectory(), i + "_" + name);
    }

    return file.getPath();
  }

  // Moves the other map's items into this one; an item in both takes the other's.
  public void transferFrom(AudioCacheMap other) {
    List<CacheItem> moved;

    // The other map is emptied under its own lock and this one is filled under this lock, so both
    // are never held at once; add applies this map's size, so a merge may evict items and delete
    // their files.
    synchronized (other) {
      moved = new ArrayList<CacheItem>(other.items.values());
      other.items.clear();
    }

    synchronized (this) {
      for (CacheItem item : moved) {
        add(item);
      }
    }
  }

  /**
   * Reads the items of a file written by writeTo; a missing file throws FileNotFoundException, one
   * that is not a cache file an IOException.
   */
  public void readFrom(File file) throws IOException {
    Scanner scanner = new Scanner(new FileInputStream(file), "UTF-8").useDelimiter("\\A");

    try {
      JSONArray array = new JSONArray(scanner.hasNext() ? scanner.next() : "");

      // Entries go straight into items, not through add, so a file with more than size items loads
      // whole and nothing is evicted; entries parsed before a bad one stay in the map.
      synchronized (this) {
        for (int i = 0; i < array.length(); i++) {
          JSONObject json = array.getJSONObject(i);
          CacheItem item = new CacheItem(json.getString("key"));

          item.path = json.optString("path");
          item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
          item.progress = json.optInt("progress");
          item.pinned = json.optBoolean("pinned");
          item.priority = json.optInt("priority");
          items.put(item.key, item);
        }
      }
    }
    catch (JSONException | IllegalArgumentException e) {
      throw new IOException("Not a cache file: " + file, e);
    }
    finally {
      scanner.close();
    }
  }

  public void writeTo(File file) throws IOException {
    JSONArray array = new JSONArray();

    try {
      // Only building the JSON holds the lock; the file is written after the lock is released.
      synchronized (this) {
        for (CacheItem item : items.values()) {
          array.put(new JSONObject()
              .put("key", item.key)
              .put("path", item.path)
              .put("status", item.status.name())
              .put("progress", item.progress)
              .put("pinned", item.pinned)
              .put("priority", item.priority));
        }
      }
    }
    catch (JSONException e) {
      throw new IOException(e);
    }

    OutputStream out = new FileOutputStream(file);

    try {
      out.write(array.toString().getBytes("UTF-8"));
    }
    finally {
      out.close();
    }
  }

  private void onStatusChanged(String key, CacheItem.CacheStatus status) {
    AudioCacheApi.CacheStatusListener listener = statusListener;

    if (listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  // The item of this key, added when missing.
  private CacheItem item(String key) {
    CacheItem item = items.get(key);

    if (item == null) {
      item = new CacheItem(key);
      add(item);
    }

    return item;
  }

  private void add(CacheItem item) {
    // Removing first moves a re-added key to the newest end instead of leaving it in its old
    // place.
    items.remove(item.key);
    items.put(item.key, item);

    while (items.size() > size) {
      CacheItem victim = null;

      // Only a strictly lower priority replaces the victim, so among equal priorities the oldest
      // wins, and the item just added is never chosen.
      for (CacheItem candidate : items.values()) {
        if (!candidate.pinned && candidate != item &&
            (victim == null || candidate.priority < victim.priority)) {
          victim = candidate;
        }
      }

      // If every other item is pinned, the map stays above size.
      if (victim == null) {
        return;
      }

      items.remove(victim.key);
      delete(victim.key, victim.path);
    }
  }

  private void delete(final String key, final String path) {
    // Items with no file path are dropped with no call to deleteCallback.
    if (path == null || path.length() == 0) {
      return;
    }

    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
      @Override
      public final void onResult(boolean success) {
        CacheDeleteListener callback = deleteCallback;

        if (callback != null) {
          callback.onDeleted(key, path, success);
        }
      }
    }).execute(path);
  }
}
