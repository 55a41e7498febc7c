package com.amazon.athena.jdbc.support;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import software.amazon.awssdk.http.apache.ProxyConfiguration;

/** The proxy settings of the connection parameters, for the SDK and Apache HTTP clients. */
public final class ProxyHelper {
  private ProxyHelper() {
  }

  /**
   * Empty when no proxy host is given. A proxy host needs a port; the scheme is http.
   *
   * @throws IllegalArgumentException A proxy host is given without a port.
   */
  public static Optional<ProxyConfiguration> getSyncProxyConfiguration(Map<ConnectionParameter<?>, String> parameters) {
    Optional<String> host = ConnectionParameters.PROXY_HOST_PARAMETER.findValue(parameters);
    if (host.isEmpty()) {
      return Optional.empty();
    }
    ConnectionParameters.checkIfPresentAndThrow(List.of(ConnectionParameters.PROXY_PORT_PARAMETER), parameters);
    // Username and password are optional and passed as null when absent; the scheme is always
    // http, whatever the proxy host names.
    return Optional.of(ProxyConfiguration.builder()
        .host(host.get())
        .port(ConnectionParameters.PROXY_PORT_PARAMETER.findValue(parameters).get())
        .scheme("http")
        .username(ConnectionParameters.PROXY_USERNAME_PARAMETER.findValue(parameters).orElse(null))
        .password(ConnectionParameters.PROXY_PASSWORD_PARAMETER.findValue(parameters).orElse(null))
        .build());
  }
}
