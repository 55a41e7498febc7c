package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;

import java.util.Collection;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/** Makes a credentials provider from the connection parameters; registered under its name. */
public interface CredentialsProviderFactory {
  /** The value of the CredentialsProvider parameter that picks this factory. */
  String name();

  /**
   * @throws IllegalArgumentException A parameter is missing or has a bad value.
   */
  AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters);

  /** The parameters this provider reads. */
  Collection<ConnectionParameter<?>> connectionParameters();
}
