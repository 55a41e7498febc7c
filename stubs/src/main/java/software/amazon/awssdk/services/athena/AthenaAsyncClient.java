// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.athena;

public interface AthenaAsyncClient {
  static AthenaAsyncClientBuilder builder() {
    return new AthenaAsyncClientBuilder();
  }
}
