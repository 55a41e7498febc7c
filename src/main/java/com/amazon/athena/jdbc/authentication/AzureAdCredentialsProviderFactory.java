package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/** Azure AD with user and password: the token endpoint gives a SAML assertion for the roles. */
public class AzureAdCredentialsProviderFactory implements CredentialsProviderFactory {
  /**
   * Tenant id, client id and client secret are read only by name, so these names are the keys
   * users put in the connection settings.
   */
  public static final ConnectionParameter<String> AZURE_AD_TENANT_ID =
      ConnectionParameter.<String>builder().name("TenantId").build();
  public static final ConnectionParameter<String> AZURE_AD_CLIENT_ID =
      ConnectionParameter.<String>builder().name("ClientId").build();
  public static final ConnectionParameter<String> AZURE_AD_CLIENT_SECRET =
      ConnectionParameter.<String>builder().name("ClientSecret").build();

  @Override
  public String name() {
    return "AzureAD";
  }

  @Override
  public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
    // All five are checked before the provider is built, so a missing value shows up here and not
    // in the middle of sign-in.
    ConnectionParameters.checkIfPresentAndThrow(Arrays.asList(AZURE_AD_TENANT_ID, AZURE_AD_CLIENT_ID,
        AZURE_AD_CLIENT_SECRET, ConnectionParameters.USER_PARAMETER, ConnectionParameters.PASSWORD_PARAMETER),
        parameters);
    return new AzureAdCredentialsProvider(parameters);
  }

  @Override
  public Collection<ConnectionParameter<?>> connectionParameters() {
    // The shared password sign-in list is copied first, so addAll never changes it for other
    // factories.
    List<ConnectionParameter<?>> parameters = new ArrayList<>(SamlCredentialsProvider.PASSWORD_SIGN_IN_PARAMETERS);
    parameters.addAll(Arrays.asList(AZURE_AD_TENANT_ID, AZURE_AD_CLIENT_ID, AZURE_AD_CLIENT_SECRET));
    return parameters;
  }
}
