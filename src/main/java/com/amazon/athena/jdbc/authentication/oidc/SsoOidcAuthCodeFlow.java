package com.amazon.athena.jdbc.authentication.oidc;

import com.amazon.athena.jdbc.authentication.http.BrowserAuthenticationServer;
import com.amazon.athena.jdbc.authentication.utils.OpenIdConnectUtils;
import com.amazon.athena.jdbc.cache.SsoTokenCacheEntry;
import com.amazon.athena.jdbc.support.AuthenticationException;
import com.amazon.athena.logging.AthenaLogger;

import java.awt.Desktop;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ssooidc.SsoOidcClient;
import software.amazon.awssdk.services.ssooidc.model.CreateTokenRequest;
import software.amazon.awssdk.services.ssooidc.model.CreateTokenResponse;
import software.amazon.awssdk.services.ssooidc.model.RegisterClientRequest;
import software.amazon.awssdk.services.ssooidc.model.RegisterClientResponse;

/**
 * Implements the OAuth 2.0 Authorization Code flow for AWS SSO OIDC authentication.
 * This class extends OpenIdConnectTemplate to provide SSO-specific implementation details
 * for client registration, authorization, and token exchange.
 */
public class SsoOidcAuthCodeFlow extends OpenIdConnectTemplate<SsoTokenCacheEntry> {
  private static final AthenaLogger logger = AthenaLogger.of(SsoOidcAuthCodeFlow.class);
  private static final String CLIENT_TYPE = "public";
  private static final String AUTHORIZATION_CODE_GRANT = "authorization_code";
  private static final String REFRESH_TOKEN_GRANT = "refresh_token";
  private static final String CODE_CHALLENGE_METHOD = "S256";
  private static final String CALLBACK_PATH = "/oauth/callback";
  private static final String REDIRECT_URI_PATTERN = "http://127.0.0.1:%d" + CALLBACK_PATH;

  private final SsoOidcClient ssoOidcClient;
  private final String issuerUrl;
  private final String clientName;
  /**
   * codeVerifier, state and registeredClient are written by buildAuthorizationEndpointUrl and read
   * by processAuthResponse. An instance therefore carries one flow at a time, and calling
   * processAuthResponse first finds them null.
   */
  private String codeVerifier;
  private String state;
  private RegisterClientResponse registeredClient;

  /**
   * Constructor for SsoOidcAuthCodeFlow.
   *
   * @param ssoOidcClient The SSO OIDC client.
   * @param issuerUrl The URL of the identity issuer.
   * @param region The AWS region.
   * @param scopes The OAuth scopes to request.
   * @param localServerPort The local server port for callback.
   * @param timeoutSeconds The timeout for user authentication.
   * @param clientName The name of the OAuth client.
   */
  public SsoOidcAuthCodeFlow(SsoOidcClient ssoOidcClient, String issuerUrl, String region,
                             List<String> scopes, int localServerPort, int timeoutSeconds, String clientName) {
    this(ssoOidcClient, issuerUrl, region, scopes, localServerPort, timeoutSeconds, clientName, null);
  }

  /**
   * Constructor for SsoOidcAuthCodeFlow.
   */
  public SsoOidcAuthCodeFlow(SsoOidcClient ssoOidcClient, String issuerUrl, String region,
                             List<String> scopes, int localServerPort, int timeoutSeconds,
                             String clientName, Desktop desktop) {
    // Desktop.getDesktop() throws HeadlessException in a headless JVM, so callers without a
    // display must pass their own Desktop.
    this(ssoOidcClient, issuerUrl, scopes, localServerPort, timeoutSeconds, clientName,
         (desktop == null ? Desktop.getDesktop() : desktop),
         new BrowserAuthenticationServer(localServerPort, CALLBACK_PATH),
         new SsoOidcEndpointService(Region.of(region)));
  }

