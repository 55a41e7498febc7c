// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.auth.credentials;

public final class StaticCredentialsProvider implements AwsCredentialsProvider {
  private final AwsCredentials credentials;

  private StaticCredentialsProvider(AwsCredentials credentials) {
    this.credentials = credentials;
  }

  /**
   * Null credentials are accepted here, while the SDK's create rejects them.
   */
  public static StaticCredentialsProvider create(AwsCredentials credentials) {
    return new StaticCredentialsProvider(credentials);
  }

  @Override
  public AwsCredentials resolveCredentials() {
    return credentials;
  }
}
