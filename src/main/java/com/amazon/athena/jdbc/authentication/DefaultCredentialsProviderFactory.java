/*
 * Maps the name "Default" to the AWS SDK's default credentials chain. It reads no connection
 * parameters, so create ignores the map it is given.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;

/** The SDK's default chain: system properties, environment, credentials file, instance metadata. */
public class DefaultCredentialsProviderFactory implements CredentialsProviderFactory {
  @Override
  public String name() {
    return "Default";
  }

  @Override
  public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
    return DefaultCredentialsProvider.create();
  }

  @Override
  public Collection<ConnectionParameter<?>> connectionParameters() {
    // Empty: nothing here is configurable, and the chain itself decides where credentials come
    // from.
    return Collections.emptyList();
  }
}
