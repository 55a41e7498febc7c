// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.datazone.model;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class GetEnvironmentCredentialsRequest {
  String domainIdentifier;
  String environmentIdentifier;
}
