/*
 * Reads JDBC connection parameters and builds one of two credentials providers. If a project id is
 * given it builds a SageMaker provider; otherwise, if an environment id is given, it builds an
 * environment-based DataZoneIdcCredentialsProvider. Each path first validates its own
 * required-parameter list, then resolves the DataZone endpoint, the listener port and the response
 * timeout before wiring the helper objects together. The SSO token cache and desktop held by the
 * factory are passed on only on the project path, and the cache is used only when token caching is
 * enabled.
 */
package com.amazon.athena.jdbc.authentication.datazone;

import com.amazon.athena.jdbc.authentication.CredentialsProviderFactory;
import com.amazon.athena.jdbc.authentication.datazone.helpers.BrowserControlHelper;
import com.amazon.athena.jdbc.authentication.datazone.helpers.DataZoneHelper;
import com.amazon.athena.jdbc.authentication.datazone.helpers.SsoOidcHelper;
import com.amazon.athena.jdbc.authentication.datazone.utils.DataZoneEndpointUtils;
import com.amazon.athena.jdbc.authentication.http.BrowserAuthenticationServer;
import com.amazon.athena.jdbc.authentication.oidc.SsoOidcAuthCodeFlow;
import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.cache.CacheManager;
import com.amazon.athena.jdbc.cache.NoOpCache;
import com.amazon.athena.jdbc.cache.SsoTokenCacheEntry;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;

import java.awt.Desktop;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.http.client.HttpClient;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.datazone.DataZoneClient;

