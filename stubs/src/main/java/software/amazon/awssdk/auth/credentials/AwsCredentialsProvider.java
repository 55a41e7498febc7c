// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.auth.credentials;

@FunctionalInterface
public interface AwsCredentialsProvider {
  AwsCredentials resolveCredentials();
}
