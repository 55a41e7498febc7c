package com.amazon.athena.jdbc.cache;

import java.time.Duration;
import java.time.Instant;

import lombok.Builder;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Cache entry class for storing SAML assertion information.
 * It contains the assertion and its expiration time.
 */
@Value
@NonFinal
@Builder
public class SamlAssertionCacheEntry implements CacheEntry {
  /**
   * The assertion is left out of toString so it does not appear in logs.
   */
  @NonNull
  @ToString.Exclude
  String samlAssertion;
  @NonNull
  Instant expiration;

  /**
   * Checks if the assertion is expired based on a given refresh threshold duration.
   *
   * @param refreshThreshold the duration before actual expiration to consider the assertion expired
   * @return true if current time (plus threshold) is after the expiration time, false otherwise
   */
  public boolean isExpired(Duration refreshThreshold) {
    // A zero threshold means expired only once the current time is past the expiration instant.
    return Instant.now().plus(refreshThreshold).isAfter(expiration);
  }
}
