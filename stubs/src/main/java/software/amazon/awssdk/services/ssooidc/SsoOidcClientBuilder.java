// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.ssooidc;

import software.amazon.awssdk.core.client.builder.StandInClientBuilder;

public class SsoOidcClientBuilder extends StandInClientBuilder<SsoOidcClientBuilder, SsoOidcClient> {
  SsoOidcClientBuilder() {
  }

  @Override
  public SsoOidcClient build() {
    return new StandInSsoOidcClient(this);
  }
}
