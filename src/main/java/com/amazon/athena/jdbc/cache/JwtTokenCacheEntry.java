package com.amazon.athena.jdbc.cache;

import java.time.Duration;
import java.time.Instant;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Represents a cached entry of authentication tokens.
 * This class stores various token information, including an ID token, access token, refresh token,
 * scope, and token type. It provides methods to handle expiration and equality.
 */
@Value
@NonFinal
@Builder
public class JwtTokenCacheEntry implements CacheEntry {
  /**
   * Lombok's builder throws on build if idToken or expiration is null; the other fields may be
   * null.
   */
  @NonNull
  String idToken;
  @NonNull
  Instant expiration;
  String accessToken;
  String refreshToken;
  String scope;
  String tokenType;

  /**
   * Returns the expiration time of the token.
   * @return the expiration time as an Instant.
   */
  public Instant getExpiration() {
    return expiration;
  }

  /**
   * Checks whether the token is expired based on the given refresh threshold.
   * @param refreshThreshold the duration before the expiration time to consider the token expired.
   * @return true if the token is considered expired, false otherwise.
   */
  public boolean isExpired(Duration refreshThreshold) {
    // With a 5-minute threshold, a token expiring in 4 minutes already counts as expired, which
    // leaves time to refresh it before use.
    return Instant.now().plus(refreshThreshold).isAfter(getExpiration());
  }
}
