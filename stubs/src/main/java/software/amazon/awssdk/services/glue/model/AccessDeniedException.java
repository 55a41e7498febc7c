// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.glue.model;

/**
 * Extends RuntimeException here; the SDK class extends GlueException.
 */
public class AccessDeniedException extends RuntimeException {
  @lombok.Builder(builderClassName = "Builder")
  private AccessDeniedException(String message) {
    super(message);
  }
}
