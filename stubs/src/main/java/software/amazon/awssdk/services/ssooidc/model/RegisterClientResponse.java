// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.ssooidc.model;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class RegisterClientResponse {
  String clientId;
  String clientSecret;
  /** Epoch seconds. */
  Long clientSecretExpiresAt;
}
