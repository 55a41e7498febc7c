/*
 * Tests the JWT web-identity provider, the trusted identity propagation chain, the two browser
 * OIDC providers and the JWT validator against the shared HttpsStandInServer. The BeforeAll step
 * points the SSO OIDC endpoint and the workgroup and application tags at that server through
 * JVM-wide system properties, and the AfterAll step removes them. Each test builds parameters with
 * StandInBrowser.parameters, creates a provider through its factory and reads the role and session
 * out of the resolved session token with StandInBrowser.session. The cache tests keep a
 * DriverCache or the CacheManager singleton across calls and overwrite its entries to drive the
 * cached, expired and refresh paths. The browser tests use a mocked Desktop that follows the
 * redirect, so its browse count is the number of real sign-ins.
 */
package com.amazon.athena.jdbc.authentication;

import static com.amazon.athena.jdbc.authentication.StandInBrowser.parameters;
import static com.amazon.athena.jdbc.authentication.StandInBrowser.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.amazon.athena.jdbc.authentication.oidc.JwtTokenValidator;
import com.amazon.athena.jdbc.cache.CacheManager;
import com.amazon.athena.jdbc.cache.DriverCache;
import com.amazon.athena.jdbc.cache.JwtTokenCacheEntry;
import com.amazon.athena.jdbc.cache.TokenCacheEntry;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.support.AuthenticationException;

import java.awt.Desktop;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import standin.TemporaryCredentials;
import standin.Tokens;
import standin.https.HttpsStandInServer;

/** JWT, the trusted identity chain and the two browser OIDC providers against the stand-ins. */
class JwtCredentialsProvidersTest {
  /**
   * Application ARN that the workgroup's tag points to and whose own tag names the TaggedAccess
   * role; tests that pass CustomerIdcApplicationArn directly reuse it, so the cache key can be
   * rebuilt.
   */
  private static final String APP = "arn:aws:sso::111:application/ssoins-1/apl-1";
  /**
   * Tagged workgroup that tip() sets by default, so the tag lookup succeeds unless a test
   * overrides WorkgroupArn.
   */
  private static final String WORKGROUP = "arn:aws:athena:us-east-1:111:workgroup/tagged";
  /**
   * Base URL of the shared server, set once before all tests and reused for the OIDC well-known
   * URL.
   */
  private static String base;

  /**
   * System properties are JVM-wide, so they are set once here and cleared in clearSettings to keep
   * them from reaching other test classes.
   */
  @BeforeAll
  static void pointAtTheStandIns() {
    base = HttpsStandInServer.shared().baseUrl();
    System.setProperty("standin.ssooidc.endpoint", base);
    // Each semicolon-separated entry reads as resource, tag key and tag value joined by pipes: the
    // workgroup carries an unrelated tag and one naming APP, and APP carries one naming the
    // TaggedAccess role, which is the chain the tag-based test expects to follow.
    System.setProperty("standin.tags", WORKGROUP + "|team|x;" + WORKGROUP + "|AthenaDriverOidcAppArn|" + APP + ";"
        + APP + "|AthenaDriverOidcAppAccessRoleArn|arn:aws:iam::111:role/TaggedAccess");
  }

  /**
   * Removes both properties rather than restoring earlier values.
   */
  @AfterAll
  static void clearSettings() {
    System.clearProperty("standin.ssooidc.endpoint");
    System.clearProperty("standin.tags");
  }

  /**
   * Builds a token for audience athena-jdbc, issued now and expiring expiresIn seconds from now; a
   * negative value, as in jwt("alice", -60), gives a token that expired a minute ago.
   */
  private static String jwt(String user, long expiresIn) {
    return Tokens.jwt(Map.of("sub", user, "aud", "athena-jdbc", "iat", Instant.now().getEpochSecond(),
        "exp", Tokens.epochSecondsIn(expiresIn)));
  }

