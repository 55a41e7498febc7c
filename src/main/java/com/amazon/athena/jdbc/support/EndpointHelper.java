package com.amazon.athena.jdbc.support;

import java.net.URI;
import java.net.URISyntaxException;

/** Checks and builds the endpoint URIs given in connection parameters. */
public final class EndpointHelper {
  private EndpointHelper() {
  }

  /**
   * Builds an endpoint override from a host, {@code host:port} or a full http(s) URL; a value
   * without a scheme gets https.
   *
   * @throws IllegalArgumentException The value is no usable endpoint.
   */
  public static URI constructEndpointUri(String hostOrEndpoint, String serviceName) {
    String value = hostOrEndpoint.trim();
    URI uri = parse(value.contains("://") ? value : "https://" + value);
    // A value that does not parse, has no host, or uses a scheme other than http or https, such as
    // ftp, is rejected.
    if (uri == null || uri.getHost() == null
        || !("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))) {
      throw new IllegalArgumentException(String.format("Invalid %s endpoint: \"%s\"", serviceName, hostOrEndpoint));
    }
    return uri;
  }

  /**
   * Accepts only an absolute https URL with a host.
   *
   * @throws IllegalArgumentException The URL is rejected.
   */
  public static void validateSsoURL(String url) {
    // A null URL is rejected with the same message, not with a NullPointerException.
    URI uri = url == null ? null : parse(url.trim());
    if (uri == null || uri.getHost() == null || !"https".equalsIgnoreCase(uri.getScheme())) {
      throw new IllegalArgumentException(String.format("Invalid SSO login URL: \"%s\" (an https URL is required)", url));
    }
  }

  /**
   * Null means the string is no valid URI; both callers turn that into IllegalArgumentException.
   */
  private static URI parse(String value) {
    try {
      return new URI(value);
    } catch (URISyntaxException e) {
      return null;
    }
  }
}
