package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.http.BrowserAuthenticationServer;
import com.amazon.athena.jdbc.authentication.http.HttpClientFactory;
import com.amazon.athena.jdbc.authentication.http.ProxyAwareHttpClientFactory;
import com.amazon.athena.jdbc.authentication.http.RequestHandler;
import com.amazon.athena.jdbc.authentication.oidc.AuthorizationCodeOpenIdConnectFlow;
import com.amazon.athena.jdbc.authentication.oidc.JwtTokenValidator;
import com.amazon.athena.jdbc.authentication.oidc.OpenIdConnectWellKnownConfigurationService;
import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.cache.CacheManager;
import com.amazon.athena.jdbc.cache.JwtTokenCacheEntry;
import com.amazon.athena.jdbc.cache.NoOpCache;
import com.amazon.athena.jdbc.cache.WellKnownConfigurationCacheEntry;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;
import com.amazon.athena.jdbc.support.ProxyHelper;

import java.awt.Desktop;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/**
 * A sign-in at an OpenID Connect identity provider in the browser
 * ({@link AuthorizationCodeOpenIdConnectFlow}) whose id token is the web identity token of the
 * trusted identity propagation chain ({@link JwtTrustedIdentityCredentialsProvider}).
 */
public class BrowserOidcTipCredentialsProviderFactory implements CredentialsProviderFactory {
  public static final ConnectionParameter<String> OIDC_CLIENT_ID_PARAMETER =
      ConnectionParameter.<String>builder().name("OidcClientId").build();
  public static final ConnectionParameter<String> OIDC_CLIENT_SECRET_PARAMETER =
      ConnectionParameter.<String>builder().name("OidcClientSecret").build();
  public static final ConnectionParameter<String> OIDC_SCOPE_PARAMETER =
      ConnectionParameter.<String>builder().name("OidcScope").defaultValue("openid").build();
  public static final ConnectionParameter<String> OIDC_WELL_KNOWN_CONFIGURATION_URL_PARAMETER =
      ConnectionParameter.<String>builder().name("OidcWellKnownConfigurationUrl").build();

  private final JwtTrustedIdentityCredentialsProviderFactory trustedIdentityFactory;
  private final CacheManager cacheManager;
  private final Desktop desktop;

  /**
   * The driver cache goes only to the trusted identity chain; token and configuration caches come
   * from the cache manager.
   */
  public BrowserOidcTipCredentialsProviderFactory(Cache driverCache, CacheManager cacheManager) {
    this(driverCache, cacheManager, null);
  }

  /** A null Desktop means the platform's, taken when the browser is opened. */
  BrowserOidcTipCredentialsProviderFactory(Cache driverCache, CacheManager cacheManager, Desktop desktop) {
    this.trustedIdentityFactory = new JwtTrustedIdentityCredentialsProviderFactory(driverCache);
    this.cacheManager = cacheManager;
    this.desktop = desktop;
  }

  @Override
  public String name() {
    return "BrowserOidcTip";
  }

  @Override
  public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
    ConnectionParameters.checkIfPresentAndThrow(
        Arrays.asList(OIDC_CLIENT_ID_PARAMETER, OIDC_WELL_KNOWN_CONFIGURATION_URL_PARAMETER), parameters);
    // The rest of the chain's parameters are checked now too, before any browser window opens.
    trustedIdentityFactory.create("", parameters);
    String clientId = OIDC_CLIENT_ID_PARAMETER.findValue(parameters).get();
    String scope = OIDC_SCOPE_PARAMETER.findValue(parameters).get();
    String wellKnownUrl = OIDC_WELL_KNOWN_CONFIGURATION_URL_PARAMETER.findValue(parameters).get();
    // Defaults to 120 seconds and is raised to at least 60; for example, 30 becomes 60.
    int timeout = Math.max(60, ConnectionParameters.IDP_RESPONSE_TIMEOUT.findValue(parameters).orElse(120));
    // Every flow builds its own callback server on this same port, default 7890, so the port must
    // be free at each sign-in.
    int listenPort = ConnectionParameters.LISTEN_PORT.findValue(parameters).orElse(7890);
    // One proxy-aware client factory serves configuration lookups, token calls and token
    // validation alike.
    HttpClientFactory httpClientFactory =
        new ProxyAwareHttpClientFactory(ProxyHelper.getSyncProxyConfiguration(parameters).orElse(null));
    OpenIdConnectWellKnownConfigurationService wellKnownConfiguration = new OpenIdConnectWellKnownConfigurationService(
        wellKnownUrl, httpClientFactory, cacheManager.getCache(WellKnownConfigurationCacheEntry.class));
    // A flow serves one browser sign-in, as its callback server stops afterwards.
    Function<Desktop, AuthorizationCodeOpenIdConnectFlow> flows = browser -> new AuthorizationCodeOpenIdConnectFlow(
        clientId, OIDC_CLIENT_SECRET_PARAMETER.findValue(parameters).orElse(null), scope, listenPort, timeout, browser,
        new BrowserAuthenticationServer(listenPort, RequestHandler.ATHENA_PATH), wellKnownConfiguration,
        new JwtTokenValidator(clientId, wellKnownConfiguration), httpClientFactory);
    // get() relies on the caching parameter always yielding a value, unlike the orElse(false) of
    // the Azure factory.
    boolean caching = ConnectionParameters.ENABLE_TOKEN_CACHING_PARAMETER.findValue(parameters).get();
    // Only sign-ins ask for the platform Desktop, and only when they run; refreshes get the field
    // as it is, possibly null.
    return new BrowserOidcTipCredentialsProvider(
        () -> flows.apply(desktop == null ? Desktop.getDesktop() : desktop), () -> flows.apply(desktop),
        caching ? cacheManager.getCache(JwtTokenCacheEntry.class) : new NoOpCache<>(),
        String.format("BrowserOidcTip_%s_%s_%s", wellKnownUrl, clientId, scope),
        idToken -> trustedIdentityFactory.create(idToken, parameters));
  }

  @Override
  public Collection<ConnectionParameter<?>> connectionParameters() {
    List<ConnectionParameter<?>> parameters = new ArrayList<>(Arrays.asList(OIDC_CLIENT_ID_PARAMETER,
        OIDC_CLIENT_SECRET_PARAMETER, OIDC_SCOPE_PARAMETER, OIDC_WELL_KNOWN_CONFIGURATION_URL_PARAMETER,
        ConnectionParameters.LISTEN_PORT, ConnectionParameters.IDP_RESPONSE_TIMEOUT,
        ConnectionParameters.ENABLE_TOKEN_CACHING_PARAMETER));
    parameters.addAll(trustedIdentityFactory.connectionParameters());
    // The web identity token comes from the browser sign-in, so it is not offered as a connection
    // parameter.
    parameters.remove(JwtCredentialsProviderFactory.WEB_IDENTITY_TOKEN_PARAMETER);
    return parameters;
  }
}
