// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.auth.credentials;

public interface AwsCredentials {
  String accessKeyId();

  String secretAccessKey();
}