  @Test
  void jwtExchangesTheWebIdentityTokenForThePreferredRole() {
    // One factory serves all three cases, since each create call gets its own parameters.
    JwtCredentialsProviderFactory factory = new JwtCredentialsProviderFactory();
    AwsCredentialsProvider provider = factory.create(parameters("Region", "us-east-1", "WebIdentityToken",
        jwt("alice", 600), "PreferredRole", "arn:aws:iam::111:role/Web", "RoleSessionName", "s1",
        "RoleSessionDuration", "900"));
    AwsSessionCredentials credentials = (AwsSessionCredentials) provider.resolveCredentials();
    // The session token names the role, then RoleSessionName, then the token subject: role Web,
    // session s1, user alice.
    assertEquals("arn:aws:iam::111:role/Web/s1/alice", TemporaryCredentials.roleAndSessionOf(credentials.sessionToken()));
    // RoleSessionDuration 900 bounds the expiry, so it must fall before now plus 901 seconds; the
    // extra second covers the time between the call and the check.
    assertTrue(credentials.expirationTime().get().isBefore(Instant.now().plusSeconds(901)));

    // The expired token passes create and fails only at resolveCredentials, with a message
    // starting InvalidIdentityToken.
    assertTrue(assertThrows(IllegalArgumentException.class, () -> factory.create(parameters("Region", "us-east-1",
        "WebIdentityToken", jwt("alice", -60), "PreferredRole", "arn:aws:iam::111:role/Web")).resolveCredentials())
        .getMessage().startsWith("InvalidIdentityToken"));
    // A missing PreferredRole is rejected at create with this message, even though the token is
    // just the string x.
    assertEquals("The PreferredRole parameter must be specified", assertThrows(IllegalArgumentException.class,
        () -> factory.create(parameters("Region", "us-east-1", "WebIdentityToken", "x"))).getMessage());
  }

  /**
   * Base parameters for the trusted identity chain; the extra pairs are applied after them with
   * putAll, so a pair such as WorkgroupArn replaces the default.
   */
  private static Map<ConnectionParameter<?>, String> tip(String... more) {
    Map<ConnectionParameter<?>, String> parameters = parameters("Region", "us-east-1", "RoleSessionName", "s1",
        "ApplicationRoleArn", "arn:aws:iam::111:role/App", "WorkgroupArn", WORKGROUP);
    parameters.putAll(parameters(more));
    return parameters;
  }

  @Test
  void trustedIdentityChainFindsItsArnsFromTagsOrParameters() {
    // A fresh DriverCache keeps tokens cached by other tests out of this one.
    JwtTrustedIdentityCredentialsProviderFactory factory = new JwtTrustedIdentityCredentialsProviderFactory(new DriverCache<>());
    // Neither the application nor the access role is given, so both come from tags: the workgroup
    // names APP and APP names TaggedAccess.
    assertEquals("arn:aws:iam::111:role/TaggedAccess/s1/alice",
        session(factory.create(tip("WebIdentityToken", jwt("alice", 600)))));
    // Explicit CustomerIdcApplicationArn and AccessRoleArn take precedence over the tags: the
    // session is on Access, not TaggedAccess.
    assertEquals("arn:aws:iam::111:role/Access/s1/bob", session(factory.create(tip("WebIdentityToken", jwt("bob", 600),
        "CustomerIdcApplicationArn", APP, "AccessRoleArn", "arn:aws:iam::111:role/Access"))));

    // An untagged workgroup passes create and fails at resolution with this message.
    assertEquals("Unable to find the customer application ARN from the workgroup tags",
        assertThrows(IllegalArgumentException.class, () -> factory.create(tip("WebIdentityToken", jwt("bob", 600),
            "WorkgroupArn", "arn:aws:athena:us-east-1:111:workgroup/untagged")).resolveCredentials()).getMessage());
    // An application ARN without an access-role tag also fails at resolution; only the exception
    // type is checked.
    assertThrows(IllegalArgumentException.class, () -> factory.create(tip("WebIdentityToken", jwt("bob", 600),
        "CustomerIdcApplicationArn", "arn:aws:sso::111:application/ssoins-1/untagged")).resolveCredentials());
    // Without the tip() defaults, a missing WorkgroupArn is rejected at create.
    assertEquals("The WorkgroupArn parameter must be specified", assertThrows(IllegalArgumentException.class,
        () -> factory.create(parameters("Region", "us-east-1", "WebIdentityToken", "x", "ApplicationRoleArn", "r")))
        .getMessage());
  }

