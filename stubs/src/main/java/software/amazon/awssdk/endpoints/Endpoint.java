// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.endpoints;

import java.net.URI;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class Endpoint {
  URI url;
}
