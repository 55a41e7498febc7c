/*
 * Tests that ConnectionConfiguration.from turns a map of raw parameter strings into typed
 * settings, using a registry of credentials provider factories to pick the provider by name. The
 * tests check parsing and normalising of given values, the defaults that fill absent ones, and
 * cross-parameter rules such as a proxy port being required with a proxy host. They also check the
 * exact IllegalArgumentException messages, so a change to any message text must be matched here.
 * Some tests call ConnectionParameters directly: findValue for one parameter, and
 * checkIfPresentAndThrow for the required-parameter check.
 */
package com.amazon.athena.jdbc.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.athena.jdbc.authentication.CredentialsProviderRegistry;
import com.amazon.athena.jdbc.authentication.DefaultCredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.StaticCredentialsProviderFactory;

import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.regions.Region;

class ConnectionConfigurationTest {
  /**
   * Shared by every test; it holds only the two factories registered in the constructor, so
   * "Default" and "Static" are the only provider names that resolve.
   */
  private final CredentialsProviderRegistry registry = new CredentialsProviderRegistry();

  ConnectionConfigurationTest() {
    registry.register(new DefaultCredentialsProviderFactory());
    registry.register(new StaticCredentialsProviderFactory());
  }

  /**
   * Takes alternating parameter and value arguments, e.g. (REGION_PARAMETER, "us-west-2") gives
   * one entry. An odd count fails on pairs[i + 1], and a misplaced argument type fails the casts
   * with ClassCastException.
   */
  private static Map<ConnectionParameter<?>, String> parameters(Object... pairs) {
    Map<ConnectionParameter<?>, String> parameters = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      parameters.put((ConnectionParameter<?>) pairs[i], (String) pairs[i + 1]);
    }
    return parameters;
  }

  @Test
  void convertsValuesAndFillsDefaults() {
    // The inputs are deliberately unnormalised: padded " 250 ", lower-case "sse_s3" and a host
    // with no scheme. The assertions below show how each one is cleaned up.
    ConnectionConfiguration configuration = ConnectionConfiguration.from(parameters(
        ConnectionParameters.REGION_PARAMETER, "us-west-2", ConnectionParameters.FETCH_SIZE_PARAMETER, " 250 ",
        ConnectionParameters.OUTPUT_ENCRYPTION_OPTION_PARAMETER, "sse_s3",
        ConnectionParameters.HOST_PARAMETER, "localhost:4443",
        ConnectionParameters.PROXY_HOST_PARAMETER, "proxy.local", ConnectionParameters.PROXY_PORT_PARAMETER, "3128"),
        registry);
    assertEquals(Region.of("us-west-2"), configuration.getRegion());
    assertEquals(250, configuration.getFetchSize());
    // The encryption option comes back upper-cased, so "sse_s3" is stored as "SSE_S3".
    assertEquals(Optional.of("SSE_S3"), configuration.getOutputEncryptionOption());
    // A bare host:port given as Host becomes an https endpoint URI.
    assertEquals(Optional.of(URI.create("https://localhost:4443")), configuration.getAthenaEndpoint());
    assertEquals(3128, configuration.getProxyConfiguration().get().port());
    // None of the following parameters were given, so these values are the defaults that from
    // fills in.
    assertEquals("primary", configuration.getWorkGroup());
    assertEquals("AwsDataCatalog", configuration.getCatalog());
    assertEquals("default", configuration.getDatabase());
    assertEquals(Duration.ofSeconds(30), configuration.getApiRequestTimeout());
    assertEquals("auto", configuration.getResultFetcher());
    assertTrue(configuration.getOutputLocation().isEmpty());
    // No CredentialsProvider parameter was given, so the Default factory from the registry is
    // used.
    assertEquals("software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider",
        configuration.getCredentialsProvider().getClass().getName());

    // On an empty map, findValue still gives a present Optional holding the parameter's default,
    // false.
    assertFalse(ConnectionParameters.ENABLE_TOKEN_CACHING_PARAMETER.findValue(Map.of()).get());
    // "TRUE" is accepted, so boolean parsing ignores case.
    assertTrue(ConnectionParameters.LAKE_FORMATION_ENABLED_PARAMETER.findValue(
        parameters(ConnectionParameters.LAKE_FORMATION_ENABLED_PARAMETER, "TRUE")).get());
  }

  @Test
  void badValuesAreNamed() {
    // "yes" is not a boolean here, and the message quotes the raw value next to the parameter's
    // name.
    assertEquals("Invalid value for LakeFormationEnabled: \"yes\"", assertThrows(IllegalArgumentException.class,
        () -> ConnectionParameters.LAKE_FORMATION_ENABLED_PARAMETER.findValue(
            parameters(ConnectionParameters.LAKE_FORMATION_ENABLED_PARAMETER, "yes"))).getMessage());
    assertEquals("Invalid value for FetchSize: \"ten\"", assertThrows(IllegalArgumentException.class,
        () -> ConnectionConfiguration.from(parameters(ConnectionParameters.REGION_PARAMETER, "us-east-1",
            ConnectionParameters.FETCH_SIZE_PARAMETER, "ten"), registry)).getMessage());
    // Range failures use a different message form, with the value unquoted and the lower bound
    // stated.
    assertEquals("Invalid value for ApiRequestTimeout: 0, must be 1 or more", assertThrows(
        IllegalArgumentException.class, () -> ConnectionConfiguration.from(parameters(
            ConnectionParameters.REGION_PARAMETER, "us-east-1", ConnectionParameters.API_REQUEST_TIMEOUT_PARAMETER, "0"),
            registry)).getMessage());
  }

  @Test
  void missingParametersAreAllNamed() {
    // Every missing parameter is reported in one message, joined by "; ". Catalog has a default,
    // and it is not named even though the map is empty.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> ConnectionParameters.checkIfPresentAndThrow(List.of(ConnectionParameters.REGION_PARAMETER,
            ConnectionParameters.CATALOG_PARAMETER, ConnectionParameters.USER_PARAMETER), Map.of()));
    assertEquals("The Region parameter must be specified; The User parameter must be specified", e.getMessage());
    // A proxy host without a proxy port is rejected during from, even though ProxyPort is optional
    // on its own.
    assertEquals("The ProxyPort parameter must be specified", assertThrows(IllegalArgumentException.class,
        () -> ConnectionConfiguration.from(parameters(ConnectionParameters.REGION_PARAMETER, "us-east-1",
            ConnectionParameters.PROXY_HOST_PARAMETER, "proxy.local"), registry)).getMessage());
  }

  @Test
  void endpointInHostAndParameterIsAnError() {
    // Setting both Host and AthenaEndpoint is rejected rather than letting one of them win.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ConnectionConfiguration.from(
        parameters(ConnectionParameters.REGION_PARAMETER, "us-east-1", ConnectionParameters.HOST_PARAMETER, "a.b",
            ConnectionParameters.ATHENA_ENDPOINT_PARAMETER, "https://c.d"), registry));
    assertTrue(e.getMessage().startsWith("The Athena endpoint cannot be specified both"));
    // An endpoint with a non-http(s) scheme such as ftp is rejected, and the message quotes the
    // given value.
    assertEquals("Invalid Athena endpoint: \"ftp://c.d\"", assertThrows(IllegalArgumentException.class,
        () -> ConnectionConfiguration.from(parameters(ConnectionParameters.REGION_PARAMETER, "us-east-1",
            ConnectionParameters.ATHENA_ENDPOINT_PARAMETER, "ftp://c.d"), registry)).getMessage());
  }

  @Test
  void unknownCredentialsProviderListsTheKnownOnes() {
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ConnectionConfiguration.from(
        parameters(ConnectionParameters.REGION_PARAMETER, "us-east-1",
            ConnectionParameters.CREDENTIALS_PROVIDER_PARAMETER, "Kerberos"), registry));
    // The message lists the registered provider names, so registering another factory changes this
    // text.
    assertEquals("Unknown credentials provider \"Kerberos\", known are: Default, Static", e.getMessage());
  }
}
