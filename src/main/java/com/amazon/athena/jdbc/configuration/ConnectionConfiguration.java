/*
 * Reads and checks one connection's parameters once, in the constructor, and keeps the results for
 * the connection's lifetime. Missing or bad values throw IllegalArgumentException before any SDK
 * client exists. The credentials provider is created last, by the factory that the registry holds
 * under the CredentialsProvider name. The Athena, streaming, S3 and Glue clients are built lazily
 * through build; all share the region, credentials provider and proxy, and only the two Athena
 * clients take the endpoint override.
 */
package com.amazon.athena.jdbc.configuration;

import com.amazon.athena.client.QueryRunner;
import com.amazon.athena.jdbc.authentication.CredentialsProviderRegistry;
import com.amazon.athena.jdbc.support.EndpointHelper;
import com.amazon.athena.jdbc.support.ProxyHelper;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.builder.SdkSyncClientBuilder;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athenastreaming.AthenaStreamingClient;
import software.amazon.awssdk.services.glue.GlueAsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClient;

/**
 * The checked settings of one connection and its credentials provider. Configuration errors are
 * IllegalArgumentException.
 */
@Getter
public class ConnectionConfiguration {
  /**
   * An unmodifiable view, so neither this object nor the provider it creates can change the
   * parameters through it.
   */
  private final Map<ConnectionParameter<?>, String> parameters;
  private final Region region;
  private final AwsCredentialsProvider credentialsProvider;
  private final String workGroup;
  private final String catalog;
  private final String database;
  private final Optional<String> outputLocation;
  private final Optional<String> outputEncryptionOption;
  private final Optional<String> outputEncryptionKmsKey;
  /** The Athena endpoint override, from the host part of the URL or the AthenaEndpoint parameter. */
  private final Optional<URI> athenaEndpoint;
  private final Optional<ProxyConfiguration> proxyConfiguration;
  private final Duration apiRequestTimeout;
  private final String resultFetcher;
  private final int fetchSize;
  // The SDK clients of the connection, built on first use.
  @Getter(lazy = true)
  private final AthenaAsyncClient athenaSdkClient = build(AthenaAsyncClient.builder(), athenaEndpoint);
  @Getter(lazy = true)
  private final AthenaStreamingClient athenaStreamingSdkClient = build(AthenaStreamingClient.builder(), athenaEndpoint);
  /**
   * S3 and Glue get Optional.empty(), so they keep the SDK's regional endpoints even when Athena's
   * endpoint is overridden.
   */
  @Getter(lazy = true)
  private final S3AsyncClient s3SdkClient = build(S3AsyncClient.builder(), Optional.empty());
  @Getter(lazy = true)
  private final GlueAsyncClient glueSdkClient = build(GlueAsyncClient.builder(), Optional.empty());

  private ConnectionConfiguration(Map<ConnectionParameter<?>, String> parameters, CredentialsProviderRegistry registry) {
    this.parameters = Collections.unmodifiableMap(parameters);
    // Region is required and every client uses it, so a missing region must fail here.
    ConnectionParameters.checkIfPresentAndThrow(
        Collections.singletonList(ConnectionParameters.REGION_PARAMETER), parameters);
    this.region = ConnectionParameters.REGION_PARAMETER.findValue(parameters).get();
    // The DataZone providers read an absent workgroup as "none given", so the default lives here.
    this.workGroup = ConnectionParameters.WORK_GROUP_PARAMETER.findValue(parameters).orElse("primary");
    this.catalog = ConnectionParameters.CATALOG_PARAMETER.findValue(parameters).get();
    this.database = ConnectionParameters.DATABASE_PARAMETER.findValue(parameters).get();
    this.outputLocation = ConnectionParameters.OUTPUT_LOCATION_PARAMETER.findValue(parameters);
    this.outputEncryptionOption = ConnectionParameters.OUTPUT_ENCRYPTION_OPTION_PARAMETER.findValue(parameters);
    this.outputEncryptionKmsKey = ConnectionParameters.OUTPUT_ENCRYPTION_KMS_KEY_PARAMETER.findValue(parameters);
    this.athenaEndpoint = athenaEndpoint(parameters);
    this.proxyConfiguration = ProxyHelper.getSyncProxyConfiguration(parameters);
    // The value is in whole seconds: 30 gives a 30-second timeout, and 0 is rejected by positive.
    this.apiRequestTimeout = Duration.ofSeconds(positive(ConnectionParameters.API_REQUEST_TIMEOUT_PARAMETER));
    this.resultFetcher = ConnectionParameters.RESULT_FETCHER_PARAMETER.findValue(parameters).get();
    // The result is discarded, so the only effect of this call here is any exception it throws
    // about the fetcher name, which then happens during connection setup.
    QueryRunner.firstFetcher(resultFetcher);
    this.fetchSize = positive(ConnectionParameters.FETCH_SIZE_PARAMETER);
    // The provider comes last, so cheap checks fail before any provider starts to work.
    String providerName = ConnectionParameters.CREDENTIALS_PROVIDER_PARAMETER.findValue(parameters).get();
    this.credentialsProvider = registry.get(providerName).create(parameters);
  }

  /**
   * @throws IllegalArgumentException A required parameter is missing, or a value is bad.
   */
  public static ConnectionConfiguration from(
      Map<ConnectionParameter<?>, String> parameters, CredentialsProviderRegistry registry) {
    return new ConnectionConfiguration(parameters, registry);
  }

  /**
   * Reads this.parameters, so it may only run after the constructor has assigned that field.
   * Example: a value of 0 throws "Invalid value for <name>: 0, must be 1 or more"; 1 is the
   * smallest value accepted.
   */
  private int positive(ConnectionParameter<Integer> parameter) {
    int value = parameter.findValue(parameters).get();
    if (value < 1) {
      throw new IllegalArgumentException(String.format("Invalid value for %s: %d, must be 1 or more",
          parameter.name(), value));
    }
    return value;
  }

  /** A client of the connection's region and credentials, with its proxy and the given endpoint override. */
  private <B extends SdkSyncClientBuilder<B, C>, C> C build(B builder, Optional<URI> endpointOverride) {
    // An override replaces only the endpoint; the region set below is still applied to the client.
    endpointOverride.ifPresent(builder::endpointOverride);
    // The default HTTP client is replaced only when a proxy is configured; without one, the SDK's
    // default is used.
    proxyConfiguration.ifPresent(proxy -> builder.httpClientBuilder(ApacheHttpClient.builder().proxyConfiguration(proxy)));
    return builder.region(region).credentialsProvider(credentialsProvider).build();
  }

  /**
   * Host and AthenaEndpoint are alternative ways to give the override. With both present it
   * throws; with one, that value goes through EndpointHelper; with neither, the result is empty
   * and the SDK's regional endpoint is used.
   */
  private static Optional<URI> athenaEndpoint(Map<ConnectionParameter<?>, String> parameters) {
    Optional<String> host = ConnectionParameters.HOST_PARAMETER.findValue(parameters);
    Optional<String> endpoint = ConnectionParameters.ATHENA_ENDPOINT_PARAMETER.findValue(parameters);
    if (host.isPresent() && endpoint.isPresent()) {
      throw new IllegalArgumentException("The Athena endpoint cannot be specified both in the host part "
          + "of the connection string and as an endpoint parameter");
    }
    return host.or(() -> endpoint).map(value -> EndpointHelper.constructEndpointUri(value, "Athena"));
  }
}
