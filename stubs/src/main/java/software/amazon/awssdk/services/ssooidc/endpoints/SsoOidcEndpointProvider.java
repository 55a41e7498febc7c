// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.ssooidc.endpoints;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import software.amazon.awssdk.endpoints.Endpoint;
import standin.Settings;

/** The default provider answers the setting standin.ssooidc.endpoint, else the regional endpoint. */
public interface SsoOidcEndpointProvider {
  CompletableFuture<Endpoint> resolveEndpoint(SsoOidcEndpointParams params);

  static SsoOidcEndpointProvider defaultProvider() {
    return params -> CompletableFuture.completedFuture(
        Endpoint.builder().url(URI.create(Settings.ssoOidcEndpoint(params.region().id()))).build());
  }
}
