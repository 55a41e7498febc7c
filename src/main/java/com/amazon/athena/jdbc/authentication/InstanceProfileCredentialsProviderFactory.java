/*
 * Maps the name "InstanceProfile" to the SDK provider that reads the instance role's credentials.
 * No connection parameter affects it, so the map passed to create is ignored.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;

/** The credentials of the instance's role, from the instance metadata endpoint. */
public class InstanceProfileCredentialsProviderFactory implements CredentialsProviderFactory {
  @Override
  public String name() {
    return "InstanceProfile";
  }

  @Override
  public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
    return InstanceProfileCredentialsProvider.create();
  }

  @Override
  public Collection<ConnectionParameter<?>> connectionParameters() {
    // Empty, because create reads nothing from the parameters.
    return Collections.emptyList();
  }
}
