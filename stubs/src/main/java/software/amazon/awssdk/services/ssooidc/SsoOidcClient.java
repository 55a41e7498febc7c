// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.ssooidc;

import software.amazon.awssdk.services.ssooidc.model.CreateTokenRequest;
import software.amazon.awssdk.services.ssooidc.model.CreateTokenResponse;
import software.amazon.awssdk.services.ssooidc.model.CreateTokenWithIamRequest;
import software.amazon.awssdk.services.ssooidc.model.CreateTokenWithIamResponse;
import software.amazon.awssdk.services.ssooidc.model.RegisterClientRequest;
import software.amazon.awssdk.services.ssooidc.model.RegisterClientResponse;

/**
 * Three operations only; the SDK interface also offers StartDeviceAuthorization.
 */
public interface SsoOidcClient extends AutoCloseable {
  static SsoOidcClientBuilder builder() {
    return new SsoOidcClientBuilder();
  }

  RegisterClientResponse registerClient(RegisterClientRequest request);

  CreateTokenResponse createToken(CreateTokenRequest request);

  CreateTokenWithIamResponse createTokenWithIAM(CreateTokenWithIamRequest request);

  @Override
  void close();
}
