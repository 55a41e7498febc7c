package com.amazon.athena.jdbc.cache;

/**
 * Marker interface for cache entries
 */
public interface CacheEntry {
}
