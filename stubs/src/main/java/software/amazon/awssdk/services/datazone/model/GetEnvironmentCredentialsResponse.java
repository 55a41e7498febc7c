// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.datazone.model;

import java.time.Instant;

import lombok.ToString;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class GetEnvironmentCredentialsResponse {
  String accessKeyId;
  @ToString.Exclude
  String secretAccessKey;
  @ToString.Exclude
  String sessionToken;
  Instant expiration;
}
