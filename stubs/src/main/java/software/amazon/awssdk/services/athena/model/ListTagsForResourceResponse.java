// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.athena.model;

import java.util.List;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class ListTagsForResourceResponse {
  /**
   * Null when unset here. The SDK gives an empty list.
   */
  List<Tag> tags;
  String nextToken;
}
