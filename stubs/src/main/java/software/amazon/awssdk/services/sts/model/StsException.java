// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.sts.model;

/**
 * A plain RuntimeException here; the SDK's StsException is an AwsServiceException made through its
 * builder.
 */
public class StsException extends RuntimeException {
  public StsException(String message) {
    super(message);
  }
}
