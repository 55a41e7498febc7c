package com.amazon.athena.jdbc.cache;

import com.amazon.athena.logging.AthenaLogger;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe in-memory cache that stores entries of one type by key. The cache allows for the
 * storage, retrieval, and removal of specific cache entries.
 */

public class DriverCache<T extends CacheEntry> implements Cache<T> {

  /**
   * Trace messages log only the entry type, never the key or the entry contents.
   */
  private static final AthenaLogger logger = AthenaLogger.of(DriverCache.class);
  private final ConcurrentHashMap<String, T> cache;

  public DriverCache() {
    this.cache = new ConcurrentHashMap<>();
  }

  /**
   * Store an entry in the cache.
   *
   * @param key The key of the cache entry.
   * @param entry The entry to store.
   */
  @Override
  public void store(String key, T entry) {
    // A later store under the same key replaces the earlier entry.
    logger.trace("Storing cache entry of type {}.", entry.getClass().getSimpleName());
    cache.put(key, entry);
  }

  /**
   * Retrieve an entry from the cache.
   *
   * @param key The key of the cache entry.
   * @return An {@link Optional} containing the retrieved cache entry, or
   *     {@link Optional#empty()} if no entry is found.
   */
  @Override
  public Optional<T> get(String key) {
    // ConcurrentHashMap rejects null keys, so a null key throws here rather than returning
    // empty.
    T entry = cache.get(key);
    if (entry == null) {
      logger.trace("No entry found for key");
      return Optional.empty();
    }
    logger.trace("Retrieved cache entry of type {}", entry.getClass().getSimpleName());

    return Optional.of(entry);
  }

  /**
   * Remove an entry from the cache.
   *
   * @param key The key of the cache entry.
   */
  @Override
  public void remove(String key) {
    logger.trace("Removing cache entry");
    // Removing a key that is not present does nothing.
    cache.remove(key);
  }

  /** Clear all entries from the cache. */
  @Override
  public void clear() {
    logger.trace("Clearing all cache entries");
    cache.clear();
  }
}
