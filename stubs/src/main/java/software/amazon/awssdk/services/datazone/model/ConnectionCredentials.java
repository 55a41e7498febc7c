// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.datazone.model;

import java.time.Instant;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class ConnectionCredentials {
  String accessKeyId;
  String secretAccessKey;
  String sessionToken;
  Instant expiration;
}
