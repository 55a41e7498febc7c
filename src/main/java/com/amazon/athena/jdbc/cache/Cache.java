package com.amazon.athena.jdbc.cache;

import java.util.Optional;

/**
 * Generic cache interface for storing and retrieving entries of different types.
 */
public interface Cache<T extends CacheEntry> {
  /**
   * Store an entry in the cache.
   * @param providerId key of the entry
   * @param entry The entry to store
   */
  void store(String providerId, T entry);

  /**
   * Retrieve the cached entry
   * @param providerId key of the entry
   * @return Cached entry or empty if not found
   */
  Optional<T> get(String providerId);

  /**
   * Remove the cache entry
   * @param providerId key of the entry
   */
  void remove(String providerId);

  /**
   * Clear all cache entries.
   */
  void clear();
}
