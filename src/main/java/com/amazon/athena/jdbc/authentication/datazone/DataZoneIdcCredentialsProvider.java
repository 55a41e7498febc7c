package com.amazon.athena.jdbc.authentication.datazone;

import com.amazon.athena.jdbc.authentication.datazone.helpers.BrowserControlHelper;
import com.amazon.athena.jdbc.authentication.datazone.helpers.DataZoneHelper;
import com.amazon.athena.jdbc.authentication.datazone.helpers.SsoOidcHelper;
import com.amazon.athena.jdbc.authentication.http.BrowserAuthenticationServer;
import com.amazon.athena.jdbc.authentication.utils.RandomString;
import com.amazon.athena.jdbc.support.AuthenticationException;
import com.amazon.athena.logging.AthenaLogger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ssooidc.model.RegisterClientResponse;

/**
 * Resolves AWS credentials for a DataZone environment through an IAM Identity Center authorization
 * code flow with PKCE. The client registrations and access tokens it keeps are static, so they are
 * shared by every instance in the JVM.
 */
public class DataZoneIdcCredentialsProvider implements AwsCredentialsProvider {
  private static final AthenaLogger logger = AthenaLogger.of(DataZoneIdcCredentialsProvider.class);

  private final String domainId;
  private final String environmentId;
  private final String domainRegion;
  private final Region environmentRegion;
  private final String datazoneEndpoint;
  private final String identityCenterIssuerUrl;
  private final String cachedTokenKey;
  private final int idcResponseTimeout;
  private final boolean enableTokenCaching;

  private final SsoOidcHelper ssoOidcHelper;
  private final DataZoneHelper dataZoneHelper;
  private final BrowserControlHelper browserControlHelper;
  private final BrowserAuthenticationServer server;
  private final String datazoneScope;

  private AwsSessionCredentials credentials;

  /**
   * These static maps are shared by all instances, so they are synchronized. Client entries are
   * keyed by domain id, environment id and issuer URL.
   */
  private static final Map<String, RegisterClientResponse> registeredClientCache =
      Collections.synchronizedMap(new HashMap<>());
  /**
   * Access tokens are keyed by cachedTokenKey. An entry is only written when token caching is
   * enabled, and it is removed when a provider with caching disabled refreshes.
   */
  private static final Map<String, String> tokenCache = Collections.synchronizedMap(new HashMap<>());

  private static final String OAUTH_CSRF_STATE_PARAMETER_NAME = "state";
  private static final String AUTH_CODE_PARAMETER_NAME = "code";

  public DataZoneIdcCredentialsProvider(
      String domainId,
      String environmentId,
      String domainRegion,
      Region environmentRegion,
      String datazoneEndpoint,
      String identityCenterIssuerUrl,
      int idcResponseTimeout,
      boolean enableTokenCaching,
      SsoOidcHelper ssoOidcHelper,
      DataZoneHelper dataZoneHelper,
      BrowserControlHelper browserControlHelper,
      BrowserAuthenticationServer server,
      String datazoneScope) {
    this.domainId = domainId;
    this.environmentId = environmentId;
    this.domainRegion = domainRegion;
    this.environmentRegion = environmentRegion;
    this.datazoneEndpoint = datazoneEndpoint;
    this.identityCenterIssuerUrl = identityCenterIssuerUrl;
    this.idcResponseTimeout = idcResponseTimeout;
    this.enableTokenCaching = enableTokenCaching;
    // The ids are joined with no separator, so domain "ab" with environment "c" gives the same key
    // as domain "a" with environment "bc".
    this.cachedTokenKey = domainId + environmentId;

    this.ssoOidcHelper = ssoOidcHelper;
    this.dataZoneHelper = dataZoneHelper;
    this.browserControlHelper = browserControlHelper;
    this.server = server;
    this.datazoneScope = datazoneScope;
  }

  /**
   * Determines which type of refreshable credentials to use based on the enableTokenCaching field,
   * and returns them.
   */
  @Override
  public AwsCredentials resolveCredentials() {
    // Assumes that any credentials set here carry an expiration time. getDataZoneCredentials
    // always sets one, and the get() would throw on credentials without it.
    if (credentials == null || credentials.expirationTime().get().isBefore(Instant.now())) {
      if (enableTokenCaching) {
        credentials = resolveCachedTokenCredentials();
      } else {
        // With caching off, a token that another provider cached for the same key is discarded, so
        // it will not be reused later.
        tokenCache.remove(cachedTokenKey);
        credentials = getDataZoneCredentials();
      }
    }
    return credentials;
  }

