// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.ssooidc.model;

import java.util.List;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class RegisterClientRequest {
  String clientName;
  String clientType;
  String issuerUrl;
  /**
   * An unset list stays null here, whereas SDK models return an empty list.
   */
  List<String> scopes;
  List<String> grantTypes;
  List<String> redirectUris;
}
