// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.sso;

import software.amazon.awssdk.core.client.builder.StandInClientBuilder;

public class SsoClientBuilder extends StandInClientBuilder<SsoClientBuilder, SsoClient> {
  SsoClientBuilder() {
  }

  @Override
  public SsoClient build() {
    // Settings made on this builder are not passed to the client.
    return new StandInSsoClient();
  }
}
