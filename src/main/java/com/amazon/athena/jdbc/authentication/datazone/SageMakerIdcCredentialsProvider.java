/*
 * Produces Athena connection credentials for a user who signs in through IAM Identity Center. On a
 * cache miss it obtains an SSO access token, which is reused, refreshed or fetched through the
 * browser flow. It redeems that token for domain execution role credentials and uses them to build
 * a connection service, which returns the connection's credentials. The result is held in memory
 * and reused until it comes within three minutes of expiry. resolveCredentials is synchronized, so
 * concurrent callers on one instance never start parallel sign-ins.
 */
package com.amazon.athena.jdbc.authentication.datazone;

import com.amazon.athena.jdbc.authentication.oidc.SsoOidcAuthCodeFlow;
import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.cache.SsoTokenCacheEntry;
import com.amazon.athena.logging.AthenaLogger;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Function;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

/**
 * SageMaker credential provider that authenticates via IAM Identity Center (SSO) and DataZone to retrieve compute
 * (AWS IAM) credentials for an existing Athena connection in the DataZone project.
 */
public class SageMakerIdcCredentialsProvider implements AwsCredentialsProvider {

  private static final AthenaLogger logger = AthenaLogger.of(SageMakerIdcCredentialsProvider.class);

  /**
   * Margin passed to the SSO token expiry check and applied to the connection credentials:
   * credentials expiring in 200 seconds are reused, while those expiring in 150 seconds are
   * fetched again.
   */
  private static final Duration EXPIRY_THRESHOLD = Duration.ofSeconds(180);

  private final String domainId;
  private final String projectId;
  private final Optional<String> workgroup;
  private final SsoOidcAuthCodeFlow authCodeFlow;
  private final SsoRedeemTokenService redeemTokenService;
  private final Function<AwsCredentialsProvider, SageMakerConnectionService> connectionServiceFactory;
  private final Cache<SsoTokenCacheEntry> tokenCache;
  private final String cacheKey;

  /**
   * Volatile as well as guarded by the synchronized method; it stays null until the first
   * successful resolution and is left unchanged when a resolution throws.
   */
  private volatile AwsSessionCredentials credentials;

  SageMakerIdcCredentialsProvider(
      String domainId,
      String projectId,
      Optional<String> workgroup,
      SsoOidcAuthCodeFlow authCodeFlow,
      SsoRedeemTokenService redeemTokenService,
      Function<AwsCredentialsProvider, SageMakerConnectionService> connectionServiceFactory,
      Cache<SsoTokenCacheEntry> tokenCache,
      String cacheKey) {
    this.domainId = domainId;
    this.projectId = projectId;
    this.workgroup = workgroup;
    this.authCodeFlow = authCodeFlow;
    this.redeemTokenService = redeemTokenService;
    this.connectionServiceFactory = connectionServiceFactory;
    this.tokenCache = tokenCache;
    this.cacheKey = cacheKey;
  }

  @Override
  public synchronized AwsCredentials resolveCredentials() {
    if (areCredentialsValid()) {
      return credentials;
    }

    logger.info(String.format("Resolving SageMaker IDC credentials for domain: %s, project: %s", domainId, projectId));

    String accessToken = getSsoAccessToken();

    AwsSessionCredentials derCredentials = redeemTokenService.redeemAccessToken(accessToken);

    // The redeemed role credentials are handed to the factory as a static provider, and the
    // factory builds the connection service used for this resolution only.
    SageMakerConnectionService connectionService =
        connectionServiceFactory.apply(StaticCredentialsProvider.create(derCredentials));

    credentials = connectionService.resolveCredentials(domainId, projectId, workgroup);

    logger.info("Successfully retrieved Athena connection credentials via SageMaker IDC flow");
    return credentials;
  }

  private boolean areCredentialsValid() {
    // Credentials without an expiration time never count as valid, so they trigger a full
    // resolution on every call.
    return credentials != null && credentials.expirationTime().isPresent()
        && Instant.now().plus(EXPIRY_THRESHOLD).isBefore(credentials.expirationTime().get());
  }

  private String getSsoAccessToken() {
    SsoTokenCacheEntry cachedEntry = tokenCache.get(cacheKey).orElse(null);
    SsoTokenCacheEntry tokenEntry = resolveTokenEntry(cachedEntry);
    // The entry is written back on every call, even when the cached one was reused, so a refreshed
    // or newly fetched token replaces the old one.
    tokenCache.store(cacheKey, tokenEntry);
    return tokenEntry.getAccessToken();
  }

  private SsoTokenCacheEntry resolveTokenEntry(SsoTokenCacheEntry cachedEntry) {
    if (cachedEntry == null) {
      logger.trace("No cached SSO token found, initiating browser authentication");
      return authCodeFlow.fetchToken();
    }

    // A token that is still usable under the 180-second margin is returned without any network
    // call.
    if (!cachedEntry.isExpired(EXPIRY_THRESHOLD)) {
      logger.trace("SSO token is cached, using previously obtained token");
      return cachedEntry;
    }

    if (cachedEntry.getRefreshToken() != null) {
      logger.trace("SSO token expired, refreshing using stored refresh token");
      try {
        return authCodeFlow.refreshToken(cachedEntry);
      } catch (Exception e) {
        logger.info("Could not refresh SSO token: {}", e.getMessage());
        return authCodeFlow.fetchToken();
      }
    }

    logger.trace("SSO token expired with no refresh token, initiating browser authentication");
    return authCodeFlow.fetchToken();
  }
}
