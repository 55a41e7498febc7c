/*
 * Builds the credentials provider called "Static", which holds fixed keys taken from the
 * parameters: User is the access key ID, Password is the secret key, and an optional SessionToken.
 * The SDK's StaticCredentialsProvider returns those same credentials on every call and never
 * renews them.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

/** Fixed credentials: the access key in User, the secret key in Password, an optional SessionToken. */
public class StaticCredentialsProviderFactory implements CredentialsProviderFactory {
  @Override
  public String name() {
    return "Static";
  }

  @Override
  public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
    // Only the key pair is required. SessionToken is read with findValue, so an absent token is
    // not an error.
    ConnectionParameters.checkIfPresentAndThrow(
        Arrays.asList(ConnectionParameters.USER_PARAMETER, ConnectionParameters.PASSWORD_PARAMETER), parameters);
    String accessKeyId = ConnectionParameters.USER_PARAMETER.findValue(parameters).get();
    String secretAccessKey = ConnectionParameters.PASSWORD_PARAMETER.findValue(parameters).get();
    Optional<String> sessionToken = ConnectionParameters.SESSION_TOKEN_PARAMETER.findValue(parameters);
    // With a token, for example temporary STS keys, AwsSessionCredentials carries all three
    // values. Without one, AwsBasicCredentials carries the key pair alone.
    return StaticCredentialsProvider.create(sessionToken.isPresent()
        ? AwsSessionCredentials.create(accessKeyId, secretAccessKey, sessionToken.get())
        : AwsBasicCredentials.create(accessKeyId, secretAccessKey));
  }

  @Override
  public Collection<ConnectionParameter<?>> connectionParameters() {
    // SessionToken is listed even though create does not require it, so that it appears among this
    // provider's parameters.
    return Arrays.asList(ConnectionParameters.USER_PARAMETER, ConnectionParameters.PASSWORD_PARAMETER,
        ConnectionParameters.SESSION_TOKEN_PARAMETER);
  }
}
