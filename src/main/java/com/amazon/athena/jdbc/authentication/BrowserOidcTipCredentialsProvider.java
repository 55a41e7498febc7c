package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.oidc.AuthorizationCodeOpenIdConnectFlow;
import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.cache.JwtTokenCacheEntry;
import com.amazon.athena.jdbc.support.AuthenticationException;
import com.amazon.athena.logging.AthenaLogger;

import java.time.Duration;
import java.util.function.Function;
import java.util.function.Supplier;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/**
 * Keeps an id token of the identity provider, from the cache, a refresh or a browser sign-in, and
 * hands it to a trusted identity chain; a new token gets a new chain.
 */
class BrowserOidcTipCredentialsProvider implements AwsCredentialsProvider {
  private static final AthenaLogger logger = AthenaLogger.of(BrowserOidcTipCredentialsProvider.class);
  private static final Duration EXPIRY_THRESHOLD = Duration.ofSeconds(180);

  private final Supplier<AuthorizationCodeOpenIdConnectFlow> signIns;
  private final Supplier<AuthorizationCodeOpenIdConnectFlow> refreshes;
  private final Cache<JwtTokenCacheEntry> tokenCache;
  private final String cacheKey;
  private final Function<String, AwsCredentialsProvider> trustedIdentityChain;

  private JwtTokenCacheEntry token;
  private AwsCredentialsProvider chain;

  /** Sign-ins open the browser; refreshes need none. */
  BrowserOidcTipCredentialsProvider(Supplier<AuthorizationCodeOpenIdConnectFlow> signIns,
                                    Supplier<AuthorizationCodeOpenIdConnectFlow> refreshes,
                                    Cache<JwtTokenCacheEntry> tokenCache, String cacheKey,
                                    Function<String, AwsCredentialsProvider> trustedIdentityChain) {
    this.signIns = signIns;
    this.refreshes = refreshes;
    this.tokenCache = tokenCache;
    this.cacheKey = cacheKey;
    this.trustedIdentityChain = trustedIdentityChain;
  }

  @Override
  public synchronized AwsCredentials resolveCredentials() {
    // The token held in memory wins; the shared cache is only consulted until a token has been
    // held.
    JwtTokenCacheEntry current = token != null ? token : tokenCache.get(cacheKey).orElse(null);
    if (current == null) {
      current = signIns.get().fetchToken();
    } else if (current.isExpired(EXPIRY_THRESHOLD)) {
      current = refresh(current);
    }
    // Reference comparison: it is true after a cache load, a refresh or a sign-in. So a token
    // first read from the cache is stored back unchanged, and the chain is rebuilt only for a
    // token not already held.
    if (current != token) {
      tokenCache.store(cacheKey, current);
      token = current;
      chain = trustedIdentityChain.apply(current.getIdToken());
    }
    // While the token stays outside the 180 second margin, the same chain is reused.
    return chain.resolveCredentials();
  }

  /** A refresh that fails, or a token without a refresh token, leads to a new browser sign-in. */
  private JwtTokenCacheEntry refresh(JwtTokenCacheEntry expired) {
    // Only an AuthenticationException falls back to a browser sign-in; any other exception
    // propagates to the caller.
    if (expired.getRefreshToken() != null) {
      try {
        return refreshes.get().refreshToken(expired.getRefreshToken());
      } catch (AuthenticationException e) {
        logger.info("Could not refresh the identity provider's token: {}", e.getMessage());
      }
    }
    return signIns.get().fetchToken();
  }
}
