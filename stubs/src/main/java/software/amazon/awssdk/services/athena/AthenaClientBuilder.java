// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.athena;

import software.amazon.awssdk.core.client.builder.StandInClientBuilder;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;

public class AthenaClientBuilder extends StandInClientBuilder<AthenaClientBuilder, AthenaClient> {
  /**
   * Stored but never read, so no option set here takes effect.
   */
  private ClientOverrideConfiguration overrideConfiguration;

  AthenaClientBuilder() {
  }

  public AthenaClientBuilder overrideConfiguration(ClientOverrideConfiguration overrideConfiguration) {
    this.overrideConfiguration = overrideConfiguration;
    return this;
  }

  @Override
  public AthenaClient build() {
    return new StandInAthenaClient(this);
  }
}
