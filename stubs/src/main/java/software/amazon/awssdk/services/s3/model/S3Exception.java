// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.s3.model;

public class S3Exception extends RuntimeException {
  private final int statusCode;

  private S3Exception(String message, int statusCode) {
    // The message is kept as given; the SDK's message also adds the status code and request id.
    super(message);
    this.statusCode = statusCode;
  }

  public static Builder builder() {
    return new Builder();
  }

  public int statusCode() {
    return statusCode;
  }

  public static final class Builder {
    private String message;
    private int statusCode;

    public Builder message(String message) {
      this.message = message;
      return this;
    }

    public Builder statusCode(int statusCode) {
      this.statusCode = statusCode;
      return this;
    }

    public S3Exception build() {
      return new S3Exception(message, statusCode);
    }
  }
}
