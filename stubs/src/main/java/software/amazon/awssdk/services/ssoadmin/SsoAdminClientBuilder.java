// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.ssoadmin;

import software.amazon.awssdk.core.client.builder.StandInClientBuilder;

public class SsoAdminClientBuilder extends StandInClientBuilder<SsoAdminClientBuilder, SsoAdminClient> {
  SsoAdminClientBuilder() {
  }

  @Override
  public SsoAdminClient build() {
    return new StandInSsoAdminClient(this);
  }
}
