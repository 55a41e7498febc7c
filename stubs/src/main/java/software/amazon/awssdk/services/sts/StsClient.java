// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.sts;

import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleResponse;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithSamlRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithSamlResponse;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithWebIdentityRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithWebIdentityResponse;

/**
 * Three operations only; the SDK interface has more, such as GetCallerIdentity.
 */
public interface StsClient extends AutoCloseable {
  static StsClientBuilder builder() {
    return new StsClientBuilder();
  }

  AssumeRoleWithSamlResponse assumeRoleWithSAML(AssumeRoleWithSamlRequest request);

  @Override
  void close();

  // AssumeRole and AssumeRoleWithWebIdentity (JWT and trusted identity providers)
  AssumeRoleWithWebIdentityResponse assumeRoleWithWebIdentity(AssumeRoleWithWebIdentityRequest request);

  AssumeRoleResponse assumeRole(AssumeRoleRequest request);
}
