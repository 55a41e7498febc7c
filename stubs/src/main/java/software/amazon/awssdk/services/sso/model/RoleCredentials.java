// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.sso.model;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class RoleCredentials {
  String accessKeyId;
  String secretAccessKey;
  String sessionToken;
  /** Epoch milliseconds. */
  long expiration;
}
