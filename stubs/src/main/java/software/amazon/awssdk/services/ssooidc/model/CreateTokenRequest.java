// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.ssooidc.model;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class CreateTokenRequest {
  String clientId;
  String clientSecret;
  String grantType;
  String refreshToken;
  String redirectUri;
  String codeVerifier;
  String code;
}
