/*
 * Builds a JwtCredentialsProvider from the WebIdentityToken and PreferredRole parameters. It
 * reuses the session-name and endpoint helpers of the trusted identity factory, so both JWT flows
 * name sessions and parse StsEndpoint the same way. Only the region, the STS endpoint override and
 * the proxy go into the utils object, because the provider built here uses only its STS client.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.utils.JwtTrustedIdentityProviderUtils;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;
import com.amazon.athena.jdbc.support.ProxyHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/**
 * A web identity token (JWT) exchanged with STS AssumeRoleWithWebIdentity for the credentials of
 * the role that PreferredRole names.
 */
public class JwtCredentialsProviderFactory implements CredentialsProviderFactory {
  public static final ConnectionParameter<String> WEB_IDENTITY_TOKEN_PARAMETER =
      ConnectionParameter.<String>builder().name("WebIdentityToken").build();
  public static final ConnectionParameter<String> STS_ENDPOINT_PARAMETER =
      ConnectionParameter.<String>builder().name("StsEndpoint").build();

  @Override
  public String name() {
    return "JWT";
  }

  @Override
  public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
    // Only the token and the role are required; the session name, the duration and the STS
    // endpoint are optional.
    ConnectionParameters.checkIfPresentAndThrow(
        Arrays.asList(WEB_IDENTITY_TOKEN_PARAMETER, ConnectionParameters.PREFERRED_ROLE_PARAMETER), parameters);
    // No Athena host or endpoint and no SSO endpoints are passed: this flow never builds those
    // clients.
    JwtTrustedIdentityProviderUtils utils = new JwtTrustedIdentityProviderUtils(
        ConnectionParameters.REGION_PARAMETER.findValue(parameters).get(), JwtTrustedIdentityCredentialsProviderFactory
            .endpoint(STS_ENDPOINT_PARAMETER, parameters), ProxyHelper.getSyncProxyConfiguration(parameters).orElse(null),
        Optional.empty(), Optional.empty(), null, null);
    // The session name falls back to "AthenaJDBC-" plus the current millis; an absent duration is
    // passed on as null.
    return new JwtCredentialsProvider(WEB_IDENTITY_TOKEN_PARAMETER.findValue(parameters).get(),
        ConnectionParameters.PREFERRED_ROLE_PARAMETER.findValue(parameters).get(),
        JwtTrustedIdentityCredentialsProviderFactory.roleSessionName(parameters),
        ConnectionParameters.ROLE_SESSION_DURATION_PARAMETER.findValue(parameters).orElse(null), utils);
  }

  @Override
  public Collection<ConnectionParameter<?>> connectionParameters() {
    return Arrays.asList(WEB_IDENTITY_TOKEN_PARAMETER, ConnectionParameters.PREFERRED_ROLE_PARAMETER,
        ConnectionParameters.JWT_ROLE_SESSION_NAME_PARAMETER, ConnectionParameters.ROLE_SESSION_DURATION_PARAMETER,
        STS_ENDPOINT_PARAMETER);
  }
}
