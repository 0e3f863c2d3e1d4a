/*
 * Declares the callback through which a cache map reports an item's new status, by its key.
 */
package com.brirenex.lguputrialineoffln;

/**
 * What AudioCacheService offers to the components that bind to it.
 */
public interface AudioCacheApi {

  interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
  }
}
