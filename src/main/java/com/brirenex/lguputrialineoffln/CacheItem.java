/*
 * A mutable record of one cached URI; AudioCacheMap creates, changes and serializes these fields
 * under its own lock.
 */
package com.brirenex.lguputrialineoffln;

/**
 * One cached URI: where its file is, how far it got and how the cache must treat it.
 */
public class CacheItem {

  public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public final String key;
  public String path = "";
  public CacheStatus status = CacheStatus.READY;
  public int progress;
  // A pinned item is never evicted to make room.
  public boolean pinned;
  // Lower priorities are evicted first.
  public int priority;

  public CacheItem(String key) {
    this.key = key;
  }

  // "No such item": a fresh item with no key.
  public static CacheItem empty() {
    // Each call returns a new object, so changes to it never reach any map.
    return new CacheItem("");
  }
}
