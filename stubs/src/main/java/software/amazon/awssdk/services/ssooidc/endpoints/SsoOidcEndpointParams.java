// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.ssooidc.endpoints;

import lombok.Value;
import lombok.experimental.Accessors;

import software.amazon.awssdk.regions.Region;

@Value
@Accessors(fluent = true)
@lombok.Builder(builderClassName = "Builder")
public class SsoOidcEndpointParams {
  /**
   * Carries only region; the SDK params also take endpoint, FIPS and dual-stack.
   */
  Region region;
}
