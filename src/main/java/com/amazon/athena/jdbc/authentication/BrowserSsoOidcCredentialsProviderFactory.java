/*
 * Builds, from the connection parameters, a provider that signs in at an IAM Identity Center
 * issuer through an authorization code flow in the browser and then fetches the credentials of one
 * account's role. create first checks that the required parameters are present. It then reads the
 * scopes, region, timeout and listen port, and builds both the SSO OIDC client and the SSO client
 * from one JwtTrustedIdentityProviderUtils. The token cache is taken from the CacheManager once,
 * at construction, and shared by every provider while token caching is on; otherwise each provider
 * gets its own NoOpCache.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.oidc.SsoOidcAuthCodeFlow;
import com.amazon.athena.jdbc.authentication.utils.JwtTrustedIdentityProviderUtils;
import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.cache.CacheManager;
import com.amazon.athena.jdbc.cache.NoOpCache;
import com.amazon.athena.jdbc.cache.SsoTokenCacheEntry;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;
import com.amazon.athena.jdbc.support.ProxyHelper;

import java.awt.Desktop;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;

/**
 * {@link BrowserSsoOidcCredentialsProvider}: an IAM Identity Center sign-in in the browser, then the
 * credentials of a role of an account through SSO GetRoleCredentials.
 */
public class BrowserSsoOidcCredentialsProviderFactory implements CredentialsProviderFactory {
  public static final ConnectionParameter<String> ISSUER_URL_PARAMETER =
      ConnectionParameter.<String>builder().name("IdentityCenterIssuerUrl").build();
  public static final ConnectionParameter<String> SSO_ACCOUNT_ID_PARAMETER =
      ConnectionParameter.<String>builder().name("SsoAccountId").build();
  public static final ConnectionParameter<String> SSO_ROLE_NAME_PARAMETER =
      ConnectionParameter.<String>builder().name("SsoRoleName").build();
  /** Space separated. */
  public static final ConnectionParameter<String> SSO_SCOPES_PARAMETER =
      ConnectionParameter.<String>builder().name("SsoScopes").defaultValue("sso:account:access").build();

  private static final String CLIENT_NAME = "AmazonAthenaJDBCDriver";

  /**
   * Shared by all providers this factory makes; they keep their entries apart by the key that
   * create builds.
   */
  private final Cache<SsoTokenCacheEntry> ssoTokenCache;
  private final Desktop desktop;

  public BrowserSsoOidcCredentialsProviderFactory(CacheManager cacheManager) {
    this(cacheManager.getCache(SsoTokenCacheEntry.class), null);
  }

  /** A null Desktop means the platform's, taken when a provider is created. */
  BrowserSsoOidcCredentialsProviderFactory(Cache<SsoTokenCacheEntry> ssoTokenCache, Desktop desktop) {
    this.ssoTokenCache = ssoTokenCache;
    this.desktop = desktop;
  }

  @Override
  public String name() {
    return "BrowserSSOOIDC";
  }

  @Override
  public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
    // Checks the issuer, account, role and region up front, so the later get() calls on them have
    // a value to return.
    ConnectionParameters.checkIfPresentAndThrow(Arrays.asList(ISSUER_URL_PARAMETER, SSO_ACCOUNT_ID_PARAMETER,
        SSO_ROLE_NAME_PARAMETER, ConnectionParameters.REGION_PARAMETER), parameters);
    String issuerUrl = ISSUER_URL_PARAMETER.findValue(parameters).get();
    // Trims, then splits on runs of whitespace, so " sso:account:access  openid " gives the two
    // scopes sso:account:access and openid, and the default gives just one.
    List<String> scopes = Arrays.asList(SSO_SCOPES_PARAMETER.findValue(parameters).get().trim().split("\\s+"));
    Region region = ConnectionParameters.REGION_PARAMETER.findValue(parameters).get();
    // As for the other browser flows: 120 seconds by default and never under 60.
    int timeout = Math.max(60, ConnectionParameters.IDP_RESPONSE_TIMEOUT.findValue(parameters).orElse(120));
    // Port 7890 unless ListenPort is given; it is passed to the flow together with the timeout.
    int listenPort = ConnectionParameters.LISTEN_PORT.findValue(parameters).orElse(7890);
    // Only the region and the proxy are given, so both clients built below are for the
    // connection's region and go through its proxy.
    JwtTrustedIdentityProviderUtils clients = new JwtTrustedIdentityProviderUtils(region, null,
        ProxyHelper.getSyncProxyConfiguration(parameters).orElse(null), Optional.empty(), Optional.empty(),
        null, null, null);
    SsoOidcAuthCodeFlow flow = new SsoOidcAuthCodeFlow(clients.createSsoOidcClient(), issuerUrl, region.id(), scopes,
        listenPort, timeout, CLIENT_NAME, desktop);
    boolean caching = ConnectionParameters.ENABLE_TOKEN_CACHING_PARAMETER.findValue(parameters).get();
    // The cache key joins issuer, region and the scopes rejoined with single spaces: issuer ISS,
    // region us-east-1 and one default scope give
    // "BrowserSSOOIDC_ISS_us-east-1_sso:account:access". Account and role are not part of the key,
    // so connections that differ only in those two share a cached token.
    return new BrowserSsoOidcCredentialsProvider(flow, clients.createSsoClient(),
        SSO_ACCOUNT_ID_PARAMETER.findValue(parameters).get(), SSO_ROLE_NAME_PARAMETER.findValue(parameters).get(),
        caching ? ssoTokenCache : new NoOpCache<>(),
        String.format("BrowserSSOOIDC_%s_%s_%s", issuerUrl, region.id(), String.join(" ", scopes)));
  }

  @Override
  public Collection<ConnectionParameter<?>> connectionParameters() {
    return Arrays.asList(ISSUER_URL_PARAMETER, SSO_ACCOUNT_ID_PARAMETER, SSO_ROLE_NAME_PARAMETER,
        SSO_SCOPES_PARAMETER, ConnectionParameters.LISTEN_PORT, ConnectionParameters.IDP_RESPONSE_TIMEOUT,
        ConnectionParameters.ENABLE_TOKEN_CACHING_PARAMETER);
  }
}
