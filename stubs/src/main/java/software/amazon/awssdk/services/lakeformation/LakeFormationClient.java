// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.lakeformation;

import software.amazon.awssdk.services.lakeformation.model.AssumeDecoratedRoleWithSamlRequest;
import software.amazon.awssdk.services.lakeformation.model.AssumeDecoratedRoleWithSamlResponse;

/**
 * Declares one SDK operation; the real interface extends SdkClient.
 */
public interface LakeFormationClient extends AutoCloseable {
  static LakeFormationClientBuilder builder() {
    return new LakeFormationClientBuilder();
  }

  AssumeDecoratedRoleWithSamlResponse assumeDecoratedRoleWithSAML(AssumeDecoratedRoleWithSamlRequest request);

  @Override
  void close();
}