  /**
   * Package-private constructor.
   */
  SsoOidcAuthCodeFlow(SsoOidcClient ssoOidcClient, String issuerUrl, List<String> scopes,
                      int localServerPort, int timeoutSeconds, String clientName, Desktop desktop,
                      BrowserAuthenticationServer browserAuthenticationServer,
                      OidcEndpointProvider oidcEndpointProvider
                      ) {
    // Scopes are joined with single spaces, and registerClient splits them back on " ". For
    // example, ["openid", "sso:account:access"] becomes "openid sso:account:access". A null list
    // throws here.
    super(String.join(" ", scopes), localServerPort, timeoutSeconds, desktop,
          browserAuthenticationServer, null, oidcEndpointProvider, null);
    this.ssoOidcClient = ssoOidcClient;
    this.issuerUrl = issuerUrl;
    this.clientName = clientName;
  }

  /**
   * Refresh reuses the client id and secret stored in the cache entry. It opens no browser and
   * does no new registration, so the cached entry must come from an earlier code exchange.
   */
  public SsoTokenCacheEntry refreshToken(SsoTokenCacheEntry cachedEntry) {
    CreateTokenRequest request = CreateTokenRequest.builder()
        .clientId(cachedEntry.getClientId())
        .clientSecret(cachedEntry.getClientSecret())
        .grantType(REFRESH_TOKEN_GRANT)
        .refreshToken(cachedEntry.getRefreshToken())
        .build();

    logger.trace("Refreshing SSO OIDC access token");
    CreateTokenResponse response = ssoOidcClient.createToken(request);
    logger.info("Successfully refreshed SSO OIDC access token");

    // Expiration is measured from the local clock when the response arrives. For example,
    // expiresIn 3600 gives now plus one hour.
    return SsoTokenCacheEntry.builder()
        .accessToken(response.accessToken())
        // Preserve original refresh token if no new one is provided to allow future refreshes
        .refreshToken(response.refreshToken() != null ?
            response.refreshToken() : cachedEntry.getRefreshToken())
        .expiration(Instant.now().plusSeconds(response.expiresIn()))
        .clientId(cachedEntry.getClientId())
        .clientSecret(cachedEntry.getClientSecret())
        .build();
  }

  /**
   * Registers a new OAuth client with the SSO OIDC service.
   * This is required before any authentication flow can begin.
   *
   * @return The registered client response containing client credentials
   */
  RegisterClientResponse registerClient() {
    // The same redirectUri is sent at registration, in the authorization URL and at token
    // exchange. OAuth requires the token request to repeat the exact redirect URI used for
    // authorization.
    var request = RegisterClientRequest.builder()
        .clientName(clientName)
        .clientType(CLIENT_TYPE)
        .issuerUrl(issuerUrl)
        .scopes(Arrays.asList(scope.split(" ")))
        .grantTypes(Arrays.asList(AUTHORIZATION_CODE_GRANT, REFRESH_TOKEN_GRANT))
        .redirectUris(Arrays.asList(redirectUri))
        .build();

    logger.trace("Registering client with SSO OIDC: name={}, scopes={}", clientName, scope);
    var response = ssoOidcClient.registerClient(request);
    logger.info("Successfully registered client with SSO OIDC");
    return response;
  }

  /**
   * Every call registers a fresh client and replaces the verifier and state. A URL from an earlier
   * call can then no longer complete, because its state and client id are stale.
   */
  @Override
  protected String buildAuthorizationEndpointUrl() {
    // Register client first as we need the client ID for the auth URL
    registeredClient = registerClient();

    // PKCE requires generating a code verifier and its challenge
    // This prevents authorization code interception attacks
    codeVerifier = OpenIdConnectUtils.generateRandomString();
    // State parameter prevents CSRF attacks
    state = OpenIdConnectUtils.generateRandomString();
    // Only the challenge goes into the URL. The verifier stays in this instance until
    // exchangeCodeForToken sends it, and the challenge method must stay S256 to match.
    String codeChallenge = OpenIdConnectUtils.generateCodeChallenge(codeVerifier);

    try {
      URI authorizationUri = new URI(oidcEndpointProvider.getAuthorizationCodeEndpoint());
      // URIBuilder percent-encodes each value and keeps any query already on the endpoint URL.
      return new URIBuilder(authorizationUri)
          .addParameter("response_type", "code")
          .addParameter("client_id", registeredClient.clientId())
          .addParameter("redirect_uri", redirectUri)
          .addParameter("scope", scope)
          .addParameter("state", state)
          .addParameter("code_challenge", codeChallenge)
          .addParameter("code_challenge_method", CODE_CHALLENGE_METHOD)
          .build()
          .toString();
    } catch (URISyntaxException e) {
      throw new AuthenticationException("Failed to build authorization URL", e);
    }
  }