public class DataZoneIdcCredentialsProviderFactory extends DataZoneCredentialsProviderFactory
    implements CredentialsProviderFactory {

  /**
   * Required on both paths, as it appears in both required-parameter lists below.
   */
  public static final ConnectionParameter<String> IDENTITY_CENTER_ISSUER_URL_PARAMETER =
      ConnectionParameter.<String>builder().name("IdentityCenterIssuerUrl").build();

  /**
   * The environment path also requires the connection region, which becomes the provider's
   * environment region.
   */
  private static final List<ConnectionParameter<?>> DATAZONE_REQUIRED_PARAMETERS =
      Arrays.asList(
          DATAZONE_DOMAIN_ID_PARAMETER,
          DATAZONE_ENVIRONMENT_ID_PARAMETER,
          DATAZONE_DOMAIN_REGION_PARAMETER,
          IDENTITY_CENTER_ISSUER_URL_PARAMETER,
          ConnectionParameters.REGION_PARAMETER);

  /**
   * The project path needs a project id instead of an environment id, and does not require the
   * connection region.
   */
  private static final List<ConnectionParameter<?>> SAGEMAKER_REQUIRED_PARAMETERS =
      Arrays.asList(
          DATAZONE_DOMAIN_ID_PARAMETER,
          DATAZONE_PROJECT_ID_PARAMETER,
          DATAZONE_DOMAIN_REGION_PARAMETER,
          IDENTITY_CENTER_ISSUER_URL_PARAMETER);

  private static final String CLIENT_NAME = "AmazonAthenaJDBCDriver";
  private static final String DATAZONE_SCOPE = "datazone:domain:access";
  /**
   * Used as the listener port default only on the project path; the environment path falls back to
   * 8000 instead.
   */
  private static final int DEFAULT_LISTEN_PORT = 7890;
  private static final int DEFAULT_TIMEOUT_SECONDS = 120;

  /**
   * Stays a NoOpCache unless a CacheManager or an explicit cache is supplied to a constructor.
   */
  private final Cache<SsoTokenCacheEntry> ssoTokenCache;
  /**
   * Only the two-argument package constructor sets this; the other three constructors leave it
   * null.
   */
  private final Desktop desktop;

  public DataZoneIdcCredentialsProviderFactory() {
    this.ssoTokenCache = new NoOpCache<>();
    this.desktop = null;
  }

  public DataZoneIdcCredentialsProviderFactory(CacheManager cacheManager) {
    this.ssoTokenCache = cacheManager.getCache(SsoTokenCacheEntry.class);
    this.desktop = null;
  }

  DataZoneIdcCredentialsProviderFactory(Cache<SsoTokenCacheEntry> ssoTokenCache) {
    this.ssoTokenCache = ssoTokenCache;
    this.desktop = null;
  }

  DataZoneIdcCredentialsProviderFactory(
      Cache<SsoTokenCacheEntry> ssoTokenCache, Desktop desktop) {
    this.ssoTokenCache = ssoTokenCache;
    // A null argument here means the platform desktop is fetched instead, which throws in a
    // headless environment.
    this.desktop = desktop == null ? Desktop.getDesktop() : desktop;
  }

  @Override
  public String name() {
    return "DataZoneIdc";
  }

  /**
   * Determines whether to create a DataZone or SageMaker credentials provider based on the
   * DataZoneProjectId parameter.
   */
  @Override
  public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {

    Optional<String> projectId = DATAZONE_PROJECT_ID_PARAMETER.findValue(parameters);
    Optional<String> environmentId = DATAZONE_ENVIRONMENT_ID_PARAMETER.findValue(parameters);

    // Project id is checked first, so when both ids are supplied the SageMaker path wins.
    if (projectId.isPresent()) {
      return createSageMakerProvider(parameters);
    } else if (environmentId.isPresent()) {
      return createDataZoneProvider(parameters);
    }

    // Reached only when neither id is present; the message names the provider as "DataZoneIdc".
    throw new IllegalArgumentException(
        "Either DataZoneProjectId or DataZoneEnvironmentId must be specified when using the "
            + name()
            + " credentials provider");
  }

  private AwsCredentialsProvider createDataZoneProvider(
      final Map<ConnectionParameter<?>, String> parameters) {
    // The unguarded get() calls below assume this check has confirmed that the listed parameters
    // are present.
    validateParameters(parameters, DATAZONE_REQUIRED_PARAMETERS, name());

    String domainId = DATAZONE_DOMAIN_ID_PARAMETER.findValue(parameters).get();

    String environmentId = DATAZONE_ENVIRONMENT_ID_PARAMETER.findValue(parameters).get();

    String domainRegion = DATAZONE_DOMAIN_REGION_PARAMETER.findValue(parameters).get();
    validateDomainRegion(domainRegion);

    Region environmentRegion = ConnectionParameters.REGION_PARAMETER.findValue(parameters).get();

    String identityCenterIssuerUrl = IDENTITY_CENTER_ISSUER_URL_PARAMETER.findValue(parameters).get();

    // The endpoint resolved here goes to the DataZone helper and client factory, not to the
    // provider's endpoint field.
    String endpoint = resolveEndpoint(parameters, domainRegion);

    int port = ConnectionParameters.LISTEN_PORT.findValue(parameters).orElse(8000);
    // Values below 1 were already rejected in validateParameters, so the timeout here is at least
    // 1 second or the 120-second default.
    int idpTimeout = ConnectionParameters.IDP_RESPONSE_TIMEOUT.findValue(parameters).orElse(DEFAULT_TIMEOUT_SECONDS);

    boolean enableTokenCaching =
        ConnectionParameters.ENABLE_TOKEN_CACHING_PARAMETER.findValue(parameters).get();

    // This is the same override value that resolveEndpoint already validated. It stays null when
    // absent, so getDataZoneScope picks the production scope.
    String datazoneEndpoint =
        DATAZONE_ENDPOINT_OVERRIDE_PARAMETER.findValue(parameters).orElse(null);

    // Build HTTP client with proxy awareness
    HttpClient httpClient = buildProxyAwareHttpClient(parameters);

    // Defers DataZoneClient construction until a credentials provider is supplied to the function.
    Function<AwsCredentialsProvider, DataZoneClient> dataZoneClientFactory =
        buildDataZoneClientFactory(domainRegion, endpoint, parameters);

    // The same port is given to both the OIDC helper and the callback server, so the redirect
    // target matches where the server listens.
    return new DataZoneIdcCredentialsProvider(
        domainId,
        environmentId,
        domainRegion,
        environmentRegion,
        datazoneEndpoint,
        identityCenterIssuerUrl,
        idpTimeout,
        enableTokenCaching,
        new SsoOidcHelper(
            buildSsoOidcClient(domainRegion, parameters), port, getDataZoneScope(datazoneEndpoint)),
        new DataZoneHelper(
            domainId, environmentId, domainRegion, endpoint, httpClient, dataZoneClientFactory),
        new BrowserControlHelper(System.getProperty("os.name")),
        new BrowserAuthenticationServer(port, "/"),
        getDataZoneScope(datazoneEndpoint));
  }

  private AwsCredentialsProvider createSageMakerProvider(
      Map<ConnectionParameter<?>, String> parameters) {
    validateParameters(parameters, SAGEMAKER_REQUIRED_PARAMETERS, name());

    String domainId = DATAZONE_DOMAIN_ID_PARAMETER.findValue(parameters).get();
    String projectId = DATAZONE_PROJECT_ID_PARAMETER.findValue(parameters).get();
    String domainRegion = DATAZONE_DOMAIN_REGION_PARAMETER.findValue(parameters).get();
    validateDomainRegion(domainRegion);
    String identityCenterIssuerUrl = IDENTITY_CENTER_ISSUER_URL_PARAMETER.findValue(parameters).get();
    Optional<String> workgroup = ConnectionParameters.WORK_GROUP_PARAMETER.findValue(parameters);

    String endpoint = resolveEndpoint(parameters, domainRegion);

    // Defaults to 7890 here, unlike the environment path's 8000.
    int listenPort = ConnectionParameters.LISTEN_PORT.findValue(parameters).orElse(DEFAULT_LISTEN_PORT);

    // Clamps the timeout to at least 60 seconds. For example, a configured 30 becomes 60, a
    // missing value becomes 120, and 300 stays 300.
    int timeout =
        Math.max(
            60, ConnectionParameters.IDP_RESPONSE_TIMEOUT.findValue(parameters).orElse(DEFAULT_TIMEOUT_SECONDS));

    // Defaults to false, so the factory's shared cache is used only when caching is requested
    // explicitly.
    boolean enableTokenCaching =
        ConnectionParameters.ENABLE_TOKEN_CACHING_PARAMETER.findValue(parameters).orElse(false);

    SsoOidcAuthCodeFlow authCodeFlow =
        new SsoOidcAuthCodeFlow(
            buildSsoOidcClient(domainRegion, parameters),
            identityCenterIssuerUrl,
            domainRegion,
            Collections.singletonList(DATAZONE_SCOPE),
            listenPort,
            timeout,
            CLIENT_NAME,
            desktop);

    SsoRedeemTokenService redeemTokenService =
        new SsoRedeemTokenService(domainId, endpoint, buildProxyAwareHttpClient(parameters));

    // With caching disabled, a fresh NoOpCache replaces the shared cache for this provider alone.
    Cache<SsoTokenCacheEntry> effectiveCache =
        enableTokenCaching ? ssoTokenCache : new NoOpCache<>();

    Function<AwsCredentialsProvider, DataZoneClient> clientFactory =
        buildDataZoneClientFactory(domainRegion, endpoint, parameters);

    // Each credentials provider it is given yields a new SageMakerConnectionService wrapping a
    // DataZoneClient built by clientFactory.
    return new SageMakerIdcCredentialsProvider(
        domainId,
        projectId,
        workgroup,
        authCodeFlow,
        redeemTokenService,
        credentialsProvider -> new SageMakerConnectionService(clientFactory.apply(credentialsProvider)),
        effectiveCache,
        constructCacheKey(domainId, projectId, identityCenterIssuerUrl));
  }

  /**
   * Package-private, so the returned function can be called directly without building a full
   * provider.
   */
  Function<AwsCredentialsProvider, DataZoneClient> buildDataZoneClientFactory(
      String domainRegion, String endpoint, Map<ConnectionParameter<?>, String> parameters) {
    return credentialsProvider ->
        buildDataZoneClient(domainRegion, endpoint, credentialsProvider, parameters);
  }

  /**
   * An override is validated and used as-is; otherwise the region's default endpoint is looked up.
   */
  private String resolveEndpoint(
      Map<ConnectionParameter<?>, String> parameters, String domainRegion) {
    return DATAZONE_ENDPOINT_OVERRIDE_PARAMETER
        .findValue(parameters)
        .map(
            override -> {
              DataZoneEndpointUtils.validateEndpointOverride(override);
              return override;
            })
        .orElseGet(() -> DataZoneEndpointUtils.getDataZoneEndpoint(domainRegion));
  }

  private String constructCacheKey(String domainId, String projectId, String issuerUrl) {
    // For domain "d1", project "p1" and issuer "iss", the key is "SageMakerIdc_d1_p1_iss".
    return String.format("SageMakerIdc_%s_%s_%s", domainId, projectId, issuerUrl);
  }

  @Override
  public Collection<ConnectionParameter<?>> connectionParameters() {
    // Lists the union of both paths' parameters plus optional ones such as workgroup, caching,
    // port and timeout.
    return Arrays.asList(
        DATAZONE_DOMAIN_ID_PARAMETER,
        DATAZONE_ENVIRONMENT_ID_PARAMETER,
        DATAZONE_PROJECT_ID_PARAMETER,
        DATAZONE_DOMAIN_REGION_PARAMETER,
        IDENTITY_CENTER_ISSUER_URL_PARAMETER,
        DATAZONE_ENDPOINT_OVERRIDE_PARAMETER,
        ConnectionParameters.ENABLE_TOKEN_CACHING_PARAMETER,
        ConnectionParameters.REGION_PARAMETER,
        ConnectionParameters.LISTEN_PORT,
        ConnectionParameters.IDP_RESPONSE_TIMEOUT,
        ConnectionParameters.WORK_GROUP_PARAMETER);
  }

  @Override
  protected void validateParameters(
      final Map<ConnectionParameter<?>, String> inputParameters,
      final List<ConnectionParameter<?>> requiredParameters,
      final String credentialsProviderName) {
    // The superclass check runs first; this override then only adds the timeout bound.
    super.validateParameters(inputParameters, requiredParameters, credentialsProviderName);

    Optional<Integer> idpTimeout =
        ConnectionParameters.IDP_RESPONSE_TIMEOUT.findValue(inputParameters);
    // A timeout of 0 or below is rejected, while 1 is accepted. An absent value skips the check.
    if (idpTimeout.isPresent() && idpTimeout.get() < 1) {
      throw new IllegalArgumentException(
          String.format(
              "Invalid value for IdpResponseTimeout: %s, must be 1 second or longer",
              idpTimeout.get()));
    }
  }

  private String getDataZoneScope(String datazoneEndpoint) {
    // The scope is chosen by whether an override exists at all, not by its value.
    if (datazoneEndpoint == null) {
      return DATAZONE_SCOPE;
    }

    return "datazone_test:domain:access";
  }
}
