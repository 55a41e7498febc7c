// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.sso;

import software.amazon.awssdk.services.sso.model.GetRoleCredentialsRequest;
import software.amazon.awssdk.services.sso.model.GetRoleCredentialsResponse;

public interface SsoClient extends AutoCloseable {
  static SsoClientBuilder builder() {
    return new SsoClientBuilder();
  }

  GetRoleCredentialsResponse getRoleCredentials(GetRoleCredentialsRequest request);

  @Override
  void close();
}
