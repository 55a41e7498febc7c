// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.glue.model;

/**
 * Extends RuntimeException here; the SDK class extends GlueException.
 */
public class EntityNotFoundException extends RuntimeException {
  @lombok.Builder(builderClassName = "Builder")
  private EntityNotFoundException(String message) {
    super(message);
  }
}
