/*
 * Produces AWS session credentials from an SSO access token. resolveCredentials returns the
 * credentials held in memory while they have more than 180 seconds left. Otherwise it obtains an
 * access token and exchanges it through SsoClient.getRoleCredentials for the configured account
 * and role. The token comes from a cache entry under cacheKey, which is reused, refreshed, or
 * replaced by a new browser authorization through SsoOidcAuthCodeFlow, and the result is written
 * back to the cache. The held credentials and their expiration are shared state that only the
 * synchronized resolveCredentials changes.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.oidc.SsoOidcAuthCodeFlow;
import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.cache.SsoTokenCacheEntry;
import com.amazon.athena.logging.AthenaLogger;

import java.time.Duration;
import java.time.Instant;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.services.sso.SsoClient;
import software.amazon.awssdk.services.sso.model.GetRoleCredentialsRequest;
import software.amazon.awssdk.services.sso.model.GetRoleCredentialsResponse;
import software.amazon.awssdk.services.sso.model.RoleCredentials;

/**
 * {@link AwsCredentialsProvider} that uses the SSO OIDC Authorization Code flow
 * to obtain AWS credentials via the SSO GetRoleCredentials API.
 */
public class BrowserSsoOidcCredentialsProvider implements AwsCredentialsProvider {
    private static final AthenaLogger logger =
            AthenaLogger.of(BrowserSsoOidcCredentialsProvider.class);

    /**
     * The same margin applies to the held credentials and to the cached SSO token.
     */
    private static final Duration EXPIRY_THRESHOLD = Duration.ofSeconds(180);

    private final SsoOidcAuthCodeFlow authCodeFlow;
    private final SsoClient ssoClient;
    private final String accountId;
    private final String roleName;
    private final Cache<SsoTokenCacheEntry> tokenCache;
    private final String cacheKey;

    /**
     * Assigned only in resolveCredentials, together with credentialsExpiration, after both remote
     * steps succeed.
     */
    private AwsSessionCredentials credentials;
    private Instant credentialsExpiration;

    /**
     * Creates a new BrowserSsoOidcCredentialsProvider.
     *
     * @param authCodeFlow  the OIDC Authorization Code flow handler for obtaining SSO tokens
     * @param ssoClient     the SSO client for fetching role credentials
     * @param accountId     the AWS account ID
     * @param roleName      the IAM role name to assume
     * @param tokenCache    the cache for SSO tokens
     * @param cacheKey      the cache key for SSO tokens
     */
    public BrowserSsoOidcCredentialsProvider(SsoOidcAuthCodeFlow authCodeFlow,
                                             SsoClient ssoClient,
                                             String accountId,
                                             String roleName,
                                             Cache<SsoTokenCacheEntry> tokenCache,
                                             String cacheKey) {
        this.authCodeFlow = authCodeFlow;
        this.ssoClient = ssoClient;
        this.accountId = accountId;
        this.roleName = roleName;
        this.tokenCache = tokenCache;
        this.cacheKey = cacheKey;
    }

    @Override
    public synchronized AwsCredentials resolveCredentials() {
        if (areCredentialsValid()) {
            return credentials;
        }

        // An exception from the token or role-credential step propagates and leaves the previous
        // credentials and expiration untouched.
        String accessToken = getSsoAccessToken();
        RoleCredentials roleCredentials = getRoleCredentials(accessToken);

        credentials = AwsSessionCredentials.builder()
                .accessKeyId(roleCredentials.accessKeyId())
                .secretAccessKey(roleCredentials.secretAccessKey())
                .sessionToken(roleCredentials.sessionToken())
                .expirationTime(Instant.ofEpochMilli(roleCredentials.expiration()))
                .build();
        // The SSO response gives the expiration in epoch milliseconds; the same instant is kept
        // separately for the validity check.
        credentialsExpiration = Instant.ofEpochMilli(roleCredentials.expiration());

        logger.info("Successfully obtained AWS credentials via BrowserSSOOIDC");
        return credentials;
    }

    private boolean areCredentialsValid() {
        // Example: with expiration T, credentials count as valid only while now plus 180 seconds
        // is strictly before T. At exactly T minus 180 seconds they are renewed.
        return credentials != null
                && credentialsExpiration != null
                && Instant.now().plus(EXPIRY_THRESHOLD).isBefore(credentialsExpiration);
    }

    private String getSsoAccessToken() {
        SsoTokenCacheEntry cachedEntry = tokenCache.get(cacheKey).orElse(null);
        SsoTokenCacheEntry tokenEntry = resolveTokenEntry(cachedEntry);

        // Written back every time, even when the cached entry was reused unchanged, so a refreshed
        // or newly fetched token replaces the stale one.
        tokenCache.store(cacheKey, tokenEntry);
        return tokenEntry.getAccessToken();
    }

    /**
     * Cases are checked in order: no entry, still fresh, expired with a refresh token, then
     * expired with no refresh token.
     */
    private SsoTokenCacheEntry resolveTokenEntry(SsoTokenCacheEntry cachedEntry) {
        if (cachedEntry == null) {
            logger.trace("No cached SSO token found, initiating browser authentication");
            return authCodeFlow.fetchToken();
        }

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
            }
        } else {
            logger.trace("SSO token expired with no refresh token, initiating browser authentication");
        }

        // Reached when there is no refresh token or the refresh attempt threw.
        return authCodeFlow.fetchToken();
    }

    private RoleCredentials getRoleCredentials(String accessToken) {
        GetRoleCredentialsRequest request = GetRoleCredentialsRequest.builder()
                .accountId(accountId)
                .roleName(roleName)
                .accessToken(accessToken)
                .build();

        logger.trace("Obtaining role credentials for account={}, role={}", accountId, roleName);
        GetRoleCredentialsResponse response = ssoClient.getRoleCredentials(request);
        return response.roleCredentials();
    }
}