  /**
   * State is checked before the code is read, so a callback with a wrong or missing state never
   * reaches the token exchange.
   */
  @Override
  protected SsoTokenCacheEntry processAuthResponse(List<NameValuePair> responseFromIdentityProvider) {
    // Validate state to prevent CSRF attacks
    validateState(state, responseFromIdentityProvider);

    // Extract authorization code from callback response
    String authCode = extractAuthCode(responseFromIdentityProvider);

    // Exchange authorization code for tokens
    return exchangeCodeForToken(registeredClient, codeVerifier, authCode);
  }

  @Override
  protected String buildRedirectUri(int localServerPort) {
    return String.format(REDIRECT_URI_PATTERN, localServerPort);
  }

  /**
   * Exchanges the authorization code for access and refresh tokens.
   * Includes PKCE code verifier to prove it's the same client that started the flow.
   *
   * @param registeredClient The registered client whose credentials are used
   * @param codeVerifier The PKCE code verifier
   * @param authCode The authorization code received from the callback
   * @return The authentication result containing access and refresh tokens
   */
  private SsoTokenCacheEntry exchangeCodeForToken(RegisterClientResponse registeredClient,
                                                  String codeVerifier, String authCode) {
    var request = CreateTokenRequest.builder()
        .clientId(registeredClient.clientId())
        .clientSecret(registeredClient.clientSecret())
        .grantType(AUTHORIZATION_CODE_GRANT)
        .redirectUri(redirectUri)
        .codeVerifier(codeVerifier)
        .code(authCode)
        .build();

    logger.trace("Exchanging authorization code for SSO OIDC token");
    var response = ssoOidcClient.createToken(request);
    logger.info("Successfully exchanged code for SSO OIDC token");

    return SsoTokenCacheEntry.builder()
        .accessToken(response.accessToken())
        .refreshToken(response.refreshToken())
        .expiration(Instant.now().plusSeconds(response.expiresIn()))
        .clientId(registeredClient.clientId())
        .clientSecret(registeredClient.clientSecret())
        .build();
  }

  /**
   * Validates the state parameter returned in the callback against the one we sent.
   * This prevents CSRF attacks in the OAuth flow.
   *
   * @param expectedState The state parameter we sent in the authorization request
   * @param response The parameters from the authorization callback
   */
  private void validateState(String expectedState, List<NameValuePair> response) {
    String receivedState = findParam("state", response)
        .orElseThrow(() -> new AuthenticationException(
            "State parameter not found in callback response"));

    // expectedState is null if no authorization URL was built on this instance, and this call then
    // throws NullPointerException.
    if (!expectedState.equals(receivedState)) {
      throw new AuthenticationException(
          "State mismatch in OAuth callback response");
    }
  }

  /**
   * Extracts the authorization code from the callback response.
   * This code will be exchanged for actual tokens in exchangeCodeForToken.
   *
   * @param response The parameters from the authorization callback
   * @return The authorization code
   */
  private String extractAuthCode(List<NameValuePair> response) {
    // A present but empty code is rejected the same way as a missing one.
    return findParam("code", response)
        .filter(code -> !code.isEmpty())
        .orElseThrow(() -> new AuthenticationException(
            "Authorization code not found or empty in callback response"));
  }

  /**
   * Helper method to find a parameter value in the callback response.
   *
   * @param name The parameter name to find
   * @param pairs The list of parameters from the callback
   * @return Optional containing the parameter value if found
   */
  private Optional<String> findParam(String name, List<NameValuePair> pairs) {
    // The first pair with the name wins, and later duplicates are ignored. The comparison is
    // case-sensitive.
    for (NameValuePair pair : pairs) {
      if (name.equals(pair.getName())) {
        return Optional.of(pair.getValue());
      }
    }
    return Optional.empty();
  }
}