  @Test
  void trustedIdentityChainReusesTheCachedIdcTokenAndRefreshesAnExpiredOne() {
    // The cache is kept so the test can read and overwrite the entry the factory stores.
    DriverCache<TokenCacheEntry> cache = new DriverCache<>();
    JwtTrustedIdentityCredentialsProviderFactory factory = new JwtTrustedIdentityCredentialsProviderFactory(cache);
    String token = jwt("carol", 600);
    // Explicit ARNs make the cache key depend only on values the test knows.
    Map<ConnectionParameter<?>, String> parameters = tip("WebIdentityToken", token, "CustomerIdcApplicationArn", APP,
        "AccessRoleArn", "arn:aws:iam::111:role/Access");
    assertEquals("arn:aws:iam::111:role/Access/s1/carol", session(factory.create(parameters)));
    // The expected key is Base64 of the application ARN, the JWT and the access role joined by
    // underscores; if the factory keys its entries differently, the lookup below finds nothing and
    // the test fails.
    String key = Base64.getEncoder().encodeToString(
        (APP + "_" + token + "_arn:aws:iam::111:role/Access").getBytes(StandardCharsets.UTF_8));
    // The first resolution stored an entry carrying a refresh token.
    assertNotNull(((TokenCacheEntry) cache.get(key).get()).getRefreshToken());

    // An unexpired entry holding only an identity context for user cached replaces it; a session
    // named cached shows the factory used the cached context instead of exchanging the JWT again.
    cache.store(key, TokenCacheEntry.builder().expiration(Instant.now().plusSeconds(600))
        .stsIdentityContext(Tokens.encode(Map.of("type", "identity-context", "user", "cached"))).build());
    assertEquals("arn:aws:iam::111:role/Access/s1/cached", session(factory.create(parameters)));

    // An entry that expired a second ago, holding only a refresh token for user refreshed, is
    // expected to be refreshed with that token, giving a session named refreshed.
    cache.store(key, TokenCacheEntry.builder().expiration(Instant.now().minusSeconds(1))
        .refreshToken(Tokens.encode(Map.of("type", "refresh", "client", APP, "user", "refreshed"))).build());
    assertEquals("arn:aws:iam::111:role/Access/s1/refreshed", session(factory.create(parameters)));
    // After the refresh the stored entry is no longer expired.
    assertFalse(((TokenCacheEntry) cache.get(key).get()).isExpired(java.time.Duration.ZERO));
  }

  @Test
  void browserSsoOidcSignsInOnceWithCachingAndRefusesAStateMismatch() throws Exception {
    // The identity edit follows the redirect unchanged.
    Desktop desktop = StandInBrowser.desktop(location -> location);
    BrowserSsoOidcCredentialsProviderFactory factory = new BrowserSsoOidcCredentialsProviderFactory(new DriverCache<>(), desktop);
    // A free port is taken for the local callback listener, and caching is on so the second create
    // can reuse the token.
    Map<ConnectionParameter<?>, String> parameters = parameters("Region", "us-east-1", "IdentityCenterIssuerUrl",
        "https://identitycenter.amazonaws.com/ssoins-1", "SsoAccountId", "222", "SsoRoleName", "Reader",
        "EnableTokenCaching", "true", "ListenPort", String.valueOf(StandInBrowser.freePort()));
    assertEquals("arn:aws:iam::222:role/Reader/standin-user", session(factory.create(parameters)));
    assertEquals("arn:aws:iam::222:role/Reader/standin-user", session(factory.create(parameters)));
    // Two resolutions with a single browse call show the second came from the cache.
    verify(desktop, times(1)).browse(any());

    // A new factory with an empty cache must sign in again; its browser rewrites the state value
    // in the redirect, and the provider is expected to reject the callback.
    BrowserSsoOidcCredentialsProviderFactory forged = new BrowserSsoOidcCredentialsProviderFactory(new DriverCache<>(),
        StandInBrowser.desktop(location -> location.replaceAll("state=[^&]*", "state=forged")));
    assertEquals("State mismatch in OAuth callback response",
        assertThrows(AuthenticationException.class, () -> forged.create(parameters).resolveCredentials()).getMessage());
  }

