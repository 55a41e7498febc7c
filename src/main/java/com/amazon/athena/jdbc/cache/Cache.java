package com.amazon.athena.jdbc.cache;

import java.util.Optional;

/**
 * Generic cache interface for storing and retrieving entries of different types.
 */
public interface Cache<T extends CacheEntry> {
  /**
   * Store an entry in the cache.
   * @param key key of the entry
   * @param entry The entry to store
   */
  void store(String key, T entry);

  /**
   * Retrieve the cached entry
   * @param key key of the entry
   * @return Cached entry or empty if not found
   */
  Optional<T> get(String key);

  /**
   * Remove the cache entry
   * @param key key of the entry
   */
  void remove(String key);

  /**
   * Clear all cache entries.
   */
  void clear();
}
