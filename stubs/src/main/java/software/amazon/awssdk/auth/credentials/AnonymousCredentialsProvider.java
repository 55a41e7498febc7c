// Stands in for the AWS SDK class of this name: resolves to credentials without keys.
package software.amazon.awssdk.auth.credentials;

public final class AnonymousCredentialsProvider implements AwsCredentialsProvider {
  private AnonymousCredentialsProvider() {
  }

  public static AnonymousCredentialsProvider create() {
    return new AnonymousCredentialsProvider();
  }

  @Override
  public AwsCredentials resolveCredentials() {
    return AwsBasicCredentials.create(null, null);
  }
}
