package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/** ADFS: the IdP-initiated sign-on page of the relying party (LoginToRp, default urn:amazon:webservices), signed in with user and password. */
public class AdfsCredentialsProviderFactory implements CredentialsProviderFactory {
  public static final ConnectionParameter<String> ADFS_RELYING_PARTY =
      ConnectionParameter.<String>builder().name("LoginToRp").defaultValue("urn:amazon:webservices").build();

  @Override
  public String name() {
    return "ADFS";
  }

  @Override
  public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
    ConnectionParameters.checkIfPresentAndThrow(Arrays.asList(IdpCredentialsProvider.IDP_HOST_PARAMETER,
        ConnectionParameters.USER_PARAMETER, ConnectionParameters.PASSWORD_PARAMETER), parameters);
    return new AdfsCredentialsProvider(parameters);
  }

  @Override
  public Collection<ConnectionParameter<?>> connectionParameters() {
    List<ConnectionParameter<?>> parameters = new ArrayList<>(SamlCredentialsProvider.PASSWORD_SIGN_IN_PARAMETERS);
    parameters.add(ADFS_RELYING_PARTY);
    return parameters;
  }
}
