/*
 * Registers the credentials provider called "Okta". create checks that the IdP host, user,
 * password and app ID are present, then passes the whole parameter map to OktaCredentialsProvider,
 * which reads the values it needs. connectionParameters lists the shared password sign-in
 * parameters plus the app ID.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/** Okta: user and password for a session token, which opens the AWS application's SAML endpoint. */
public class OktaCredentialsProviderFactory implements CredentialsProviderFactory {
  public static final ConnectionParameter<String> OKTA_APP_ID =
      ConnectionParameter.<String>builder().name("OktaAppId").build();

  @Override
  public String name() {
    return "Okta";
  }

  @Override
  public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
    // OktaAppId is built without a default, so it is required here together with the IdP host,
    // user and password, while the Ping factory needs no such check for its own parameter.
    ConnectionParameters.checkIfPresentAndThrow(Arrays.asList(IdpCredentialsProvider.IDP_HOST_PARAMETER,
        ConnectionParameters.USER_PARAMETER, ConnectionParameters.PASSWORD_PARAMETER, OKTA_APP_ID), parameters);
    return new OktaCredentialsProvider(parameters);
  }

  @Override
  public Collection<ConnectionParameter<?>> connectionParameters() {
    // Copied into an ArrayList because the shared list comes from Arrays.asList, which is
    // fixed-size, so add would throw on it; the copy also leaves the shared list unchanged.
    List<ConnectionParameter<?>> parameters = new ArrayList<>(SamlCredentialsProvider.PASSWORD_SIGN_IN_PARAMETERS);
    parameters.add(OKTA_APP_ID);
    return parameters;
  }
}