  @Test
  void browserOidcTipFeedsTheIdTokenToTheChainAndRefreshesItWhenExpired() throws Exception {
    Desktop desktop = StandInBrowser.desktop(location -> location);
    // The CacheManager singleton also holds the JwtTokenCacheEntry cache read below, so its
    // entries outlive this factory.
    BrowserOidcTipCredentialsProviderFactory factory =
        new BrowserOidcTipCredentialsProviderFactory(new DriverCache<>(), CacheManager.getInstance(), desktop);
    // OIDC discovery document URL on the shared server.
    String wellKnown = base + "/oidc/.well-known/openid-configuration";
    // The tip() defaults supply the workgroup tags, so the ID token from the browser goes through
    // the tag chain to TaggedAccess.
    Map<ConnectionParameter<?>, String> parameters = tip("OidcClientId", "athena-jdbc",
        "OidcWellKnownConfigurationUrl", wellKnown, "EnableTokenCaching", "true",
        "ListenPort", String.valueOf(StandInBrowser.freePort()));
    assertEquals("arn:aws:iam::111:role/TaggedAccess/s1/standin-user", session(factory.create(parameters)));
    // The second resolution is expected to take the cached token, leaving the browse count at one.
    session(factory.create(parameters));
    verify(desktop, times(1)).browse(any());

    // The expected key joins the BrowserOidcTip prefix, the well-known URL, the client id and the
    // scope openid with underscores.
    String key = "BrowserOidcTip_" + wellKnown + "_athena-jdbc_openid";
    JwtTokenCacheEntry cached = CacheManager.getInstance().getCache(JwtTokenCacheEntry.class).get(key).get();
    // The same tokens are stored back with expiration now, so the next lookup sees them expired
    // and must refresh.
    CacheManager.getInstance().getCache(JwtTokenCacheEntry.class).store(key, JwtTokenCacheEntry.builder()
        .idToken(cached.getIdToken()).refreshToken(cached.getRefreshToken()).expiration(Instant.now()).build());
    assertEquals("arn:aws:iam::111:role/TaggedAccess/s1/standin-user", session(factory.create(parameters)));
    // Still a single browse call: the refresh did not open the browser.
    verify(desktop, times(1)).browse(any());
    // The refresh stored an entry that is no longer expired.
    assertFalse(CacheManager.getInstance().getCache(JwtTokenCacheEntry.class).get(key).get()
        .isExpired(java.time.Duration.ZERO));
  }

  @Test
  void jwtTokenValidatorRefusesUnsignedForeignAndExpiredTokens() {
    // Validator for audience athena-jdbc.
    JwtTokenValidator validator = new JwtTokenValidator("athena-jdbc", null);
    assertTrue(validator.verifyToken(jwt("dave", 600)));
    // The three dot-separated parts of a JWT: header, payload and signature.
    String[] parts = jwt("dave", 600).split("\\.");
    // The header is replaced by one declaring alg none while payload and signature are kept, and
    // the token must be refused.
    assertFalse(validator.verifyToken(Tokens.encode(Map.of("alg", "none")) + "." + parts[1] + "." + parts[2]));
    // A token for audience other must be refused even though it is current.
    assertFalse(validator.verifyToken(Tokens.jwt(Map.of("aud", "other", "iat", Instant.now().getEpochSecond(),
        "exp", Tokens.epochSecondsIn(600)))));
    // A token that expired a minute ago must be refused.
    assertFalse(validator.verifyToken(jwt("dave", -60)));
  }
}
