// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.athena.model;

/**
 * Extends RuntimeException directly; the SDK's extends AthenaException.
 */
public class MetadataException extends RuntimeException {
  private MetadataException(String message) {
    super(message);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private String message;

    public Builder message(String message) {
      this.message = message;
      return this;
    }

    public MetadataException build() {
      return new MetadataException(message);
    }
  }
}
