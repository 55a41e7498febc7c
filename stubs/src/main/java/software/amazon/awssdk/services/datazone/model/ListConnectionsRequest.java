// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.datazone.model;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
public class ListConnectionsRequest {
  /**
   * Lacks the SDK's maxResults and name filters.
   */
  String domainIdentifier;
  String projectIdentifier;
  ConnectionType type;
  String nextToken;
}
