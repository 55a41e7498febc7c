package com.amazon.athena.jdbc.cache;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Cache entry class for storing the endpoints of an OpenID Connect well-known configuration.
 */
@Value
@NonFinal
@Builder
public class WellKnownConfigurationCacheEntry implements CacheEntry {
  /**
   * Both endpoints stay raw strings; nothing here parses or checks them.
   */
  String authorizationEndpoint;
  String tokenEndpoint;
}
