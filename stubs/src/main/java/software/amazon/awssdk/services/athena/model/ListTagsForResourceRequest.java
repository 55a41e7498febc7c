// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.athena.model;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
public class ListTagsForResourceRequest {
  /**
   * Lacks the SDK's maxResults field.
   */
  String resourceARN;
  String nextToken;
}
