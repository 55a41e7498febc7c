// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.http.apache;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class ProxyConfiguration {
  String host;
  int port;
  String scheme;
  String username;
  String password;
}
