/*
 * Keeps one web identity token and role, and returns cached session credentials from
 * resolveCredentials. It calls STS AssumeRoleWithWebIdentity only when no credentials are held or
 * the held ones expire within 180 seconds. The method is synchronized, so concurrent callers wait
 * for a single refresh rather than each calling STS.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.utils.JwtTrustedIdentityProviderUtils;

import java.time.Duration;
import java.time.Instant;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithWebIdentityRequest;
import software.amazon.awssdk.services.sts.model.Credentials;

/** The role's credentials for a web identity token; renewed when less than 180 seconds remain. */
class JwtCredentialsProvider implements AwsCredentialsProvider {
  private static final Duration EXPIRY_THRESHOLD = Duration.ofSeconds(180);

  private final String webIdentityToken;
  private final String roleArn;
  private final String roleSessionName;
  private final Integer roleSessionDuration;
  private final JwtTrustedIdentityProviderUtils utils;
  /**
   * Null until the first call; written and read only under this object's monitor.
   */
  private AwsSessionCredentials credentials;

  JwtCredentialsProvider(String webIdentityToken, String roleArn, String roleSessionName,
                         Integer roleSessionDuration, JwtTrustedIdentityProviderUtils utils) {
    this.webIdentityToken = webIdentityToken;
    this.roleArn = roleArn;
    this.roleSessionName = roleSessionName;
    this.roleSessionDuration = roleSessionDuration;
    this.utils = utils;
  }

  @Override
  public synchronized AwsCredentials resolveCredentials() {
    // An expiry 150 seconds away is before now plus 180 seconds, so a refresh happens; an expiry
    // 200 seconds away keeps the cached credentials. The get() holds because the credentials are
    // always built with the STS expiration.
    if (credentials == null || credentials.expirationTime().get().isBefore(Instant.now().plus(EXPIRY_THRESHOLD))) {
      // The client is anonymous because the token itself authenticates this STS call. A new client
      // is opened for each refresh and closed right after it.
      try (StsClient stsClient = utils.createAnonymousStsClient()) {
        // A null duration leaves durationSeconds unset, so STS applies its own default session
        // length.
        Credentials role = stsClient.assumeRoleWithWebIdentity(AssumeRoleWithWebIdentityRequest.builder()
            .webIdentityToken(webIdentityToken)
            .roleArn(roleArn)
            .roleSessionName(roleSessionName)
            .durationSeconds(roleSessionDuration)
            .build()).credentials();
        credentials = AwsSessionCredentials.builder().accessKeyId(role.accessKeyId())
            .secretAccessKey(role.secretAccessKey()).sessionToken(role.sessionToken())
            .expirationTime(role.expiration()).build();
      }
    }
    return credentials;
  }
}
