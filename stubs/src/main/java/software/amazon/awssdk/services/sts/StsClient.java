// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.sts;

public interface StsClient extends AutoCloseable {
  static StsClientBuilder builder() {
    return new StsClientBuilder();
  }

  @Override
  void close();
}
