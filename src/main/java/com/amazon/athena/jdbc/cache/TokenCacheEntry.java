package com.amazon.athena.jdbc.cache;

import java.time.Duration;
import java.time.Instant;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Cache entry class for storing OAuth token information.
 * It contains the ID token, refresh token, STS identity context and its expiration time.
 */
@Value
@NonFinal
@Builder
public class TokenCacheEntry implements CacheEntry {
  String idToken;
  String refreshToken;
  String stsIdentityContext;
  Instant expiration;


  /**
   * Returns the expiration time of the token.
   * @return the expiration time as an Instant.
   */
  public Instant getExpiration() {
    return expiration;
  }

  /**
   * Checks if the token is expired based on a given refresh threshold duration.
   *
   * @param refreshThreshold the duration before actual expiration to consider the token expired
   * @return true if the token is considered expired, false otherwise.
   */
  public boolean isExpired(Duration refreshThreshold) {
    // A null expiration makes this throw NullPointerException.
    return Instant.now().plus(refreshThreshold).isAfter(getExpiration());
  }
}
