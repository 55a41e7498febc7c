/*
 * Maps the ProfileName connection parameter to the SDK's ProfileCredentialsProvider for that named
 * profile. The name is the only parameter this provider takes.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;

/** The credentials of a named profile of the shared credentials file. */
public class ProfileCredentialsProviderFactory implements CredentialsProviderFactory {
  public static final ConnectionParameter<String> PROFILE_NAME_PARAMETER =
      ConnectionParameter.<String>builder().name("ProfileName").build();

  @Override
  public String name() {
    return "Profile";
  }

  @Override
  public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
    // ProfileName is built without a default, so a missing name must fail here with a clear
    // message rather than as an empty Optional at the get() below.
    ConnectionParameters.checkIfPresentAndThrow(Collections.singletonList(PROFILE_NAME_PARAMETER), parameters);
    return ProfileCredentialsProvider.create(PROFILE_NAME_PARAMETER.findValue(parameters).get());
  }

  @Override
  public Collection<ConnectionParameter<?>> connectionParameters() {
    return Collections.singletonList(PROFILE_NAME_PARAMETER);
  }
}
