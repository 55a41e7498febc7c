package com.amazon.athena.jdbc.authentication;

import java.util.Map;
import java.util.TreeMap;

/** The credentials provider factories by name; names are matched without regard to case. */
public class CredentialsProviderRegistry {
  /**
   * Keys compare case-insensitively, so "browserssooidc" finds "BrowserSSOOIDC". The known names
   * in the error message come out sorted.
   */
  private final Map<String, CredentialsProviderFactory> factories = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public synchronized void register(CredentialsProviderFactory factory) {
    // Registering a name that differs only in case replaces the earlier factory's entry, but the
    // key keeps the first spelling.
    factories.put(factory.name(), factory);
  }

  /**
   * @throws IllegalArgumentException No factory has this name; the message lists the known ones.
   */
  public synchronized CredentialsProviderFactory get(String name) {
    CredentialsProviderFactory factory = factories.get(name);
    if (factory == null) {
      throw new IllegalArgumentException(String.format("Unknown credentials provider \"%s\", known are: %s", name,
          String.join(", ", factories.keySet())));
    }
    return factory;
  }
}
