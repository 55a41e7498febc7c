// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.sts;

import software.amazon.awssdk.services.sts.model.AssumeRoleWithSamlRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithSamlResponse;

public interface StsClient extends AutoCloseable {
  static StsClientBuilder builder() {
    return new StsClientBuilder();
  }

  AssumeRoleWithSamlResponse assumeRoleWithSAML(AssumeRoleWithSamlRequest request);

  @Override
  void close();
}
