// Stands in for the AWS SDK class of this name.
package software.amazon.awssdk.services.datazone;

import software.amazon.awssdk.core.client.builder.StandInClientBuilder;

/**
 * This is a class here. In the SDK the builder is an interface.
 */
public class DataZoneClientBuilder extends StandInClientBuilder<DataZoneClientBuilder, DataZoneClient> {
  DataZoneClientBuilder() {
  }

  @Override
  public DataZoneClient build() {
    return new StandInDataZoneClient(this);
  }
}
