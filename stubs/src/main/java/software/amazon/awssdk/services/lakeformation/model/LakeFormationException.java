// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.lakeformation.model;

/**
 * Extends RuntimeException here; the SDK class is an AwsServiceException.
 */
public class LakeFormationException extends RuntimeException {
  public LakeFormationException(String message) {
    super(message);
  }
}
