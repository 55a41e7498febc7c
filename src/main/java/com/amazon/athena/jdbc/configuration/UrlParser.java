package com.amazon.athena.jdbc.configuration;

import com.amazon.athena.logging.AthenaLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Parses {@code <protocol>://[host[:port]][;Key=Value]...}. Keys are matched to the known
 * parameters without regard to case; unknown keys are ignored. Values given in the URL win over
 * those of the defaults (the connection Properties).
 */
public class UrlParser {
  private static final AthenaLogger logger = AthenaLogger.of(UrlParser.class);

  private final List<String> protocols = new ArrayList<>();
  /** Read on every parse, so parameters added to it later are known too. */
  private final Collection<ConnectionParameter<?>> knownParameters;

  public UrlParser(String protocol, Collection<String> extraProtocols, Collection<ConnectionParameter<?>> parameters) {
    protocols.add(protocol);
    protocols.addAll(extraProtocols);
    this.knownParameters = parameters;
  }

  /** True for a URL of one of the protocols, also without "//..." ("jdbc:athena" alone). */
  public boolean isMatchingUrl(String url) {
    return matchingProtocol(url).isPresent();
  }

  /**
   * The parameters of the URL and the defaults; empty for a URL of another protocol.
   *
   * @throws IllegalArgumentException A part of the URL is not a Key=Value pair.
   */
  public Optional<Map<ConnectionParameter<?>, String>> parseUrl(String url, Map<String, String> defaults) {
    Optional<String> protocol = matchingProtocol(url);
    if (protocol.isEmpty()) {
      return Optional.empty();
    }
    Map<ConnectionParameter<?>, String> parameters = new HashMap<>();
    String rest = url.substring(protocol.get().length());
    rest = rest.startsWith("://") ? rest.substring(3) : rest.replaceFirst("^:", "");
    String[] parts = rest.split(";", -1);
    if (!parts[0].isBlank()) {
      parameters.put(ConnectionParameters.HOST_PARAMETER, parts[0].trim());
    }
    for (int i = 1; i < parts.length; i++) {
      if (parts[i].isBlank()) {
        continue;
      }
      int eq = parts[i].indexOf('=');
      if (eq <= 0) {
        throw new IllegalArgumentException(String.format("Malformed connection parameter \"%s\": expected Key=Value",
            parts[i]));
      }
      put(parameters, parts[i].substring(0, eq), parts[i].substring(eq + 1));
    }
    if (defaults != null) {
      // Properties may hold non-String values, so the entries are read untyped.
      ((Map<?, ?>) defaults).forEach((name, value) -> {
        ConnectionParameter<?> parameter = parameter(String.valueOf(name));
        if (parameter != null && value != null && !parameters.containsKey(parameter)) {
          parameters.put(parameter, String.valueOf(value).trim());
        }
      });
    }
    return Optional.of(parameters);
  }

  private void put(Map<ConnectionParameter<?>, String> parameters, String name, String value) {
    ConnectionParameter<?> parameter = parameter(name);
    if (parameter == null) {
      logger.warn("Ignoring unknown connection parameter {}", name.trim());
    } else {
      parameters.put(parameter, value.trim());
    }
  }

  private ConnectionParameter<?> parameter(String name) {
    String wanted = key(name);
    return Stream.concat(Stream.of(ConnectionParameters.HOST_PARAMETER), knownParameters.stream())
        .filter(parameter -> key(parameter.name()).equals(wanted))
        .findFirst().orElse(null);
  }

  private Optional<String> matchingProtocol(String url) {
    return url == null ? Optional.empty() : protocols.stream()
        .filter(protocol -> url.equals(protocol) || url.startsWith(protocol + ":"))
        .findFirst();
  }

  private static String key(String name) {
    return name.trim().toLowerCase(Locale.ROOT);
  }
}
