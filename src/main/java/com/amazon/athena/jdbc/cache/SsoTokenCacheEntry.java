package com.amazon.athena.jdbc.cache;

import java.time.Duration;
import java.time.Instant;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Cache entry class for storing SSO OIDC token information.
 * It contains the access and refresh tokens, their expiration time, and the registered client
 * that obtained them.
 */
@Value
@NonFinal
@Builder
public class SsoTokenCacheEntry implements CacheEntry {
  /**
   * Both tokens and the client secret are left out of toString, so logging an entry never prints
   * them.
   */
  @ToString.Exclude
  String accessToken;
  @ToString.Exclude
  String refreshToken;
  Instant expiration;
  String clientId;
  @ToString.Exclude
  String clientSecret;

  /**
   * Checks if the token is expired based on a given refresh threshold duration.
   *
   * @param refreshThreshold the duration before actual expiration to consider the token expired
   * @return true if current time (plus threshold) is after the expiration time, false otherwise
   */
  public boolean isExpired(Duration refreshThreshold) {
    // With a 5-minute threshold, a token expiring at 12:00 counts as expired from just after
    // 11:55. A null expiration throws.
    return Instant.now().plus(refreshThreshold).isAfter(expiration);
  }
}