  private AwsSessionCredentials resolveCachedTokenCredentials() {
    String cachedToken = tokenCache.get(cachedTokenKey);
    if (cachedToken == null) {
      return getDataZoneCredentials();
    }

    // A cached token may have expired or been revoked. If exchanging it fails, the provider falls
    // back to the full browser flow instead of failing the call.
    try {
      return dataZoneHelper.getEnvironmentCredentials(cachedToken);
    } catch (AuthenticationException e) {
      logger.info(String.format("Could not re-use cached access token: %s", e.getMessage()));
    }

    return getDataZoneCredentials();
  }

  /**
   * Performs the authentication flow for DataZone and returns environment credentials.
   */
  private AwsSessionCredentials getDataZoneCredentials() {
    // The order of these steps matters. The verifier must exist before the challenge is derived
    // from it, and the same verifier must later be sent with the auth code so the token endpoint
    // can match it against the challenge.
    RegisterClientResponse registeredClient = getRegisteredClient(identityCenterIssuerUrl);

    String codeVerifier = generateCodeVerifier();

    String codeChallenge = generateCodeChallenge(codeVerifier);

    String authCode = fetchAuthorizationToken(registeredClient, codeChallenge);

    String accessToken = ssoOidcHelper.retrieveAccessToken(registeredClient, codeVerifier, authCode);

    // The token is cached before it is exchanged for environment credentials, so a failed exchange
    // still leaves it cached. resolveCachedTokenCredentials will try it again later and fall back
    // if it fails.
    if (enableTokenCaching) {
      tokenCache.put(cachedTokenKey, accessToken);
    }

    AwsSessionCredentials environmentCredentials =
        dataZoneHelper.getEnvironmentCredentials(accessToken);
    logger.trace("Retrieved DataZone Environment Credentials");

    // Only the key, secret, session token and expiration are copied into a new object. This also
    // fails early if the helper returned credentials without an expiry.
    return AwsSessionCredentials.builder()
        .accessKeyId(environmentCredentials.accessKeyId())
        .secretAccessKey(environmentCredentials.secretAccessKey())
        .sessionToken(environmentCredentials.sessionToken())
        .expirationTime(environmentCredentials.expirationTime().get())
        .build();
  }

  /**
   * Attempts to retrieve a valid, cached DataZone client. If a cached client is not found or the
   * cached client's credentials have expired, it creates and registers a new client with the AWS
   * OIDC service.
   */
  private RegisterClientResponse getRegisteredClient(String issuerUrl) {
    // The issuer URL is part of the key, so one domain and environment pair can hold several
    // registrations. The ids are concatenated with no separator, so distinct triples can collide.
    String cachedClientKey = domainId + environmentId + issuerUrl;
    RegisterClientResponse cachedClient = registeredClientCache.get(cachedClientKey);

    if (isCachedClientValid(cachedClient)) {
      logger.trace("Registered client is cached, using previously registered client");
      return cachedClient;
    }

    logger.trace("Registering a new Identity Center client");
    RegisterClientResponse registerClientResponse = ssoOidcHelper.registerClient(issuerUrl);
    registeredClientCache.put(cachedClientKey, registerClientResponse);
    return registerClientResponse;
  }

  private boolean isCachedClientValid(RegisterClientResponse cachedClient) {
    if (cachedClient == null || cachedClient.clientSecretExpiresAt() == null) {
      return false;
    }

    // clientSecretExpiresAt is in epoch seconds and is scaled to milliseconds. For example,
    // 1700000000 becomes 1700000000000 ms. A null value counts as invalid and triggers a new
    // registration.
    return System.currentTimeMillis() < cachedClient.clientSecretExpiresAt() * 1000;
  }

  /**
   * Generates a random code verifier string using SecureRandom. The code verifier is a cryptographically
   * random string of sufficient length to provide security for PKCE flow.
   *
   */
  private static String generateCodeVerifier() {
    SecureRandom secureRandom = new SecureRandom();
    // 32 random bytes encode to a 43-character unpadded base64url string. That falls within the 43
    // to 128 character range PKCE allows for a verifier.
    byte[] codeVerifier = new byte[32];
    secureRandom.nextBytes(codeVerifier);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(codeVerifier);
  }

