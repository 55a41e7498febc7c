// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.athena.model;

/**
 * A plain RuntimeException here; the SDK class extends AthenaException.
 */
public class InvalidRequestException extends RuntimeException {
  private InvalidRequestException(String message) {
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

    public InvalidRequestException build() {
      return new InvalidRequestException(message);
    }
  }
}
