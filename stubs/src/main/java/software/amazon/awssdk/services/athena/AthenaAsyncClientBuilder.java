// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.athena;

import software.amazon.awssdk.core.client.builder.StandInClientBuilder;

/**
 * Takes a sync Apache builder, which the SDK's async builder does not.
 */
public class AthenaAsyncClientBuilder extends StandInClientBuilder<AthenaAsyncClientBuilder, AthenaAsyncClient> {
  AthenaAsyncClientBuilder() {
  }

  @Override
  public AthenaAsyncClient build() {
    return new StandInAthenaAsyncClient(this);
  }
}
