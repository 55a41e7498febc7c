// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.athena.model;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class Tag {
  String key;
  String value;
}
