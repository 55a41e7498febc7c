package com.amazon.athena.jdbc.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manages the in-memory caches used by the driver, one cache per entry type. The caches are
 * thread safe and are created once on first use. This class does not provide any method to
 * delete the cache entries.
 */
public class CacheManager {

  private static volatile CacheManager instance;
  /**
   * Keys are entry classes, so each entry type gets exactly one cache shared by every caller of
   * this manager. computeIfAbsent on a concurrent map makes two threads asking for the same type
   * receive the same cache instance.
   */
  private final ConcurrentMap<Class<? extends CacheEntry>, Cache<? extends CacheEntry>> caches =
      new ConcurrentHashMap<>(5);

  /**
   * The manager shared by all connections of the driver.
   */
  public static CacheManager getInstance() {
    if (instance == null) {
      synchronized (CacheManager.class) {
        if (instance == null) {
          instance = new CacheManager();
        }
      }
    }
    return instance;
  }

  /**
   * Get the cache instance for the given entry type.
   */
  public <T extends CacheEntry> Cache<T> getCache(Class<T> entryType) {
    // Default to DriverCache
    return (Cache<T>) caches.computeIfAbsent(entryType, k -> new DriverCache<>());
  }
}
