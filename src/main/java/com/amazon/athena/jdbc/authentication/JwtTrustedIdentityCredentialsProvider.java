/*
 * Turns a web-identity JWT into identity-enhanced AWS session credentials through a chain of
 * calls. It first assumes the application role with the JWT. It then resolves the IdC application
 * ARN and the access role ARN, from the configuration or else from resource tags. Next it gets an
 * IdC token, through the shared driver cache where possible, and finally assumes the access role
 * with the token's identity context attached. resolveCredentials keeps the last result until it is
 * within 180 seconds of expiring, while the two resolved ARNs are kept for the provider's lifetime
 * once set.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.utils.JwtTrustedIdentityProviderUtils;
import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.cache.TokenCacheEntry;
import com.amazon.athena.logging.AthenaLogger;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.services.athena.AthenaClient;
import software.amazon.awssdk.services.athena.model.ListTagsForResourceRequest;
import software.amazon.awssdk.services.athena.model.Tag;
import software.amazon.awssdk.services.ssoadmin.SsoAdminClient;
import software.amazon.awssdk.services.ssooidc.SsoOidcClient;
import software.amazon.awssdk.services.ssooidc.model.CreateTokenWithIamRequest;
import software.amazon.awssdk.services.ssooidc.model.CreateTokenWithIamResponse;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleResponse;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithWebIdentityRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithWebIdentityResponse;
import software.amazon.awssdk.services.sts.model.Credentials;
import software.amazon.awssdk.services.sts.model.ProvidedContext;

public class JwtTrustedIdentityCredentialsProvider implements AwsCredentialsProvider {
  private static final AthenaLogger logger = AthenaLogger.of(JwtTrustedIdentityCredentialsProvider.class);
  /**
   * Shared margin for both the STS credentials and the cached IdC token. For example, credentials
   * expiring at 12:02:00 checked at 11:59:30 fail the test (11:59:30 + 180s = 12:02:30 is past
   * expiry), so they are renewed early.
   */
  private static final Duration EXPIRATION_THRESHOLD = Duration.ofSeconds(180);
  private static final String JWT_BEARER_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";
  private static final String REFRESH_TOKEN_REQUESTED_TYPE = "urn:ietf:params:oauth:token-type:refresh_token";
  /**
   * Sent as the providerArn of the ProvidedContext in the final AssumeRole, paired with the IdC
   * identity context.
   */
  private static final String PROVIDER_ARN = "arn:aws:iam::aws:contextProvider/IdentityCenter";
  /**
   * Exact, case-sensitive tag key searched on the workgroup when no IdC application ARN is
   * configured.
   */
  private static final String CUSTOMER_APPLICATION_ARN_TAG = "AthenaDriverOidcAppArn";
  /**
   * Exact tag key searched on the IdC application when no access role ARN is configured.
   */
  private static final String ACCESS_ROLE_ARN_TAG = "AthenaDriverOidcAppAccessRoleArn";
  private static final String REFRESH_TOKEN_GRANT_TYPE = "refresh_token";

  private final Clock clock;
  private final Integer roleSessionDuration;
  private final String webIdentityToken;
  private final String applicationRoleArn;
  private final String workgroupArn;
  private final String roleSessionName;
  private final String accessRoleArn;
  private final String customerIdcApplicationArn;
  private final JwtTrustedIdentityProviderUtils jwtTrustedIdentityProviderUtils;
  private final Cache driverCache;

  /**
   * Last access-role credentials; null until the first resolveCredentials call and replaced
   * wholesale on each renewal.
   */
  private Credentials credentials;
  /**
   * Set once, from configuration or the tag lookup, then reused by every later renewal; it also
   * feeds the access role lookup, the cache key and the token request clientId.
   */
  private String resolvedCustomerIdcApplicationArn;
  private String resolvedAccessRoleArn;

  /**
   * Uses the system clock; the zone has no effect because only clock.instant() is read.
   */
  JwtTrustedIdentityCredentialsProvider(String webIdentityToken,
                                        String applicationRoleArn,
                                        String workgroupArn,
                                        String customerIdcApplicationArn,
                                        String accessRoleArn,
                                        String roleSessionName,
                                        Integer roleSessionDuration,
                                        JwtTrustedIdentityProviderUtils jwtTrustedIdentityProviderUtils,
                                        Cache driverCache) {
    this(webIdentityToken,
      applicationRoleArn,
      workgroupArn,
      customerIdcApplicationArn,
      accessRoleArn,
      roleSessionName,
      roleSessionDuration,
      jwtTrustedIdentityProviderUtils,
      Clock.systemDefaultZone(),
      driverCache);
  }

  /**
   * The clock is injectable so expiry checks and the computed IdC token expiration can be driven
   * by a fixed time. A null customerIdcApplicationArn or accessRoleArn makes the provider look
   * that ARN up from tags instead.
   */
  JwtTrustedIdentityCredentialsProvider(String webIdentityToken,
                                        String applicationRoleArn,
                                        String workgroupArn,
                                        String customerIdcApplicationArn,
                                        String accessRoleArn,
                                        String roleSessionName,
                                        Integer roleSessionDuration,
                                        JwtTrustedIdentityProviderUtils jwtTrustedIdentityProviderUtils,
                                        Clock clock,
                                        Cache driverCache) {
    this.webIdentityToken = webIdentityToken;
    this.applicationRoleArn = applicationRoleArn;
    this.workgroupArn = workgroupArn;
    this.customerIdcApplicationArn = customerIdcApplicationArn;
    this.accessRoleArn = accessRoleArn;
    this.roleSessionName = roleSessionName;
    this.roleSessionDuration = roleSessionDuration;
    this.jwtTrustedIdentityProviderUtils = jwtTrustedIdentityProviderUtils;
    this.clock = clock;
    this.driverCache = driverCache;
  }

  @Override
  public AwsCredentials resolveCredentials() {
    // Renewal happens when nothing has been fetched yet or when expiry falls before now plus the
    // threshold; otherwise the stored credentials are reused without any network call.
    boolean needsUpdate = credentials == null ||
      credentials.expiration().compareTo(clock.instant().plus(EXPIRATION_THRESHOLD)) < 0;
    if (needsUpdate) {
      credentials = obtainCredentials();
    }
    // A new AwsSessionCredentials is built on each call from the stored STS credentials, so
    // callers never hold the mutable field itself.
    return AwsSessionCredentials.create(credentials.accessKeyId(), credentials.secretAccessKey(), credentials.sessionToken());
  }

  private Credentials obtainCredentials() {
    logger.debug("Obtaining credentials from STS");
    logger.trace("Sending AssumeRoleWithWebIdentity request with ApplicationRoleArn: {}", applicationRoleArn);

    // The order is required: the IdC lookup needs the application-role credentials, the access
    // role lookup needs the resolved IdC ARN, and the cache key needs both resolved ARNs. The
    // application role is assumed again on every renewal, even when the token comes from the
    // cache.
    Credentials stsCredentials = assumeApplicationRoleWithJWT();
    resolveCustomerIdcApplication(stsCredentials);
    resolveAccessRoleArn(stsCredentials);
    TokenCacheEntry tokenCacheEntry = resolveIDCToken(stsCredentials);
    return getStsIdentityEnhancedAccessRoleCredentials(stsCredentials, tokenCacheEntry.getStsIdentityContext());
  }

  private Credentials assumeApplicationRoleWithJWT() {
    // AssumeRoleWithWebIdentity is authorized by the JWT itself rather than by AWS credentials,
    // which is why this client is the anonymous one.
    try(StsClient stsClient = jwtTrustedIdentityProviderUtils.createAnonymousStsClient()) {
      AssumeRoleWithWebIdentityRequest request = AssumeRoleWithWebIdentityRequest.builder()
        .webIdentityToken(webIdentityToken)
        .roleArn(applicationRoleArn)
        .roleSessionName(roleSessionName)
        .build();
      AssumeRoleWithWebIdentityResponse response =
        stsClient.assumeRoleWithWebIdentity(request);
      logger.info("Obtained application role temporary credentials from STS.");
      // These temporary credentials authenticate every later client here, including Athena, SSO
      // admin, SSO OIDC and STS.
      return response.credentials();
    }
  }

  private void resolveCustomerIdcApplication(Credentials stsCredentials) {
    // An ARN already resolved on an earlier renewal short-circuits the lookup, so the workgroup
    // tags are listed at most until the first success.
    if (resolvedCustomerIdcApplicationArn != null) {
      return;
    }

    if (customerIdcApplicationArn != null) {
      this.resolvedCustomerIdcApplicationArn = customerIdcApplicationArn;
      return;
    }

    logger.info("No IDC application ARN specified, attempting to find it by listing the Workgroup Tags");
    try(AthenaClient athenaClient = jwtTrustedIdentityProviderUtils.createAthenaClient(stsCredentials)) {
      ListTagsForResourceRequest listTagsForResourceRequest = ListTagsForResourceRequest.builder()
        .resourceARN(workgroupArn)
        .build();

      // The paginator fetches pages lazily, and findFirst stops paging at the first tag whose key
      // matches.
      Optional<String> tagValue = athenaClient.listTagsForResourcePaginator(listTagsForResourceRequest)
        .stream()
        .flatMap(page -> page.tags().stream())
        .filter(tag -> tag.key().equals(CUSTOMER_APPLICATION_ARN_TAG))
        .findFirst()
        .map(Tag::value);

      tagValue.ifPresent(value -> logger.info("Successfully found the customer application ARN: {} from Athena Workgroup", value));
      // If no tag matches, an IllegalArgumentException propagates out of resolveCredentials and
      // the field stays null, so the next call lists the tags again.
      this.resolvedCustomerIdcApplicationArn = tagValue.orElseThrow(() ->
        new IllegalArgumentException("Unable to find the customer application ARN from the workgroup tags"));
    }
  }

  private void resolveAccessRoleArn(Credentials stsCredentials) {
    if (resolvedAccessRoleArn != null) {
      return;
    }
    if (accessRoleArn != null) {
      this.resolvedAccessRoleArn = accessRoleArn;
      return;
    }
    logger.info("No access role ARN specified, attempting to find it by listing the tags on the IdC application");

    // The tag lookup reads resolvedCustomerIdcApplicationArn, so it only works after
    // resolveCustomerIdcApplication has succeeded.
    try (SsoAdminClient ssoAdminClient = jwtTrustedIdentityProviderUtils.createSsoAdminClient(stsCredentials)) {
      software.amazon.awssdk.services.ssoadmin.model.ListTagsForResourceRequest listTagsForResourceRequest =
        software.amazon.awssdk.services.ssoadmin.model.ListTagsForResourceRequest.builder()
        .resourceArn(resolvedCustomerIdcApplicationArn)
        .build();

      Optional<String> tagValue = ssoAdminClient.listTagsForResourcePaginator(listTagsForResourceRequest)
        .stream()
        .flatMap(page -> page.tags().stream())
        .filter(tag -> tag.key().equals(ACCESS_ROLE_ARN_TAG))
        .findFirst()
        .map(software.amazon.awssdk.services.ssoadmin.model.Tag::value);

      tagValue.ifPresent(value -> logger.info("Found an access role ARN from IDC application tags: {}", value));
      // A missing tag throws IllegalArgumentException and leaves the field null for a retry on the
      // next call.
      this.resolvedAccessRoleArn = tagValue.orElseThrow(() ->
        new IllegalArgumentException("Unable to find the access role ARN from the IdC application tags"));
    }
  }

  private TokenCacheEntry resolveIDCToken(Credentials stsCredentials) {
    // The key joins application ARN, JWT and access role ARN with underscores, then Base64-encodes
    // the result. A change to any of the three selects a different entry, while providers sharing
    // the same cache and the same three values share one token.
    String formattedCachedKey = String.format("%s_%s_%s", resolvedCustomerIdcApplicationArn, webIdentityToken, resolvedAccessRoleArn);
    String cacheKey = Base64.getEncoder().encodeToString(formattedCachedKey.getBytes());

    // Check if we have a cached entry
    Optional<TokenCacheEntry> cacheEntry = driverCache.get(cacheKey);
    if (cacheEntry.isPresent()) {
      TokenCacheEntry tokenCacheEntry = cacheEntry.get();
      // Check if the IdC token is expired or about to expire
      if (!tokenCacheEntry.isExpired(EXPIRATION_THRESHOLD)) {
        logger.debug("Cached IDC token found.");
        return tokenCacheEntry;
      }
      logger.debug("The cached token is either expired or about to expire, refreshing it.");
      // Reuses the cached refresh token; if that token is null, getOrRefreshIdcToken falls back to
      // a fresh jwt-bearer exchange with the original JWT.
      TokenCacheEntry updatedCacheEntry = getOrRefreshIdcToken(stsCredentials, tokenCacheEntry.getRefreshToken());
      // The refreshed entry overwrites the old one under the same key, so later lookups see the
      // new expiration and refresh token.
      driverCache.store(cacheKey, updatedCacheEntry);
      return updatedCacheEntry;
    }

    logger.debug("No cached entry found, trying to fetch a token.");
    // If we don't have a cached entry, get a new token
    TokenCacheEntry updatedCacheEntry = getOrRefreshIdcToken(stsCredentials, null);
    driverCache.store(cacheKey, updatedCacheEntry);
    return updatedCacheEntry;
  }

  private TokenCacheEntry getOrRefreshIdcToken(Credentials stsCredentials, String refreshToken) {
    // The OIDC client is signed with the application-role credentials, and the resolved IdC
    // application ARN serves as the clientId in both grant types.
    try(SsoOidcClient ssoOidcClient = jwtTrustedIdentityProviderUtils.createSsoOidcClient(stsCredentials)) {
      CreateTokenWithIamRequest.Builder createTokenWithIamRequestBuilder = CreateTokenWithIamRequest.builder()
        .clientId(resolvedCustomerIdcApplicationArn);

      // A non-null refresh token selects the refresh grant; otherwise the original JWT is sent as
      // a jwt-bearer assertion, asking for a refresh token too.
      if (refreshToken != null) {
        createTokenWithIamRequestBuilder
          .grantType(REFRESH_TOKEN_GRANT_TYPE)
          .refreshToken(refreshToken);
      } else {
        createTokenWithIamRequestBuilder
          .grantType(JWT_BEARER_GRANT_TYPE).assertion(webIdentityToken) // Passing the web identity JWT to IDC
          .requestedTokenType(REFRESH_TOKEN_REQUESTED_TYPE);
      }

      CreateTokenWithIamResponse createTokenWithIamResponse =
        ssoOidcClient.createTokenWithIAM(createTokenWithIamRequestBuilder.build());

      logger.info("Successfully created a token after calling IDC.");

      // Expiration is computed from the local clock when the response is processed. For example,
      // expiresIn of 3600 at time T gives T + 3600s, which isExpired later compares against the
      // threshold.
      Instant idcTokenExpirationTime = clock.instant().plusSeconds(createTokenWithIamResponse.expiresIn());
      logger.debug("Retrieved IDC token expiration time: {}", idcTokenExpirationTime);

      return TokenCacheEntry.builder()
        .refreshToken(createTokenWithIamResponse.refreshToken())
        .idToken(createTokenWithIamResponse.idToken())
        .expiration(idcTokenExpirationTime)
        .stsIdentityContext(createTokenWithIamResponse.awsAdditionalDetails().identityContext())
        .build();
    }
  }

  private Credentials getStsIdentityEnhancedAccessRoleCredentials(Credentials stsCredentials, String stsIdentityContext) {
    // Unlike the first STS client, this one is signed with the application-role credentials, which
    // are the credentials that call AssumeRole on the access role.
    try (StsClient stsClient = jwtTrustedIdentityProviderUtils.createStsClient(stsCredentials)) {
      ProvidedContext providedContext = ProvidedContext.builder()
        .providerArn(PROVIDER_ARN)
        .contextAssertion(stsIdentityContext)
        .build();

      AssumeRoleRequest assumeRoleRequest = AssumeRoleRequest.builder()
        .roleArn(resolvedAccessRoleArn)
        .roleSessionName(roleSessionName)
        .durationSeconds(roleSessionDuration)
        .providedContexts(providedContext)
        .build();

      AssumeRoleResponse assumeRoleResponse = stsClient.assumeRole(assumeRoleRequest);
      logger.info("Successfully obtained Identity Enhanced credentials with access role from STS");
      // These credentials become the provider's stored credentials, and their expiration drives
      // the next renewal decision.
      return assumeRoleResponse.credentials();
    }
  }
}
