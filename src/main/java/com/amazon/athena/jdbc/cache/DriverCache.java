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
   * @param providerId The key of the cache entry.
   * @param entry The entry to store.
   */
  @Override
  public void store(String providerId, T entry) {
    // A later store under the same key replaces the earlier entry.
    logger.trace("Storing cache entry of type {}.", entry.getClass().getSimpleName());
    cache.put(providerId, entry);
  }

  /**
   * Retrieve an entry from the cache.
   *
   * @param providerId The key of the cache entry.
   * @return An {@link Optional} containing the retrieved cache entry, or
   *     {@link Optional#empty()} if no entry is found.
   */
  @Override
  public Optional<T> get(String providerId) {
    // ConcurrentHashMap rejects null keys, so a null providerId throws here rather than returning
    // empty.
    T entry = cache.get(providerId);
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
   * @param providerId The key of the cache entry.
   */
  @Override
  public void remove(String providerId) {
    logger.trace("Removing cache entry");
    // Removing a key that is not present does nothing.
    cache.remove(providerId);
  }

  /** Clear all entries from the cache. */
  @Override
  public void clear() {
    logger.trace("Clearing all cache entries");
    cache.clear();
  }
}
