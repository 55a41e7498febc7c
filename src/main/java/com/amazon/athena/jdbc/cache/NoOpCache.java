package com.amazon.athena.jdbc.cache;

import java.util.Optional;

/**
 * A no-operation cache implementation that does not perform any actual caching.
 * This class implements the Cache interface with methods that do nothing,
 * making it useful for scenarios where caching should be disabled or bypassed.
 *
 * @param <T> the type of cache entry, which must extend CacheEntry
 */
public class NoOpCache<T extends CacheEntry> implements Cache<T> {
    /**
     * No-op store method that does nothing with the provided entry.
     *
     * @param key identifier for the entry (ignored)
     * @param entry      the cache entry to store (ignored)
     */
    @Override
    public void store(String key, T entry) {
    }

    /**
     * Always returns an empty result, since nothing is cached.
     *
     * @param key identifier for the entry (ignored)
     * @return an empty Optional
     */
    @Override
    public Optional<T> get(String key) {
        // Callers always miss and must fetch fresh credentials each time, so code using this cache
        // must not rely on any earlier store.
        return Optional.empty();
    }

    /**
     * No-op remove method that does nothing with the provided key.
     *
     * @param key identifier for the entry to remove (ignored)
     */
    @Override
    public void remove(String key) {
    }

    /**
     * No-op clear method that does nothing.
     */
    @Override
    public void clear() {
    }
}