  /**
   * Generates a code challenge string using SHA-256 hash of the provided code verifier.
   * The code challenge is a base64-encoded hash that is sent to the authorization server
   * as part of the PKCE (Proof Key for Code Exchange) flow.
   *
   */
  private static String generateCodeChallenge(String codeVerifier) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // getBytes() uses the platform charset. The verifier is pure base64url ASCII, so the hashed
      // bytes do not depend on that charset.
      byte[] hash = digest.digest(codeVerifier.getBytes());
      // The unpadded base64url form of the SHA-256 digest is what the "S256" method sent in the
      // authorize request expects.
      return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    } catch (NoSuchAlgorithmException e) {
      throw new AuthenticationException("Unable to generate code challenge", e);
    }
  }

  /**
   * Initiates an OAuth 2.0 authorization code flow using browser-based authentication.
   * This method performs the following steps:
   *
   * 1. Generates a random state parameter for CSRF protection
   * 2. Starts a local server to listen for the OAuth callback
   * 3. Constructs and launches the authorization URL in the default browser
   * 4. Waits for the callback response from the OAuth server
   * 5. Verifies the state parameter to prevent CSRF attacks
   * 6. Extracts and returns the authorization code
   *
   * @param registeredClient The registered OAuth client details
   * @param codeChallenge The PKCE code challenge
   * @return The authorization code received from the OAuth server
   *
   * @throws AuthenticationException if:
   *         - State mismatch is detected (potential CSRF attack)
   *         - Authorization code is missing or empty
   *         - Server times out waiting for response
   *         - Network or communication errors occur
   */
  private String fetchAuthorizationToken(
      RegisterClientResponse registeredClient, String codeChallenge) {
    // The listener is started before the browser is launched, so the redirect cannot arrive before
    // anything is listening. The finally block shuts the server down on every path, including
    // success.
    final String state = RandomString.generateRandomString(10);
    Future<List<NameValuePair>> future = server.listenForResponse();
    try {
      // The path begins with "//", so URIBuilder treats the OIDC host as the authority, and the
      // request goes to the regional OIDC service for domainRegion.
      String oidcUrl = String.format("//oidc.%s.amazonaws.com/authorize", domainRegion);
      URIBuilder builder =
          new URIBuilder()
              .setScheme("https")
              .setPath(oidcUrl)
              .addParameter("response_type", "code")
              .addParameter("client_id", registeredClient.clientId())
              .addParameter("redirect_uri", "http://127.0.0.1:" + server.getListenPort())
              .addParameter("scopes", datazoneScope)
              .addParameter("state", state)
              .addParameter("code_challenge", codeChallenge)
              .addParameter("code_challenge_method", "S256");

      URI requestUri = builder.build();

      browserControlHelper.launchBrowser(requestUri);

      // Blocks for at most idcResponseTimeout seconds while waiting for the user to finish signing
      // in through the browser.
      List<NameValuePair> response = future.get(idcResponseTimeout, TimeUnit.SECONDS);

      // The state check guards against cross-site request forgery.
      String receivedState =
          findValueInNameValuePairs(OAUTH_CSRF_STATE_PARAMETER_NAME, response)
              .orElseThrow(() -> new AuthenticationException("State is not found in the response"));
      if (!receivedState.equals(state)) {
        throw new AuthenticationException("State mismatch in OAuth callback response");
      }
      // An auth code that is present but empty is rejected just like a missing one.
      return findValueInNameValuePairs(AUTH_CODE_PARAMETER_NAME, response)
          .filter(value -> !value.isEmpty())
          .orElseThrow(() -> new AuthenticationException("Authorization code is not found or empty"));

    } catch (TimeoutException e) {
      // Cancelling with interruption stops the listener task from waiting any longer for a
      // callback that did not arrive in time.
      future.cancel(true);
      throw new AuthenticationException("Timeout while fetching authorization code", e);
    } catch (InterruptedException e) {
      // The interrupt flag is restored so callers further up can still see that the thread was
      // interrupted.
      Thread.currentThread().interrupt();
      logger.debug("Main thread got interrupted: {}", e.getMessage());
      throw new AuthenticationException("Main thread got interrupted", e);
    } catch (ExecutionException e) {
      logger.debug("Server thread threw an exception: {}", e.getMessage());
      throw new AuthenticationException(e.getMessage());
    } catch (URISyntaxException | IOException e) {
      logger.debug("Server thread threw an exception: {}", e.getMessage());
      throw new AuthenticationException(e.getMessage());
    } finally {
      logger.trace("Shutdown listening server");
      server.shutdownServer();
    }
  }

  /**
   * Returns the first pair with a matching name, so later duplicates are ignored. The value of
   * that pair is passed to Optional.of and must not be null.
   */
  private Optional<String> findValueInNameValuePairs(String name, List<NameValuePair> list) {
    for (NameValuePair pair : list) {
      if (name.equals(pair.getName())) {
        return Optional.of(pair.getValue());
      }
    }
    return Optional.empty();
  }
}
